/*
 * Draws a headset contact-quality diagram: a grey frame image with one coloured overlay per EEG
 * channel, all stretched over the same rectangle. setup loads the frame and builds one
 * EegChannelNoiseIndicator for each channel, each with its own stroke and fill images. On each
 * frame, draw first points every indicator at the current default noise signal for its channel,
 * then asks the indicator for an image. An indicator reads the newest cached sample and returns
 * the fill image for a value of 1 and the stroke image for a value of 2. It returns nothing for
 * any other value, when data is missing, or when the newest sample is over a second old.
 */
package ix.graphs.visualizer.visualizers;

import com.ix.processing.PSketchLayer;
import com.ix.processing.Processing;

import ix.graphs.io.osc.OscSignalSource;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalTimeSeries;

import java.net.URL;
import java.util.EnumMap;

import processing.core.PImage;

public class MuseNoiseIndicator extends PSketchLayer {
    
    /**
     * Ties each drawn channel to the OSC default input that carries its noise reading.
     */
    public static enum EegChannel {
        LEFT_EAR(OscSignalSource.DefaultInputSource.NOISE_LEFT_EAR),
        LEFT_FOREHEAD(OscSignalSource.DefaultInputSource.NOISE_LEFT_FOREHEAD),
        RIGHT_FOREHEAD(OscSignalSource.DefaultInputSource.NOISE_RIGHT_FOREHEAD),
        RIGHT_EAR(OscSignalSource.DefaultInputSource.NOISE_RIGHT_EAR),
        DRL_REF(OscSignalSource.DefaultInputSource.NOISE_DRLREF);
        
        public OscSignalSource.DefaultInputSource source;
        
        EegChannel(OscSignalSource.DefaultInputSource source) {
            this.source = source;
        }
    }
    
    public static enum SignalQuality {
        GOOD,
        MEDIOCRE,
        BAD
    }
    

    
    private final EnumMap<EegChannel, EegChannelNoiseIndicator> noiseIndicators;
    private final SignalCache cache;
    
    private static class Properties {
        public int posX;
        public int posY;
        public int width;
        public int height;
    }
    
    private PImage indicatorFrame = null;
    private Properties props;
    
    
    public MuseNoiseIndicator(SignalCache cache) {
        // An EnumMap iterates in declaration order, so overlays are drawn in the enum's order.
        noiseIndicators = new EnumMap<>(EegChannel.class);
        this.cache = cache;
        props = new Properties();
    }

    @Override
    protected void setup(Processing p) {
        final String rootDir = "assets/muse_noise_indicator/sml_headset";
        
        loadChannelIndicators(p, rootDir);
        
        // load frame
        indicatorFrame = loadImage(p, rootDir, "hbsml_greyFrame-iphone@2x.png");
    }
    
    /**
     * Each channel's stroke image is passed as its mediocre image and its fill image as its good
     * image.
     */
    private void loadChannelIndicators(Processing p, String rootDir) {
        for(EegChannel ch : EegChannel.values()) {
            EegChannelNoiseIndicator indicator;
            
            switch(ch) {
            
            case LEFT_EAR:
                indicator = new EegChannelNoiseIndicator(cache,
                        loadImage(p, rootDir, "hbsml_orangeStroke-iphone@2x.png"),
                        loadImage(p, rootDir, "hbsml_orangeFill-iphone@2x.png"));
                break;
                
            case LEFT_FOREHEAD:
                indicator = new EegChannelNoiseIndicator(cache,
                        loadImage(p, rootDir, "hbsml_greenStroke-iphone@2x.png"),
                        loadImage(p, rootDir, "hbsml_greenFill-iphone@2x.png"));
                break;
                
            case RIGHT_FOREHEAD:
                indicator = new EegChannelNoiseIndicator(cache,
                        loadImage(p, rootDir, "hbsml_purpleStroke-iphone@2x.png"),
                        loadImage(p, rootDir, "hbsml_purpleFill-iphone@2x.png"));
                break;
                
            case RIGHT_EAR:
                indicator = new EegChannelNoiseIndicator(cache,
                        loadImage(p, rootDir, "hbsml_pinkStroke-iphone@2x.png"),
                        loadImage(p, rootDir, "hbsml_pinkFill-iphone@2x.png"));
                break;
                
            case DRL_REF:
                indicator = new EegChannelNoiseIndicator(cache,
                        loadImage(p, rootDir, "hbsml_blackStroke-iphone@2x.png"),
                        loadImage(p, rootDir, "hbsml_blackFill-iphone@2x.png"));
                break;
                
            default:
                // A channel without a case would be left out of the map and never drawn; every
                // current constant has a case.
                continue;
            }
            
            noiseIndicators.put(ch, indicator);
        }
    }

    private PImage loadImage(Processing p, String rootDir, String filename) {
        URL url = getClass().getResource(String.format("%s/%s", rootDir, filename));
        return p.loadImage(url.getFile());
    }
    
    @Override
    protected void draw(Processing p) {
        // The frame is drawn first, so the channel overlays drawn afterwards over the same
        // rectangle appear on top of it.
        drawImage(p, indicatorFrame);
        
        // Iteration and any input switch happen while holding the map's monitor.
        synchronized(noiseIndicators) {
            for(EegChannel ch : noiseIndicators.keySet()) {
                EegChannelNoiseIndicator in = noiseIndicators.get(ch);
                
                // update input source, if necessary
                Signal defaultId = OscSignalSource.getDefaultSignalId(ch.source);
                // The comparison is by reference. A null default leaves the indicator on its
                // current input.
                if(defaultId != null && in.getInputSignal() != defaultId) {
                    in.setInputSignal(defaultId);
                }
                
                // draw
                PImage channelIndicator = in.getChannelImage();
                // A null image means there is no recent data or the quality is not good or
                // mediocre, so that channel shows only the frame underneath.
                if(channelIndicator != null) drawImage(p, channelIndicator);
            }
        }
    }
    
    private void drawImage(Processing p, PImage img) {
        p.noStroke();
        p.textureMode(Processing.IMAGE);
        p.beginShape();
        
        p.texture(img);
        
        p.vertex(props.posX, props.posY, 0, 0);
        p.vertex(props.posX + props.width, props.posY, img.width, 0);
        p.vertex(props.posX + props.width, props.posY + props.height, img.width, img.height);
        p.vertex(props.posX, props.posY + props.height, 0, img.height);
        
        p.endShape();
    }
    
    
    public void setPosition(int x, int y) {
        props.posX = x;
        props.posY = y;
    }
    
    public void setSize(int width, int height) {
        props.width = width;
        props.height = height;
    }
    
    
    /**
     * Per-channel state: the cached signal it reads, and the images it shows for good and mediocre
     * readings.
     */
    private static class EegChannelNoiseIndicator {

        private final SignalCache cache;
        private final PImage mediocreImage;
        private final PImage goodImage;
        private Signal key;
        /**
         * Holds only the outcome of the latest getChannelImage call that got past the data checks;
         * it starts as GOOD.
         */
        private SignalQuality quality;
        
        public EegChannelNoiseIndicator(SignalCache cache, PImage mediocreImage, PImage goodImage) {
            this.cache = cache;
            this.mediocreImage = mediocreImage;
            this.goodImage = goodImage;
            key = null;
            quality = SignalQuality.GOOD;
        }
        
        /**
         * Dismisses the old signal before accepting the new one, so only the current signal stays
         * accepted for this indicator.
         */
        public void setInputSignal(Signal id) {
            if(key != null) cache.dismissSignal(key);
            key = id;
            cache.acceptSignal(id);
        }
        
        public Signal getInputSignal() {
            return key;
        }
        
        public PImage getChannelImage() {
            if(key == null) return null;
            
            SignalTimeSeries signalTimeSeries = cache.getSignal(key);
            if(signalTimeSeries.size() <= 0) return null;
            
            // make sure we have recent data!
            if(signalTimeSeries.get(signalTimeSeries.size() - 1).timeStamp() < System.nanoTime() - 1_000_000_000L)
                return null;
            
            
            // The newest sample is the quality code. Exactly 1 gives GOOD, exactly 2 gives
            // MEDIOCRE, and any other value, including fractions such as 1.5, gives BAD. The
            // staleness limit above is 1,000,000,000 ns, which is one second against
            // System.nanoTime.
            final float val = signalTimeSeries.get(signalTimeSeries.size() - 1).floatValue();
            if(val == 1f) quality = SignalQuality.GOOD;
            else if(val == 2f) quality = SignalQuality.MEDIOCRE;
            else quality = SignalQuality.BAD;
            
            // BAD returns null, so draw leaves out that channel's overlay.
            switch(quality) {
            case GOOD:
                return goodImage;
                
            case MEDIOCRE:
                return mediocreImage;
                
            case BAD:
            default:
                return null;
            }
        }
    }
}
