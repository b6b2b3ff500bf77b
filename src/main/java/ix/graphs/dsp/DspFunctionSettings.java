package ix.graphs.dsp;

import ix.graphs.io.Configurable;

/**
 * The settings of one DSP function: its type, its name and what its subclass adds. Equality is
 * identity, because a template function and its copies in every chain share one settings object.
 */
public abstract class DspFunctionSettings implements Configurable, Cloneable {
    private final DspFunctionType type;
    private String name;

    public DspFunctionSettings(DspFunctionType type) {
        this.type = type;
        this.name = type.functionName();
    }

    public DspFunctionType getFunctionType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DspFunctionSettings clone() {
        try {
            return (DspFunctionSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
