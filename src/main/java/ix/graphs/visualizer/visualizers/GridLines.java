/*
 * Draws evenly spaced translucent grey grid lines across a rectangle as one layer of a Processing
 * sketch, either horizontal or vertical depending on the orientation chosen at construction. The
 * setters for position, size and division count take the same lock that draw holds, so a frame
 * never mixes old and new geometry. Vertical lines are mapped through a Magnifier, and setSize
 * passes the grid width to that magnifier on every resize.
 */
package ix.graphs.visualizer.visualizers;

import com.ix.processing.PSketchLayer;
import com.ix.processing.Processing;

import java.awt.Color;

public class GridLines extends PSketchLayer {

    public static enum Orientation { HORIZONTAL, VERTICAL };
    private static final Color COLOUR = new Color(150, 150, 150, 70);
    private final Object LOCK = new Object();
    private Orientation orientation;
    private int x;
    private int y;
    private int width;
    private int height;
    private int numDivisions;
    private boolean hidden;
    
    private StationaryLineGraph.Magnifier magnifier;
    
    public GridLines(Orientation o, StationaryLineGraph.Magnifier m) {
        orientation = o;
        // A null magnifier is replaced with a default one, so drawVerticalLines can call it
        // without a null check.
        magnifier = m == null? new StationaryLineGraph.Magnifier() : m;
    }


    @Override
    protected void setup(Processing p) {
       
    }

    @Override
    protected void draw(Processing p) {
        if(hidden) return;
        
        synchronized(LOCK) {
            // A division count of zero or below draws no lines at all.
            if(numDivisions < 1) return;
        
            switch(orientation) {
            case HORIZONTAL:
                drawHorizontalLines(p);
                break;
                
            case VERTICAL:
                drawVerticalLines(p);
                break;
            }
        }
    }

    private void drawHorizontalLines(Processing p) {
        p.stroke(COLOUR.getRed(), COLOUR.getGreen(), COLOUR.getBlue(), COLOUR.getAlpha());
        
        // A line goes at the start of each of numDivisions + 1 equal parts. With height 100 and 3
        // divisions, divSize is 25 and lines land at y, y+25, y+50 and y+75, while the far edge
        // y+100 is not drawn.
        int numParts = numDivisions + 1;
        float divSize = (float) height / numParts;
        
        for(int i = 0; i < numParts; ++i) {
            int yPos = y + Math.round(divSize * i);
            p.line(x, yPos, x + width, yPos);
        }
    }
    
    private void drawVerticalLines(Processing p) {
        p.stroke(COLOUR.getRed(), COLOUR.getGreen(), COLOUR.getBlue(), COLOUR.getAlpha());
        
        int numParts = numDivisions + 1;
        float divSize = (float) width / numParts;
        
        for(int i = 0; i < numParts; ++i) {
            // Each evenly spaced x is passed through the magnifier, so the drawn x is whatever
            // position the magnifier maps it to, not necessarily evenly spaced on screen.
            int xPos = magnifier.getMagnifiedPosition(x + Math.round(divSize * i));
            p.line(xPos, y, xPos, y + height);
        }
    }

    public void setSize(int width, int height) {
        synchronized(LOCK) {
            this.width = width;
            this.height = height;
            magnifier.setWidth(width);
        }
    }

    public void setPosition(int x, int y) {
        synchronized(LOCK) {
            this.x = x;
            this.y = y;
        }
    }
    
    public void setNumberOfDivisions(int numDivisions) {
        synchronized(LOCK) {
            this.numDivisions = numDivisions;
        }
    }
    
    public int getNumberOfDivisions() {
    	return numDivisions;
    }
    
    public void show() {
        this.hidden = false;
    }
    
    public void hide() {
        this.hidden = true;
    }
    
    public boolean isShowing() {
        return !hidden;
    }
}
