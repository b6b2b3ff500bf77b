/*
 * Draws a headset battery gauge from image assets: a battery outline, a row of cell images sized
 * by the level and the percentage as text, or a low-battery image in place of the outline. On each
 * frame, draw looks up the default battery-percentage signal, switches the cache subscription when
 * that signal changes, and reads the newest sample from the SignalCache. Nothing is drawn without
 * a signal, without samples, or when the newest sample is more than 15 seconds old. setup must run
 * before draw, because the loaded images are used both for texturing and for scaling offsets.
 */
package ix.graphs.visualizer.visualizers;

import com.ix.processing.PSketchLayer;
import com.ix.processing.Processing;

import ix.graphs.io.osc.OscSignalSource;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalTimeSeries;

import java.net.URL;

import processing.core.PImage;

public class MuseBatteryIndicator extends PSketchLayer {
    
    private final SignalCache cache;
    private final Properties props;
    
    /**
     * Screen rectangle for the whole gauge. The same class is reused as a scratch rectangle for
     * each cell.
     */
    private static class Properties {
        public int posX;
        public int posY;
        public int width;
        public int height;
    }
    
    private PImage batteryShape = null;
    private PImage batteryLow = null;
    private PImage batteryCell = null;
    private Signal key = null;
    
    public MuseBatteryIndicator(SignalCache cache) {
        this.cache = cache;
        props = new Properties();
    }
    
    /**
     * Dismisses the previous signal from the cache before accepting the new one, so this layer
     * never leaves an old signal accepted.
     */
    private void setInputSignal(Signal id) {
        if(key != null) cache.dismissSignal(key);
        key = id;
        cache.acceptSignal(id);
    }
    
    public void setPosition(int x, int y) {
        props.posX = x;
        props.posY = y;
    }
    
    public void setSize(int width, int height) {
        props.width = width;
        props.height = height;
    }
    
    @Override
    protected void setup(Processing p) {
        final String rootDir = "assets/muse_noise_indicator/sml_headset_battery";
        batteryShape = loadImage(p, rootDir, "hbsml_batteryShape-iphone@2x.png");
        batteryLow = loadImage(p, rootDir, "hbsml_batteryLow-iphone@2x.png");
        batteryCell = loadImage(p, rootDir, "hbsml_batteryCell-iphone@2x.png");
    }

    private PImage loadImage(Processing p, String rootDir, String filename) {
        // The path has no leading slash, so Class.getResource resolves it relative to this class's
        // package.
        URL url = getClass().getResource(String.format("%s/%s", rootDir, filename));
        return p.loadImage(url.getFile());
    }
    
    @Override
    protected void draw(Processing p) {
        Signal id = OscSignalSource.getDefaultSignalId(OscSignalSource.DefaultInputSource.BATTERY_PERCENTAGE);
        // The default signal is looked up every frame, so the gauge follows whichever signal the
        // OSC source currently reports. A null lookup keeps the current signal, and the comparison
        // is by reference.
        if(id != null && key != id) setInputSignal(id);
        
        if(key == null) return;
        
        SignalTimeSeries signalTimeSeries = cache.getSignal(key);
        if(signalTimeSeries.size() <= 0) return;
        
        // The timestamp is compared against System.nanoTime, so it is taken as nanoseconds, and
        // 15000000000 ns is 15 seconds.
        if(signalTimeSeries.get(signalTimeSeries.size() - 1).timeStamp() < System.nanoTime() - 15000000000L) return;
        float battery = signalTimeSeries.get(signalTimeSeries.size() - 1).floatValue() / 100f;
        
        
        if(battery <= 10) drawBatteryLow(p, battery);
        else drawBatteryPercentage(p, battery);
    }

    protected void drawBatteryLow(Processing p, float battery) {
        p.noStroke();
        
        drawImage(p, batteryLow, props);
        drawPercentage(p, battery);
    }

    
    protected void drawBatteryPercentage(Processing p, float battery) {
        p.noStroke();

        drawImage(p, batteryShape, props);
        
        // Insets of 25 and 40 outline-image pixels are scaled into the screen rectangle. For
        // example, a 200-pixel-wide outline drawn 100 wide gives offsetX = 100 / 200 * 25 = 12.
        final int offsetX = (int) ((float) props.width / batteryShape.width * 25f);
        final int offsetY = (int) ((float) props.height / batteryShape.height * 40f);
        int numCells = (int) Math.ceil(battery / 20f);
        
        // This local shadows the field: this.props keeps the gauge rectangle, while the local
        // holds each cell's rectangle.
        Properties props = new Properties();
        for(int i = 0; i < numCells; ++i) {
            props.width = (int) ((batteryCell.width * this.props.width) / (float) batteryShape.width);
            props.height = (int) ((batteryCell.height * this.props.height) / (float) batteryShape.height);
            // Cells sit side by side, each shifted right by one scaled cell width from the
            // previous one.
            props.posX = this.props.posX + offsetX + i * props.width;
            props.posY = this.props.posY + offsetY;
            
            p.noStroke();
            drawImage(p, batteryCell, props);
        }
        
        drawPercentage(p, battery);
    }
    
    private void drawPercentage(Processing p, float percent) {
        // The text anchor sits at 40,50 outline-image pixels scaled into the rectangle, and
        // CENTER/TOP alignment centres the label horizontally below that point.
        int posX = (int) (props.posX + ((40 * props.width) / (float) batteryShape.width));
        int posY = (int) (props.posY + ((50 * props.height) / (float) batteryShape.height));
        
        p.textAlign(Processing.CENTER, Processing.TOP);
        p.fill(255f, 255f, 255f);
        p.textSize(16);
        p.text(Integer.toString((int) percent) + "%", posX, posY);
    }

    /**
     * Draws img stretched over the rectangle as a textured quad. IMAGE texture mode takes texture
     * coordinates in image pixels, so corners 0..img.width and 0..img.height map the full image
     * onto the four screen corners.
     */
    private void drawImage(Processing p, PImage img, Properties props) {
        p.textureMode(Processing.IMAGE);
        p.beginShape();
        
        p.texture(img);
        
        p.vertex(props.posX, props.posY, 0, 0);
        p.vertex(props.posX + props.width, props.posY, img.width, 0);
        p.vertex(props.posX + props.width, props.posY + props.height, img.width, img.height);
        p.vertex(props.posX, props.posY + props.height, 0, img.height);
        
        p.endShape();
    }
}
