/*
 * Shows the OSC address patterns forwarded to one NetAddress as a table with a checkbox per
 * pattern, plus a checkbox that turns forwarding of all messages on or off. The table model reads
 * every cell live from the shared ForwardedOscMessages, and each edit or toggle fires a
 * data-changed event so the table re-reads it. The panel registers itself as that object's
 * listener. When update is called, it clears the Forward All box without triggering its listener
 * and refreshes the table, moving onto the Swing event thread when called from another thread.
 */
package ix.graphs.gui.osc;

import ix.graphs.io.osc.ForwardedOscMessages;
import ix.graphs.io.osc.NetAddress;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class ForwardingMessagesPane extends JPanel implements
        ForwardedOscMessages.ForwardedMessagesListener {
    private static final long serialVersionUID = 1L;
    private ForwardedMessageTableModel model;
    private JCheckBox chckbxForwardAllMessages;
    private ItemListener listener;

    public ForwardingMessagesPane(final NetAddress address,
            final ForwardedOscMessages messages) {
        setLayout(null);

        messages.addListener(this);
        listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED and DESELECTED are acted on; after either one the table is
                // refreshed, so its checkbox column re-reads isForwarding for every row.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    messages.startForwardingAll();
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    messages.stopForwardingAll();
                }
                model.update();
            }
        };

        chckbxForwardAllMessages = new JCheckBox("Forward All Messages");
        chckbxForwardAllMessages.setBounds(6, 33, 193, 23);
        // The initial state is set before the listener is attached, so construction does not call
        // startForwardingAll and does not touch model, which is still null at this point.
        chckbxForwardAllMessages.setSelected(messages.isForwardingAll());
        chckbxForwardAllMessages.addItemListener(listener);
        add(chckbxForwardAllMessages);

        JLabel lblForwardedMessages = new JLabel(address.toString()
                + " Forwarded Messages");
        lblForwardedMessages.setBounds(6, 6, 500, 16);
        add(lblForwardedMessages);

        model = new ForwardedMessageTableModel(messages);

        // Make the table
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        // With sorting on, JTable converts view rows to model rows before calling getValueAt and
        // setValueAt, so the row indexes the model sees are positions in ForwardedOscMessages.
        table.setAutoCreateRowSorter(true);
        table.setPreferredScrollableViewportSize(new Dimension(500, 150));
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Keeps the columns and the widths set above if the model ever reports a structure change.
        table.setAutoCreateColumnsFromModel(false);

        // Add the table to a scrolling pane
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBounds(6, 63, 270, 116);
        add(scrollPane);
    }

    @Override
    public void update() {
        // Both branches do the same steps; the event-thread case runs them inline because
        // invokeAndWait cannot be called from the event thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            // Uncheck "forward all" without notifying the listener
            chckbxForwardAllMessages.removeItemListener(listener);
            chckbxForwardAllMessages.setSelected(false);
            chckbxForwardAllMessages.addItemListener(listener);
            model.update();
        } else {
            try {
                // invokeAndWait blocks the calling thread until the checkbox and table have been
                // updated on the event thread; any failure is only printed.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            chckbxForwardAllMessages
                                    .removeItemListener(listener);
                            chckbxForwardAllMessages.setSelected(false);
                            chckbxForwardAllMessages
                                    .addItemListener(listener);
                            model.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static class ForwardedMessageTableModel extends
            AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMN_HEADINGS = { "",
                "Address Pattern" };
        private ForwardedOscMessages forwardedMessages;

        public ForwardedMessageTableModel(final ForwardedOscMessages messages) {
            forwardedMessages = messages;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_HEADINGS.length;
        }

        @Override
        public int getRowCount() {
            return forwardedMessages.size();
        }
        
        @Override
        public void setValueAt(Object value, int row, int col) {
            // value is the Boolean from the checkbox column; the row's pattern is looked up and
            // its forwarding is switched on or off to match.
            String addrPatt = forwardedMessages.getAddressPattern(row);
            if ((Boolean) value) {
                forwardedMessages.startForwardingMessage(addrPatt);
            } else {
                forwardedMessages.stopForwardingMessage(addrPatt);
            }
            update();
        }

        public void update() {
            fireTableDataChanged();
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                // The checkbox column shows whether this row's pattern is forwarded right now, and
                // it is asked fresh each time the cell is read.
                return forwardedMessages.isForwarding(forwardedMessages.getAddressPattern(row));
            }
            if (col == 1) {
                return forwardedMessages.getAddressPattern(row);
            }
            return null;
        }

        @Override
        public String getColumnName(int col) {
            return COLUMN_HEADINGS[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Reporting Boolean for column 0 makes JTable draw and edit that column as checkboxes.
            if (col == 0) {
                return Boolean.class;
            } else if (col == 1) {
                return String.class;
            }
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == 0) {
                return true;
            }
            return false;
        }
    }
}
