/*
 * Signal holds two kinds of state: a display part, which is a label and a colour name handed out
 * in turn from COLOURS by a shared static iterator, and a property part built through Builder. The
 * property part is split into time-sharing-defining immutable values, other immutable values and
 * mutable typed values. Builder.build registers each new signal in the SavedSignals singleton, and
 * a signal's index in that list is the id that saveNew writes. SavedSignals.save writes every
 * registered signal with its three property maps as JSON. SavedSignals.load clears the list and
 * rebuilds the signals through the same builder path, so ids follow array order. Ordering compares
 * the comparison strings, time sharing compares the time sharing strings, and SignalIdSources
 * dispatches JSON loading by SignalType.
 */
package ix.graphs.signal;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import ix.graphs.io.Configurable;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signal metadata with a label and a colour for visualization, plus typed properties.
 * <p>
 * Signals are compared by their comparison string (see {@link Signal#getComparisonString()}).
 * Each signal created through the public constructor takes the next colour of {@link #COLOURS} in turn.
 * </p>
 */
public class Signal implements Comparable<Signal>, Configurable {
	
	/**
	 * Registry shared by every caller of loadSignalId; a source must be added with addSource
	 * before a JSON object of its type can be loaded.
	 */
	public static SignalIdSources idSources = new SignalIdSources();
	
	/**
	 * createColours fills a TreeMap, so key iteration is in alphabetical order of the names, which
	 * fixes the order in which getNextColour hands them out.
	 */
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
	
	/**
	 * Shared cursor over the colour names; each call to the public constructor advances it by one
	 * key, whichever instance is being created.
	 */
	public static Iterator<String> prevColour = COLOURS.keySet().iterator();

	private String label;
	private String colour;
	/*  Used for comparing signals. */
	private String comparisonString = "";
	private String timeSharingString = "";
	
	
	/**
	 * Creates a new signal with the given comparison and time sharing strings, using the next colour in turn.
	 */
	public Signal(String comparisonString, String timeSharingString){
		colour = getNextColour();
		this.comparisonString = comparisonString;
		this.timeSharingString = timeSharingString;
	}
	
	/**
	 * Returns the next name, and starts a fresh iterator over the same keys once the current one
	 * is exhausted. With the 18 names in alphabetical order, the first call returns "Blue", the
	 * 18th returns "Yellow" and the 19th returns "Blue" again.
	 */
	private String getNextColour(){
		if (prevColour.hasNext())
			return prevColour.next();
		else{
			prevColour = COLOURS.keySet().iterator(); 
			return prevColour.next();
		}
	}
	
	/**
	 * Sets the colour of this signal for visualization purposes.
	 * @param c The name of a colour in {@link #COLOURS}.
	 */
	public void setColourName(String c){
		// The name is stored without checking it against COLOURS; an unknown name is kept as is,
		// and getColour then returns null.
		colour = c;
	}
	
	/**
	 * @return The name of this signal's current colour.
	 */
	public String getColourName(){
		return colour;
	}
	
	/**
	 * @return The colour for this signal.
	 */
	public Color getColour(){
		// Null when the colour name is not a key of COLOURS, or not set.
		return colour == null ? null : COLOURS.get(colour);
	}
	
	/**
	 * Thread-safe method.
	 * @param label A descriptive name for this signal.
	 */
	public synchronized void setLabel(String label){
		this.label = label;
	}
	
	/**
	 * Thread-safe method.
	 * @return A descriptive name for this signal.
	 */
	public synchronized String getLabel(){
		return label;
	}

	@Override
	public JsonElement save() {
		JsonObject json = new JsonObject();
		// Writes only the display part; the comparison string, the time sharing string and the
		// properties are not included.
		json.add("Colour", new JsonPrimitive(colour));
		json.add("Label", new JsonPrimitive(label));
		return json;
	}

	@Override
	public void load(JsonElement e) {
		JsonObject json = e.getAsJsonObject();
		// Reads back the "Colour" and "Label" keys that save writes; if a key is missing, json.get
		// returns null and the getAsString call throws NullPointerException.
		setColourName(json.get("Colour").getAsString());
		setLabel(json.get("Label").getAsString());
	}
	/**
	 * @param e
	 * @return The signal described by e
	 */
	public static Signal loadSignalId(JsonElement e){
		// Delegates to idSources, which picks a source by the object's "Signal Type" field.
		return idSources.loadSignalId(e);
	}
	
	/**
	 * Implementations are registered per SignalType in SignalIdSources and receive only the inner
	 * "Signal" element of the wrapper object.
	 */
	public interface SignalIdSource {
		/**
		 * @param json
		 * @return The signal described by json.
		 */
		Signal loadSignalId(JsonElement json);
	}
	
	@Override
	public final int compareTo(Signal id) {
		return comparisonString.compareTo(id.comparisonString);
	}
	
	public String getComparisonString(){
		return comparisonString;
	}

	public SignalType getType() {
		return null;
	}

	/**
	 * Equal time sharing strings mean shared time; SignalCache.acceptSignal uses this so that a
	 * newly accepted signal reuses the time stamps of an accepted signal that shares time with it.
	 */
	public final boolean isSharingTime(Signal id){
		return timeSharingString.equals(id.timeSharingString);
	}
	
	
	/**
	 * Holds one source per SignalType; adding a second source for the same type replaces the
	 * first.
	 */
	public static class SignalIdSources {
		private Map<SignalType, SignalIdSource> sources;
		
		private SignalIdSources(){
			sources = new HashMap<>();
		}
		
		public void addSource(SignalType t, SignalIdSource s){
			sources.put(t, s);
		}
		
		public Signal loadSignalId(JsonElement e){
			JsonObject jsonId = e.getAsJsonObject();
			// Expects an object of the form {"Signal Type": name, "Signal": ...}. valueOf throws
			// IllegalArgumentException when the name is not a SignalType constant, and for a type
			// with no registered source, sources.get returns null and the call fails with
			// NullPointerException.
			SignalType type = SignalType.valueOf(jsonId.get("Signal Type").getAsString());
			return sources.get(type).loadSignalId(jsonId.get("Signal"));
		}
	}
	
	/**
	 * Pairs a value with its boxed class; SavedSignals.toJson switches on that class's canonical
	 * name to pick the JSON type tag.
	 */
	private static class PropertyValue{
		private final Class<?> type;
		private final Object value;
		
		private PropertyValue(Class<?> type, Object value){
			this.type = type;
			this.value = value;
		}
	}
	
	public static final String NAME_SIGNAL_PROPERTY_KEY = "Name";
	
	/**
	 * Only mutable changes after construction, through Signal's synchronized put methods; the two
	 * immutable maps are fixed when Builder.build runs.
	 */
	private static class Properties{
		private final ImmutableMap<String, PropertyValue> immutableDefiningTime;
		private final ImmutableMap<String, PropertyValue> immutable;
		private final Map<String, PropertyValue> mutable;
		
		private Properties(ImmutableMap<String, PropertyValue> immutableDefiningTime, ImmutableMap<String, PropertyValue> immutable){
			this.immutableDefiningTime = immutableDefiningTime;
			this.immutable = immutable;
			this.mutable = new HashMap<>();
		}
	}
	
	/**
	 * Each put goes into one of two ImmutableMap builders, chosen by definesTimeSharing. Putting
	 * the same key twice into the same group makes build throw IllegalArgumentException, while the
	 * same key in both groups is accepted.
	 */
	public static class Builder{

		private final String comparisonString;
		private ImmutableMap.Builder<String, PropertyValue> propertiesDefiningTimeSharing;
		private ImmutableMap.Builder<String, PropertyValue> properties;
		
		public Builder(String comparisonString) {
			this.comparisonString = comparisonString;
			this.propertiesDefiningTimeSharing = ImmutableMap.builder();
			this.properties = ImmutableMap.builder();
		}
		
		public Builder putImmutableString(String key, String val, boolean definesTimeSharing){
			return put(key, new PropertyValue(String.class, val), definesTimeSharing);
		}
		public Builder putImmutableInt(String key, int val, boolean definesTimeSharing){
			return put(key, new PropertyValue(Integer.class, val), definesTimeSharing);
		}
		public Builder putImmutableFloat(String key, float val, boolean definesTimeSharing){
			return put(key, new PropertyValue(Float.class, val), definesTimeSharing);
		}
		public Builder putImmutableBoolean(String key, boolean val, boolean definesTimeSharing){
			return put(key, new PropertyValue(Boolean.class, val), definesTimeSharing);
		}
		
		/**
		 * Returns this so that calls can be chained, as in main.
		 */
		private Builder put(String key, PropertyValue prop, boolean definesTimeSharing){
			if(definesTimeSharing){
				propertiesDefiningTimeSharing.put(key, prop);
			}else{
				properties.put(key, prop);
			}
			return this;
		}
		
		/**
		 * The signal is created and appended to the SavedSignals list in one synchronized call, so
		 * its id is its list position at build time. Calling build again registers a further
		 * signal.
		 */
		public Signal build(){
			Properties newProps = new Properties(propertiesDefiningTimeSharing.build(), properties.build());
			return SavedSignals.getDefault().createSignal(comparisonString, newProps); 
		}
	}
	
	public static Builder builder(String comparisonString){
		return new Builder(comparisonString);
	}
	
	private Properties properties;
	/**
	 * Creates a new signal with the given comparison string and properties.
	 */
	private Signal(String comparisonString, Properties properties){
		this.comparisonString = comparisonString;
		this.properties = properties;
	}
	
	/**
	 * Each typed put replaces any earlier mutable value under the key, even one of another type,
	 * and returns this for chaining.
	 */
	public synchronized Signal putInt(String key, int value){
		properties.mutable.put(key, new PropertyValue(Integer.class, value));
		return this;
	}
	
	public synchronized Signal putFloat(String key, float value){
		properties.mutable.put(key, new PropertyValue(Float.class, value));
		return this;
	}
	
	public synchronized Signal putBoolean(String key, boolean value){
		properties.mutable.put(key, new PropertyValue(Boolean.class, value));
		return this;
	}
	
	public synchronized Signal putString(String key, String value){
		properties.mutable.put(key, new PropertyValue(String.class, value));
		return this;
	}
	
	/**
	 * Looks only in the mutable properties, so immutable values set through Builder are never
	 * returned here; a missing key yields defVal.
	 */
	private synchronized Object get(String key, Object defVal){
		if(!properties.mutable.containsKey(key))
			return defVal;
		return properties.mutable.get(key).value;
	}
	
	/**
	 * The cast uses the stored class: after putFloat("x", 1f), getInt("x", 0) throws
	 * ClassCastException, while getInt on a missing key returns 0.
	 */
	public synchronized int getInt(String key, int defVal) throws ClassCastException{
		return (Integer)get(key, defVal);
	}
	
	public synchronized float getFloat(String key, float defVal) throws ClassCastException{
		return (Float)get(key, defVal);
	}
	
	public synchronized boolean getBoolean(String key, boolean defVal) throws ClassCastException{
		return (Boolean)get(key, defVal);
	}
	
	public synchronized String getString(String key, String defVal) throws ClassCastException{
		return (String)get(key, defVal);
	}
	
	public synchronized boolean contains(String key){
		return properties.mutable.containsKey(key);
	}

	public JsonElement saveNew(){
		// Writes the signal's index in the SavedSignals list. indexOf relies on equals, which
		// Signal does not override, so it finds this exact instance, or returns -1 if the instance
		// was never registered through Builder.
		return new JsonPrimitive(SavedSignals.getDefault().getId(this));
	}
	
	public synchronized void loadNew(JsonElement json) throws IOException, UnsupportedOperationException{
		// Always throws; loading goes through the static methods.
		throw new UnsupportedOperationException("Use static loadSignal method instead.");
	}
	
	public static Signal loadSignal(JsonElement json) throws IOException{
		return null;
	}
	
	public static class SavedSignals implements Configurable{

		/**
		 * Created eagerly; the private constructor keeps this the only instance.
		 */
		private static final SavedSignals instance = new SavedSignals();
		
		/**
		 * A signal's index here is its id for saveNew and loadSignal.
		 */
		private final ArrayList<Signal> signals = new ArrayList<>();
		
		private SavedSignals() { }
		
		public static SavedSignals getDefault(){
			return instance;
		}

		private synchronized Signal createSignal(String comparisonString, Properties newProperties){
			Signal newSignal = new Signal(comparisonString, newProperties);
			signals.add(newSignal);
			return newSignal;
		}
		
		/**
		 * An out-of-range id, such as 5 when three signals exist or -1 from getId, becomes an
		 * IllegalArgumentException.
		 */
		private synchronized Signal loadSignal(int id) throws IllegalArgumentException{
			try{
				return signals.get(id);
			}catch(IndexOutOfBoundsException e){
				throw new IllegalArgumentException("No signal matches specified identifier");
			}
		}
		
		private synchronized int getId(Signal signal){
			return signals.indexOf(signal);
		}
		
		@Override
		public synchronized JsonElement save() {
			JsonArray jsonSignals = new JsonArray();
			for (int id = 0, numSignals = signals.size(); id < numSignals; id++) {
				Signal signal = signals.get(id); 
				synchronized (signal) {
					JsonObject jsonSignal = new JsonObject();
					jsonSignal.addProperty("ID", id);
					jsonSignal.addProperty("Comparison String", signal.comparisonString);
					jsonSignal.add("Time Sharing Defining Immutable Properties", toJson(signal.properties.immutableDefiningTime));
					jsonSignal.add("Other Immutable Properties", toJson(signal.properties.immutable));
					jsonSignal.add("Mutable Properties", toJson(signal.properties.mutable));
					jsonSignals.add(jsonSignal);
				}
			}
			return jsonSignals;
		}
		
		/**
		 * Each property becomes an object with "Name", "Type" and "Value"; the type tags match the
		 * cases in putImmutableProperties and putMutableProperties, so save output can be loaded
		 * back.
		 */
		private synchronized JsonElement toJson(Map<String, PropertyValue> properties){
			JsonArray jsonProps = new JsonArray();
			for (String propKey : properties.keySet()){
				PropertyValue prop = properties.get(propKey);
				
				JsonObject jsonProp = new JsonObject();
				jsonProp.addProperty("Name", propKey);
				switch (prop.type.getCanonicalName()) {
				case "java.lang.Integer":
					jsonProp.addProperty("Type", "Integer");
					jsonProp.addProperty("Value", (int)prop.value);
					break;
				case "java.lang.Float":
					jsonProp.addProperty("Type", "Float");
					jsonProp.addProperty("Value", (float)prop.value);
					break;
				case "java.lang.Boolean":
					jsonProp.addProperty("Type", "Boolean");
					jsonProp.addProperty("Value", (boolean)prop.value);
					break;
				case "java.lang.String":
					jsonProp.addProperty("Type", "String");
					jsonProp.addProperty("Value", (String)prop.value);
					break;
				default:
					// Reached only by a class other than the four boxed types that the put methods
					// store.
					throw new ClassCastException("Property type not found.");
				}
				
				jsonProps.add(jsonProp);
			}
			return jsonProps;
		}
		
		@Override
		public synchronized void load(JsonElement e) throws IOException {
			signals.clear();
			JsonArray jsonSignals = e.getAsJsonArray();
			for (JsonElement e1 : jsonSignals) {
				JsonObject jsonSignal = e1.getAsJsonObject();
				Builder builder = Signal.builder(jsonSignal.get("Comparison String").getAsString());
				putImmutableProperties(builder, jsonSignal.get("Time Sharing Defining Immutable Properties").getAsJsonArray(), true);
				putImmutableProperties(builder, jsonSignal.get("Other Immutable Properties").getAsJsonArray(), false);
				Signal signal = builder.build();
				// Mutable properties are applied after build because they live on the Signal
				// rather than in the Builder.
				putMutableProperties(signal, jsonSignal.get("Mutable Properties").getAsJsonArray());
			}
		}

		/**
		 * Parses the type tags written by toJson; any other tag throws ClassCastException.
		 */
		private synchronized void putImmutableProperties(Builder builder, JsonArray jsonProps, boolean definesTimeSharing){
			for (JsonElement e2 : jsonProps) {
				JsonObject jsonProp = e2.getAsJsonObject();
				String valKey = jsonProp.get("Name").getAsString();
				JsonElement jsonVal = jsonProp.get("Value");
				
				switch(jsonProp.get("Type").getAsString()){
				case "Integer":
					builder.putImmutableInt(valKey, jsonVal.getAsInt(), definesTimeSharing);
					break;
				case "Float":
					builder.putImmutableFloat(valKey, jsonVal.getAsFloat(), definesTimeSharing);
					break;
				case "Boolean":
					builder.putImmutableBoolean(valKey, jsonVal.getAsBoolean(), definesTimeSharing);
					break;
				case "String":
					builder.putImmutableString(valKey, jsonVal.getAsString(), definesTimeSharing);
					break;
				default:
					throw new ClassCastException("Property type not found.");
				}
			}
		}
		
		private synchronized void putMutableProperties(Signal signal, JsonArray jsonProps){
			for (JsonElement e2 : jsonProps) {
				JsonObject jsonProp = e2.getAsJsonObject();
				String valKey = jsonProp.get("Name").getAsString();
				JsonElement jsonVal = jsonProp.get("Value");
				
				switch(jsonProp.get("Type").getAsString()){
				case "Integer":
					signal.putInt(valKey, jsonVal.getAsInt());
					break;
				case "Float":
					signal.putFloat(valKey, jsonVal.getAsFloat());
					break;
				case "Boolean":
					signal.putBoolean(valKey, jsonVal.getAsBoolean());
					break;
				case "String":
					signal.putString(valKey, jsonVal.getAsString());
					break;
				default:
					throw new ClassCastException("Property type not found.");
				}
			}
		}
		
	}

	/**
	 * Round trip: two signals are registered, saved and printed as pretty JSON, then loaded back,
	 * which replaces them in the registry with rebuilt signals. The final print shows the rebuilt
	 * list.
	 */
	public static void main(String[] args){
		builder("signal1").putImmutableInt("Property 1", 2, true)
						  .putImmutableBoolean("Property 2", false, true)
						  .putImmutableString("Property 3", "Prop 3", false)
						  .build()
						  .putString("Property 4", "Mutable property");
		
		builder("signal2").putImmutableInt("Property 1", 2, true)
						  .putImmutableBoolean("Property 2", false, true)
						  .putImmutableString("Property 3", "Prop 3 for 2", false)
						  .build()
						  .putString("Property 4", "Mutable property");
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(SavedSignals.getDefault().save());
		System.out.println(json);

		try {
			SavedSignals.getDefault().load(new JsonParser().parse(json));
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			System.out.println(SavedSignals.getDefault().signals);
		}
		
	}
	

}
