/*
 * Base for a tree of drawable layers: subclasses supply setup and draw, and each node holds its
 * child layers in a copy-on-write list. Processing walks the tree, calls setup once per layer
 * using the setup flag, then calls draw on every set-up layer each frame.
 */
package com.ix.processing;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PSketchLayer implements Iterable<PSketchLayer> {

    private List<PSketchLayer> layers = new CopyOnWriteArrayList<PSketchLayer>();
    /**
     * Set to true by Processing after setup runs; drawing skips this layer and its children while
     * it is false.
     */
    private boolean setup = false;


    protected abstract void setup(Processing processing);


    protected abstract void draw(Processing processing);


    /**
     * @return true if the sketch's setup has been executed, false
     * otherwise.
     */
    boolean isSetup() {
        return setup;
    }


    void setSetup(final boolean value) {
        setup = value;
    }


    public void addLayer(final PSketchLayer layer) {
        layers.add(layer);
    }


    public boolean removeLayer(final PSketchLayer layer) {
        return layers.remove(layer);
    }


    public void clearLayers() {
        layers.clear();
    }


    final List<PSketchLayer> getLayers() {
        return Collections.unmodifiableList(layers);
    }


    @Override
    public Iterator<PSketchLayer> iterator() {
        return layers.iterator();
    }


    public boolean containsLayer(final PSketchLayer layer) {
        return layers.contains(layer);
    }

}
