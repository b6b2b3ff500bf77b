/*
 * Keeps a registry of signal groups, each a labelled composite Signal built from an ordered list
 * of child signals, and saves and loads them as JSON. A HashMap keyed by the child list makes
 * adding an equal list return the existing group. An ArrayList holds the display order and backs
 * the selection index. Saving emits one object per group, and load feeds each object's "Signal"
 * member back through loadSignalId, so saved groups round-trip.
 */
package ix.graphs.signal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ix.graphs.io.Configurable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SignalIdGroups implements Configurable, Signal.SignalIdSource
{
    /**
     * Keyed by child list; List equality compares elements in order, so [a, b] and [b, a] become
     * two distinct groups.
     */
    private final HashMap<List<Signal>, SignalGroup> groupMap;
    private final ArrayList<SignalGroup> groups;
    /**
     * -1 means no group is selected; other values index into groups.
     */
    private int selectedGroupIndex = -1;

    public SignalIdGroups()
    {
        groupMap = new HashMap<>();
        groups = new ArrayList<>();
    }

    public SignalGroup addGroup(String name, List<Signal> ids)
    {
        // If an equal list is already registered, its group is returned unchanged and the name
        // argument is ignored.
        SignalGroup group = groupMap.get(ids);

        if(group == null)
        {
            group = new SignalGroup(ids, name);
            groupMap.put(ids, group);
            groups.add(group);
        }

        return group;
    }

    public SignalGroup addGroup(List<Signal> ids)
    {
        return addGroup("New Signal Group", ids);
    }

    public List<SignalGroup> getGroups()
    {
        // Read-only view; changes go through addGroup, editSignalIdGroup or
        // removeSelectedSignalGroup so that groupMap and groups stay in step.
        return Collections.unmodifiableList(groups);
    }

    public int getNumGroups()
    {
        return groups.size();
    }

    public SignalGroup getGroup(int index)
    {
        return groups.get(index);
    }

    public int getSelectedGroup()
    {
        return selectedGroupIndex;
    }

    public void setSelectedGroup(int index)
    {
        this.selectedGroupIndex = index;
    }

    public boolean isSignalGroupSelected()
    {
        return selectedGroupIndex >= 0;
    }

    public void removeSelectedSignalGroup()
    {
        // Requires a valid selection: with the index at -1, List.remove throws
        // IndexOutOfBoundsException.
        SignalGroup group = groups.remove(selectedGroupIndex);
        // The children list is an equal copy of the original key, so it finds the map entry.
        groupMap.remove(group.getChildren());
        // Clamps the selection to the shrunk list: with 3 groups and index 2 selected, removal
        // leaves index 1; removing the only group leaves -1, meaning nothing is selected.
        selectedGroupIndex = Math.min(selectedGroupIndex, groups.size() - 1);
    }

    public SignalGroup editSignalIdGroup(SignalGroup group, List<Signal> groupSignals)
    {
        // The old group leaves both collections before re-adding, so even an unchanged signal list
        // yields a fresh group instead of the old one.
        groups.remove(group);
        groupMap.remove(group.getChildren());
        // If another group already has these signals, that group is returned and takes the edited
        // group's label and colour; otherwise a new group is appended at the end of the list.
        SignalGroup id = addGroup(groupSignals);
        id.setLabel(group.getLabel());
        id.setColourName(group.getColourName());
        return id;
    }

    @Override
    public Signal loadSignalId(JsonElement e)
    {
        JsonObject signalGroup = e.getAsJsonObject();
        JsonArray ids = signalGroup.get("IDs").getAsJsonArray();

        List<Signal> children = new ArrayList<>();
        for(JsonElement jsonChildren : ids)
        {
            Signal id = Signal.loadSignalId(jsonChildren);
            children.add(id);
        }

        // The group is registered under the default name first and the Base element is then loaded
        // onto it, so an already registered group with equal children is the one that receives the
        // loaded fields.
        SignalGroup group = addGroup(children);
        group.load(signalGroup.get("Base"));

        return group;
    }

    @Override
    public JsonElement save()
    {
        JsonArray groups = new JsonArray();
        for(SignalGroup group : this.groups)
        {
            groups.add(group.save());
        }
        return groups;
    }

    @Override
    public void load(JsonElement json)
    {
        JsonArray groups = json.getAsJsonArray();
        for(JsonElement e : groups)
        {
            // Each saved element wraps the group under "Signal", matching what SignalGroup.save
            // writes.
            loadSignalId(((JsonObject) e).get("Signal"));
        }
    }
    
    public static class SignalGroup extends Signal implements Iterable<Signal>
    {
        private final List<Signal> children;

        private SignalGroup(List<Signal> ids)
        {
            this(ids, createDefaultLabel(ids));
        }

        private SignalGroup(List<Signal> ids, String label)
        {
            // Joins each child's comparison string with a trailing space, so groups with the same
            // children in the same order get equal strings; the id is a fresh random UUID.
            super(getComparisonString(ids), UUID.randomUUID().toString());
            // Copied, so later changes to the caller's list do not alter the group's children.
            this.children = Collections.unmodifiableList(new ArrayList<>(ids));
            this.setLabel(label);
        }

        private static String getComparisonString(List<Signal> ids)
        {
            StringBuilder builder = new StringBuilder();
            for(Signal id : ids)
            {
                builder.append(id.getComparisonString() + " ");
            }

            return builder.toString();
        }

        @Override
        public JsonElement save()
        {
            JsonArray ids = new JsonArray();
            for(Signal childId : children)
            {
                ids.add(childId.save());
            }

            JsonObject signalGroup = new JsonObject();
            signalGroup.add("Base", super.save());
            signalGroup.add("IDs", ids);

            JsonObject savedId = new JsonObject();
            // Records the type so a reader can tell which kind of Signal to build; getType here
            // always returns GROUP.
            savedId.add("Signal Type", new JsonPrimitive(this.getType().name()));
            savedId.add("Signal", signalGroup);

            return savedId;
        }

        private static String createDefaultLabel(List<Signal> ids)
        {
            String label = "";
            for(Signal id : ids)
            {
                label += id.toString();
            }
            return label;
        }

        public List<Signal> getChildren()
        {
            return children;
        }

        @Override
        public SignalType getType()
        {
            return SignalType.GROUP;
        }

        @Override
        public Iterator<Signal> iterator()
        {
            return children.iterator();
        }

        public int size()
        {
            return children.size();
        }
    }
}
