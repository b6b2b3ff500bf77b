/*
 * Derives processed signals from incoming ones: each DSP signal wraps one source signal and owns a
 * chain of DSP functions that transform that source's samples before they go out in packets of
 * their own. A list of template functions defines the rows every chain has. Adding or removing a
 * template adds or removes the matching row in every chain, and rows are matched across the
 * templates and chains by the identity of their shared settings object. Selection state for the
 * available signal, DSP signal and function row is held as indices, each -1 for none. Several
 * accessors act on the template list when no DSP signal is selected and on that signal's chain
 * otherwise. Listeners get a DspBoxEvent after changes so a view can refresh, and save/load
 * round-trip templates, DSP signals and each chain's order and applied flags through JSON.
 */
package ix.graphs.dsp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ix.graphs.io.Configurable;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalListener;
import ix.graphs.signal.SignalPacket;
import ix.graphs.signal.SignalSample;
import ix.graphs.signal.SignalSource;
import ix.graphs.signal.SignalType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DspBox extends SignalSource implements Configurable, SignalListener, Signal.SignalIdSource {

    /**
     * Kinds of change reported to listeners; one action may fire several, e.g. moving a function
     * fires DSP_FUNCTIONS_POSITION_CHANGE and then DSP_FUNCTIONS_CHANGE.
     */
    public enum DspBoxEvent {

        AVAILABLE_SIGNALS_CHANGE,
        DSP_SIGNALS_CHANGE,
        DSP_FUNCTIONS_CHANGE,
        DSP_FUNCTIONS_POSITION_CHANGE,
    }

    public interface DspBoxEventListener {

        public void newEvent(DspBoxEvent event);
    }

    /**
     * Ordered list of functions for one DSP signal, with a parallel list of on/off flags; every
     * add, remove and swap touches both lists so index i of one matches index i of the other.
     */
    private static class DspChain {

        private List<Boolean> applied;
        private List<DspFunction<? extends DspFunctionSettings>> functions;

        public DspChain() {
            applied = new ArrayList<>();
            functions = new ArrayList<>();
        }

        public void setAppliedFunction(int index, Boolean val) {
            applied.set(index, val);
        }

        public boolean isFunctionApplied(int index) {
            return applied.get(index);
        }

        /**
         * New rows start switched off, so a freshly added function has no effect until
         * setAppliedFunction(index, true) is called.
         */
        public void addFunction(DspFunction<? extends DspFunctionSettings> function) {
            functions.add(function);
            applied.add(false);
        }

        public String getFunctionName(int index) {
            return functions.get(index).getSettings().getName();
        }

        /**
         * Swaps row idx with idx - 1, flag included; idx must be 1..size-1. Example: [A, B, C]
         * with idx 2 gives [A, C, B].
         */
        public void moveFunctionUp(int idx) {
            if (idx <= 0 || idx >= functions.size()) {
                throw new IndexOutOfBoundsException();
            } else {
                Boolean swappedApplied = applied.get(idx - 1);
                DspFunction<? extends DspFunctionSettings> swappedFunction = functions.get(idx - 1);
                applied.set(idx - 1, applied.get(idx));
                functions.set(idx - 1, functions.get(idx));
                applied.set(idx, swappedApplied);
                functions.set(idx, swappedFunction);
            }
        }

        /**
         * Mirror of moveFunctionUp: idx must be 0..size-2, e.g. [A, B, C] with idx 0 gives [B, A,
         * C].
         */
        public void moveFunctionDown(int idx) {
            if (idx < 0 || idx >= functions.size() - 1) {
                throw new IndexOutOfBoundsException();
            } else {
                Boolean swappedApplied = applied.get(idx + 1);
                DspFunction<? extends DspFunctionSettings> swappedFunction = functions.get(idx + 1);
                applied.set(idx + 1, applied.get(idx));
                functions.set(idx + 1, functions.get(idx));
                applied.set(idx, swappedApplied);
                functions.set(idx, swappedFunction);
            }
        }

        public int size() {
            return functions.size();
        }

        /**
         * Runs only the switched-on functions, in row order, feeding each output into the next; a
         * null from any function (still waiting for data, per DspFunction) stops the chain and is
         * returned so the caller sends nothing.
         */
        public List<SignalSample> apply(List<SignalSample> s) {
            for (int i = 0; i < size(); ++i) {
                if (applied.get(i)) {
                    s = functions.get(i).apply(s);
                    if (s == null) {
                        return null;
                    }
                }
            }
            return s;
        }

        public DspFunctionSettings getFunctionSettings(int index) {
            return functions.get(index).getSettings();
        }
    }

    /**
     * Output signal identity for one chain, tied to the source signal it is computed from and
     * keyed by a random UUID, so several DSP signals can derive from the same source.
     */
    private static class DspSignal extends Signal {

        private final UUID uuid;
        private final Signal derivedSignal;

        public DspSignal(Signal derivedSignal, UUID uuid) {
            // Name combines the source's comparison string with the UUID, and the id string is the
            // UUID text; label and colour are copied from the source, the label with a "(dsp)"
            // prefix.
            super(String.format("DSP %s %s", derivedSignal.getComparisonString(), uuid.toString()),
                    uuid.toString());
            this.uuid = uuid;
            this.derivedSignal = derivedSignal;
            setLabel(String.format("(dsp) %s", derivedSignal.getLabel()));
            setColourName(derivedSignal.getColourName());
        }

        @Override
        public JsonElement save() {
            JsonObject jsonId = new JsonObject();

            jsonId.add("Base", super.save());
            jsonId.add("UUID LSB", new JsonPrimitive(uuid.getLeastSignificantBits()));
            jsonId.add("UUID MSB", new JsonPrimitive(uuid.getMostSignificantBits()));
            jsonId.add("Derived Source Type", new JsonPrimitive(derivedSignal.getType().name()));
            jsonId.add("Derived Source", derivedSignal.save());
            JsonObject savedId = new JsonObject();
            savedId.add("Signal Type", new JsonPrimitive(getType().name()));
            savedId.add("Signal", jsonId);

            return savedId;
        }

        public Signal getDerivedSignalId() {
            return derivedSignal;
        }

        @Override
        public SignalType getType() {
            return SignalType.DSP;
        }
    }

    /**
     * Template functions, one per row; new chains copy them in this order, and save numbers chain
     * rows by their position here ("Order").
     */
    private final List<DspFunction<? extends DspFunctionSettings>> functions;
    private final List<DspBoxEventListener> listeners;
    private final List<Signal> availableSignals;
    /**
     * Insertion order lets a position (via keySet().toArray()) address a DSP signal; the index
     * used by views and by selectedDspSignalIndex is that position.
     */
    private final LinkedHashMap<UUID, DspSignal> dspSignals;
    /**
     * One chain per DSP signal, looked up by the DspSignal object itself.
     */
    private final Map<DspSignal, DspChain> dspChains;
    /**
     * -1 means nothing selected, for all three indices.
     */
    private int selectedAvailableSignalIndex;
    private int selectedDspSignalIndex;
    private int selectedFunctionIndex;

    public DspBox() {
        functions = new ArrayList<>();
        listeners = new ArrayList<>();

        availableSignals = new ArrayList<>();
        dspSignals = new LinkedHashMap<>();
        dspChains = new HashMap<>();

        selectedAvailableSignalIndex = -1;
        selectedDspSignalIndex = -1;
        selectedFunctionIndex = -1;
    }

    public void addDspBoxEventListener(DspBoxEventListener l) {
        listeners.add(l);
    }

    private void notifyListeners(DspBoxEvent e) {
        for (DspBoxEventListener l : listeners) {
            l.newEvent(e);
        }
    }

    /**
     * Reorders only the selected chain, not the templates or other chains, and the selection index
     * follows the moved row. Needs a selected DSP signal and isFunctionUpMoveable() true,
     * otherwise an index exception is thrown.
     */
    public void moveFunctionUp() {
        selectedChain().moveFunctionUp(selectedFunctionIndex);
        --selectedFunctionIndex;
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
    }

    public void moveFunctionDown() {
        selectedChain().moveFunctionDown(selectedFunctionIndex);
        ++selectedFunctionIndex;
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
    }

    /**
     * True only when a DSP signal and a row other than the first are selected, since moves act on
     * a chain and never on the template list.
     */
    public boolean isFunctionUpMoveable() {
        if (selectedDspSignalIndex < 0) {
            return false;
        }
        if (selectedFunctionIndex <= 0) {
            return false;
        }
        return true;
    }

    public boolean isFunctionDownMoveable() {
        if (selectedDspSignalIndex < 0) {
            return false;
        }
        // The last row (size - 1) cannot move down; with 3 rows only indices 0 and 1 qualify.
        if (selectedFunctionIndex < 0 || selectedFunctionIndex >= selectedChain().size() - 1) {
            return false;
        }
        return true;
    }

    public boolean isFunctionSelected() {
        return selectedFunctionIndex >= 0;
    }

    /**
     * The shown rows switch to this signal's chain, so both function events fire; the function
     * index is left as it was.
     */
    public void setSelectedDspSignal(int index) {
        selectedDspSignalIndex = index;
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
    }

    public int getSelectedDspSignal() {
        return selectedDspSignalIndex;
    }

    public void setSelectedFunction(int index) {
        selectedFunctionIndex = index;
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
    }

    public int getSelectedFunction() {
        return selectedFunctionIndex;
    }

    public int getNumDspSignals() {
        return dspSignals.size();
    }

    /**
     * The index is the signal's position in the insertion order of dspSignals.
     */
    public void setDspSignalLabel(int index, String label) {
        UUID uuid = (UUID) dspSignals.keySet().toArray()[index];
        dspSignals.get(uuid).setLabel(label);
        notifyListeners(DspBoxEvent.DSP_SIGNALS_CHANGE);
    }

    public String getDspSignalLabel(int index) {
        UUID uuid = (UUID) dspSignals.keySet().toArray()[index];
        return dspSignals.get(uuid).getLabel();
    }

    public int getNumFunctions() {
        return functions.size();
    }

    /**
     * Applied flags exist only on chains, so with no DSP signal selected the call does nothing,
     * matching isFunctionApplied, which then reports false.
     */
    public void setApplyFunction(int index, Boolean val) {
        if (selectedDspSignalIndex < 0) {
            return;
        }
        selectedChain().setAppliedFunction(index, val);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
    }

    public void setFunctionName(int index, String val) {
        // The row's settings object is shared by the template and every chain.
        (selectedDspSignalIndex < 0 ? functions.get(index).getSettings()
                : selectedChain().getFunctionSettings(index)).setName(val);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
    }

    public boolean isFunctionApplied(int index) {
        if (selectedDspSignalIndex < 0) {
            return false;
        }
        return selectedChain().isFunctionApplied(index);
    }

    public String getFunctionName(int index) {
        if (selectedDspSignalIndex < 0) {
            return functions.get(index).getSettings().getName();
        }
        return selectedChain().getFunctionName(index);
    }

    /**
     * Converts the key set to an array on each call to map the position to a UUID, then the UUID
     * to its DspSignal and chain; needs selectedDspSignalIndex within 0..size-1.
     */
    private DspChain selectedChain() {
        synchronized (dspChains) {
            UUID uuid = (UUID) dspSignals.keySet().toArray()[selectedDspSignalIndex];
            return dspChains.get(dspSignals.get(uuid));
        }
    }

    public void setSelectedAvailableSignal(int index) {
        selectedAvailableSignalIndex = index;
    }

    public boolean isAvailableSignalSelected() {
        return selectedAvailableSignalIndex >= 0;
    }

    /**
     * Unlike setDspSignalLabel, fires no event.
     */
    public void setSelectedDspSignalName(String name) {
        UUID uuid = (UUID) dspSignals.keySet().toArray()[selectedDspSignalIndex];
        dspSignals.get(uuid).setLabel(name);
    }

    public String getSelectedDspSignalName() {
        UUID uuid = (UUID) dspSignals.keySet().toArray()[selectedDspSignalIndex];
        return dspSignals.get(uuid).getLabel();
    }

    /**
     * Needs a valid selectedAvailableSignalIndex. The new signal gets a unique label, becomes the
     * selected DSP signal, and gets a chain of clones of every template with every row off.
     */
    public void addDspSignal() {

        UUID uuid = UUID.randomUUID();
        DspSignal dspId;
        synchronized (availableSignals) {
            dspId = new DspSignal(availableSignals.get(selectedAvailableSignalIndex), uuid);
        }

        // append a counter until the label differs from all existing DSP signal labels
        boolean uniqueLabel = true;
        int count = 1;
        String dspIdLabel = dspId.getLabel();
        // The counter is always appended to the base label: with "(dsp) X" and "(dsp) X (1)"
        // present, pass one yields "(dsp) X (1)", pass two "(dsp) X (2)", and pass three finds no
        // match.
        do {
            uniqueLabel = true;
            for (Signal id : dspSignals.values()) {
                if (id.getLabel().equals(dspIdLabel)) {
                    dspIdLabel = String.format("%s (%d)", dspId.getLabel(), count);
                    ++count;
                    uniqueLabel = false;
                    break;
                }
            }
        } while (!uniqueLabel);
        dspId.setLabel(dspIdLabel);
        dspSignals.put(uuid, dspId);
        // The new entry is last in insertion order, so its position is size - 1.
        selectedDspSignalIndex = dspSignals.size() - 1;

        DspChain chain = new DspChain();
        synchronized (functions) {
            for (DspFunction<? extends DspFunctionSettings> function : functions) {
                chain.addFunction(function.clone());
            }
        }
        synchronized (dspChains) {
            dspChains.put(dspId, chain);
        }
        notifyListeners(DspBoxEvent.DSP_SIGNALS_CHANGE);
    }

    /**
     * Needs a selected DSP signal. The selection keeps its position unless it falls past the new
     * end: removing position 2 of 3 selects 1, removing position 0 of 3 selects the signal that
     * moved into 0, and removing the only one leaves -1.
     */
    public void removeDspSignal() {

        UUID uuid = (UUID) dspSignals.keySet().toArray()[selectedDspSignalIndex];
        DspSignal removedId = dspSignals.remove(uuid);
        selectedDspSignalIndex = Math.min(dspSignals.size() - 1, selectedDspSignalIndex);

        synchronized (dspChains) {
            dspChains.remove(removedId);
        }

        notifyListeners(DspBoxEvent.DSP_SIGNALS_CHANGE);
    }

    public boolean isDspSignalSelected() {
        return selectedDspSignalIndex >= 0;
    }

    /*
     AVAILABLE SIGNALS
     */
    public void setAvailableSignalLabel(int index, String val) {
        synchronized (availableSignals) {
            availableSignals.get(index).setLabel(val);
        }
        notifyListeners(DspBoxEvent.AVAILABLE_SIGNALS_CHANGE);
    }

    public int getNumAvailableSignals() {
        synchronized (availableSignals) {
            return availableSignals.size();
        }
    }

    public String getAvailableSignalLabel(int index) {
        synchronized (availableSignals) {
            return availableSignals.get(index).getLabel();
        }
    }

    /**
     * Each chain gets its own new instance appended, switched off, but the template and every
     * chain instance hold the same settings object, which removeFunction, save and applySettings
     * match rows by.
     */
    public <S extends DspFunctionSettings> void addDspFunction(DspFunctionType functionType, S settings) {

        // The unchecked cast assumes functionType yields a function whose settings type is S.
        DspFunction<S> newFunction = (DspFunction<S>) functionType.newInstance();
        newFunction.setSettings(settings);
        synchronized (dspChains) {
            for (Signal id : dspChains.keySet()) {
                DspFunction<S> chainFunction = (DspFunction<S>) functionType.newInstance();
                chainFunction.setSettings(settings);
                dspChains.get(id).addFunction(chainFunction);
            }
        }
        synchronized (functions) {
            functions.add(newFunction);
        }
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
    }

    /**
     * The row is found through its settings object rather than by index because a chain's row
     * order can differ from the template order after moves.
     */
    public void removeFunction() {
        DspFunction<?> removedFunc = null;
        synchronized (functions) {
            // Requires a selected function: the template whose settings the selected row shows.
            DspFunctionSettings shown = getSelectedFunctionSettings();
            for (int i = 0; i < functions.size(); ++i) {
                if (functions.get(i).getSettings() == shown) {
                    removedFunc = functions.remove(i);
                    break;
                }
            }
            // The selection keeps its position, drops to the new last row, or becomes -1 when no
            // templates remain.
            selectedFunctionIndex = Math.min(functions.size() - 1, selectedFunctionIndex);
        }
        synchronized (dspChains) {
            for (Signal id : dspChains.keySet()) {
                List<DspFunction<? extends DspFunctionSettings>> functions =
                        dspChains.get(id).functions;
                for (int i = 0; i < functions.size(); ++i) {
                    // In each chain only the first row whose settings equal the removed template's
                    // is dropped, together with the flag at the same index so both lists stay
                    // aligned.
                    if (functions.get(i).getSettings().equals(removedFunc.getSettings())) {
                        functions.remove(i);
                        dspChains.get(id).applied.remove(i);
                        break;
                    }
                }
            }

        }
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
    }

    @Override
    public Signal loadSignalId(JsonElement e) {
        JsonObject jsonId = e.getAsJsonObject();

        Signal derivedSignal = Signal.loadSignalId(jsonId.get("Derived Source"));
        // Reverses DspSignal.save, which stored the two UUID halves as separate longs.
        UUID uuid = new UUID(jsonId.get("UUID MSB").getAsLong(), jsonId.get("UUID LSB").getAsLong());
        DspSignal id = dspSignals.get(uuid);
        if (id == null) {
            id = new DspSignal(derivedSignal, uuid);
            id.load(jsonId.get("Base"));
            dspSignals.put(uuid, id);
        }
        return id;
    }

    @Override
    public void receive(SignalPacket packet) {
        for (Signal id : packet.getDataIds()) {
            if (!availableSignals.contains(id)) {
                synchronized (availableSignals) {
                    availableSignals.add(id);
                    Collections.sort(availableSignals);
                }
                notifyListeners(DspBoxEvent.AVAILABLE_SIGNALS_CHANGE);
            }

            synchronized (dspChains) {
                for (DspSignal dspId : dspChains.keySet()) {
                    if (dspId.getDerivedSignalId().equals(id)) {
                        List<SignalSample> sample = new ArrayList<>(1);
                        sample.add(new SignalSample(packet.getTimeStamp(),
                                packet.getData().get(id)));

                        sample = dspChains.get(dspId).apply(sample);
                        if (sample != null) {
                            Map<Signal, Float> newVals = new HashMap<>();
                            newVals.put(dspId, sample.get(0).floatValue());

                            SignalPacket p = new SignalPacket(packet.getTimeStamp(), newVals);
                            send(p);
                        }
                    }
                }
            }
        }
    }

    @Override
    public JsonElement save() {
        JsonArray jsonDspFunctions = new JsonArray();
        for (DspFunction<?> f : functions) {
            JsonObject jsonDspFunction = new JsonObject();
            jsonDspFunction.add("Function Type",
                    new JsonPrimitive(f.getSettings().getFunctionType().name()));
            jsonDspFunction.add("Function Settings", f.getSettings().save());
            jsonDspFunctions.add(jsonDspFunction);
        }

        JsonArray jsonDspSignals = new JsonArray();
        for (Signal id : dspSignals.values()) {
            JsonObject jsonDspSignal = new JsonObject();
            jsonDspSignal.add("SignalId", id.save());

            JsonArray jsonAppliedFunctions = new JsonArray();
            for (int i = 0; i < dspChains.get(id).size(); ++i) {
                for (int j = 0; j < functions.size(); ++j) {
                    // Chain rows are matched to templates by settings identity; a row whose
                    // settings object belongs to no template gets no entry.
                    if (functions.get(j).getSettings() != dspChains.get(id).functions.get(i).
                            getSettings()) {
                        continue;
                    }

                    JsonObject jsonAppliedFunction = new JsonObject();
                    jsonAppliedFunction.add("Order", new JsonPrimitive(j));
                    jsonAppliedFunction.add("Is Applied",
                            new JsonPrimitive(dspChains.get(id).isFunctionApplied(i)));
                    jsonAppliedFunctions.add(jsonAppliedFunction);
                    break;
                }
            }
            jsonDspSignal.add("Applied Functions", jsonAppliedFunctions);

            jsonDspSignals.add(jsonDspSignal);
        }

        JsonObject dsp = new JsonObject();
        dsp.add("DSP Function Settings", jsonDspFunctions);
        dsp.add("DSP Signals", jsonDspSignals);
        return dsp;
    }

    @Override
    public void load(JsonElement json) throws IOException {

        synchronized (functions) {
            functions.clear();
        }
        synchronized (dspChains) {
            dspChains.clear();
        }
        synchronized (dspSignals) {
            dspSignals.clear();
        }
        selectedDspSignalIndex = -1;
        selectedFunctionIndex = -1;

        try {
            JsonObject dsp = json.getAsJsonObject();

            JsonArray jsonDspFunctions = dsp.get("DSP Function Settings").getAsJsonArray();
            List<DspFunction<? extends DspFunctionSettings>> dspFunctions = new ArrayList<>();
            for (JsonElement e : jsonDspFunctions) {
                JsonObject jsonDspFunction = e.getAsJsonObject();
                DspFunctionType type = DspFunctionType.valueOf(
                        jsonDspFunction.get("Function Type").getAsString());

                // Raw types are used because the settings type is only known at run time from the
                // enum constant.
                DspFunction function = type.newInstance();
                DspFunctionSettings settings = type.newSettingsInstance();
                settings.load(jsonDspFunction.get("Function Settings"));
                function.setSettings(settings);
                dspFunctions.add(function);
            }

            JsonArray jsonDspSignals = dsp.get("DSP Signals").getAsJsonArray();
            for (JsonElement e : jsonDspSignals) {
                JsonObject jsonDspSignal = e.getAsJsonObject();
                // "SignalId" holds DspSignal.save()'s outer object; its "Signal" member is the
                // object loadSignalId reads.
                DspSignal id = (DspSignal) loadSignalId(
                        jsonDspSignal.get("SignalId").getAsJsonObject().get("Signal"));

                DspChain chain = new DspChain();
                JsonArray jsonAppliedFunctions = jsonDspSignal.get("Applied Functions").
                        getAsJsonArray();
                int index = 0;
                for (JsonElement e1 : jsonAppliedFunctions) {
                    JsonObject jsonAppliedFunction = e1.getAsJsonObject();
                    int order = jsonAppliedFunction.get("Order").getAsInt();

                    // Each row is a clone of the template at the saved Order, placed in saved
                    // chain order, with its flag set at the matching index.
                    chain.addFunction(dspFunctions.get(order).clone());
                    chain.setAppliedFunction(index, jsonAppliedFunction.get("Is Applied").
                            getAsBoolean());
                    ++index;
                }
                synchronized (dspChains) {
                    dspChains.put(id, chain);
                }
            }

            synchronized (functions) {
                functions.addAll(dspFunctions);
            }
        } catch (Exception e) {
            throw new IOException();
        }

        notifyListeners(DspBoxEvent.DSP_SIGNALS_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_CHANGE);
        notifyListeners(DspBoxEvent.DSP_FUNCTIONS_POSITION_CHANGE);
    }

    /**
     * Needs selectedFunctionIndex valid for the list in use: the templates when no DSP signal is
     * selected, otherwise the selected chain.
     */
    public DspFunctionSettings getSelectedFunctionSettings() {
        if (selectedDspSignalIndex < 0) {
            return functions.get(selectedFunctionIndex).getSettings();
        }
        return selectedChain().getFunctionSettings(selectedFunctionIndex);
    }

    /**
     * Visits chain functions only, never templates, passing the same settings object back through
     * setSettings to each chain function that already holds it.
     */
    public <S extends DspFunctionSettings> void applySettings(S settings) {
        for (DspChain chain : dspChains.values()) {
            for (DspFunction function : chain.functions) {
                if (function.getSettings() == settings) {
                    function.setSettings(settings);
                }
            }
        }
    }

}
