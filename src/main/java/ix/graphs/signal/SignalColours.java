/*
 * Keeps a table of named display colours and a shared cursor that hands the names out in turn,
 * cycling through them in alphabetical order because the table is a TreeMap. getColourName maps a
 * Color back to its table name.
 */
package ix.graphs.signal;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SignalColours {

	public static final String COLOUR_SIGNAL_PROPERTY_KEY = "Colour";
	public static final Map<String, Color> COLOURS = Collections.unmodifiableMap(createColours());
	
	private static Map<String, Color> createColours(){
		Map<String, Color> colours = new TreeMap<>();
		colours.put("Blue", new Color(98, 181, 229));
		colours.put("Green", new Color(74, 119, 41));
		colours.put("Red", new Color(210, 38, 48));
		colours.put("Purple", new Color(116,116,193));
		colours.put("Yellow", new Color(255,198,88));
		colours.put("Salmon", new Color(234,167,148));
		colours.put("Light Green", new Color(0,171,142));
		colours.put("Orange", new Color(216,96,24));
		colours.put("Light Blue", new Color(173, 216, 230));
		colours.put("Light Salmon", new Color(255, 160, 122));
		colours.put("Green Yellow", new Color(173, 255, 47));
		colours.put("Khaki", new Color(240, 230, 140));
		colours.put("Dark Khaki", new Color(189, 183, 107));
		colours.put("Cyan", new Color(0, 255, 255));
		colours.put("Light Cyan", new Color(224, 255, 255));
		colours.put("Fuchsia", new Color(255, 0, 255));
		colours.put("White", new Color(255, 255, 255));
		colours.put("Silver", new Color(192, 192, 192));
		return colours;
	}
	
	private static Iterator<String> prevColour = SignalColours.COLOURS.keySet().iterator();
	
	/**
	 * When the iterator runs out it restarts, so after "Yellow" the next call returns "Blue".
	 */
	public static String getNextColour(){
		if (prevColour.hasNext())
			return prevColour.next();
		else{
			prevColour = COLOURS.keySet().iterator(); 
			return prevColour.next();
		}
	}
	
	/**
	 * A linear search that compares with Color.equals; if two names shared one value, the name
	 * that comes first alphabetically would win. A null c fails every comparison and then throws
	 * NullPointerException at toString.
	 */
	public static String getColourName(Color c){
		for (Map.Entry<String, Color> e : COLOURS.entrySet())
			if (e.getValue().equals(c)) return e.getKey();
		// A colour outside the table keeps Color.toString's form java.awt.Color[r=..,g=..,b=..].
		return c.toString();
	}
	
}
