package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.visualizer.AbstractVisualizer;
import ix.graphs.visualizer.VisualizerDisplay;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A panel that allows the user to add new visualizers and select their display
 * properties (i.e. inputs, settings, etc. if applicable).
 */
public class VisSelectionPane extends JPanel implements VisualizerDisplay.VisualizerDisplayListener {
    private static final long serialVersionUID = 1L;

    /**
     * Both maps use the visualizer's position in display.getVisualizers() as a string key. That
     * key is also its CardLayout card name. Both maps are rebuilt on every refresh.
     */
    private final HashMap<String, JPanel> visPanes = new HashMap<String, JPanel>();
    private final HashMap<AbstractVisualizer, String> visPaneKeys = new HashMap<AbstractVisualizer, String>();

    private final JPanel selectedVisPane;
    private final VisualizerDisplay display;
    private final VisualizerTableModel visTableModel;
    private final JTable visualizerTable;
    private final JButton removeVisBtn;
    private final JLabel selectedVisLabel;

    public VisSelectionPane(final JFrame parent, final VisualizerDisplay display) {
        // Use absolute positioning for the child components
        setLayout(null);
        this.display = display;

        this.display.addListener(this);

        // Currently displayed vis options. Each visualizer has their own
        // unique pane of settings. They drop into the box defined by the
        // following.
        selectedVisPane = new JPanel();
        // Sits directly under the 123-pixel-high selection pane built by createVisSelectionPane.
        selectedVisPane.setBounds(0, 123, SignalVisualizerApp.controlPaneWidth, 750);
        selectedVisPane.setLayout(new CardLayout(0, 0));

        // Initialize the remove button (it is enabled if a visualizer gets selected)
        removeVisBtn = new JButton("Remove");

        // Create a label that displays the name of the selected visualizer
        selectedVisLabel = new JLabel("");

        // Initialize the table model that will store the visualizers loaded in
        // the program, allowing the user to select them.
        visTableModel = new VisualizerTableModel(display);
        visualizerTable = new JTable(visTableModel);
        visualizerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(!e.getValueIsAdjusting()) {
                    // With no row selected, getMaxSelectionIndex() is -1, and that value is passed
                    // on as the selected index.
                    display.setSelectedVisualizerIndex(((ListSelectionModel)e.getSource()).getMaxSelectionIndex());

                    // When nothing is selected, the settings pane is not hidden here. Only
                    // refreshInEventDispatchThread hides it.
                    if(display.isVisualizerSelected()) {
                        // If a visualizer was selected, show its settings
                        selectedVisPane.setVisible(true);
                        selectedVisLabel.setText(String.format("%s Options", display.getSelectedVisualizer().getLabel()));
                        ((CardLayout)selectedVisPane.getLayout()).show(selectedVisPane, visPaneKeys.get(display.getSelectedVisualizer()));
                    }

                    // Enable/disable the remove button based on whether or not
                    // a visualizer is currently selected
                    removeVisBtn.setEnabled(display.isVisualizerSelected());
                }
            }
        });

        // Add the visualizer selection pane to this panel
        add(createVisSelectionPane(parent, display));

        // Add the selected visualizer's pane to this panel
        add(selectedVisPane);
    }


    /** Rebuilds the settings panes and the table when the visualizers change */
    private void refresh() {

        if(SwingUtilities.isEventDispatchThread()) {
            refreshInEventDispatchThread();

        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshInEventDispatchThread();
                }
            });
        }
    }

    private void refreshInEventDispatchThread() {
        // Update settings pane
        if(display.isVisualizerSelected()) {
            // If a visualizer is selected, show its label
            selectedVisLabel.setText(String.format("%s Options", display.getSelectedVisualizer().getLabel()));
        } else {
            selectedVisLabel.setText("");
        }

        // Remove all panes and add the settings pane of every visualizer again.
        visPanes.clear();
        visPaneKeys.clear();
        // Cards are re-added under fresh keys because positions shift when a visualizer is added
        // or removed.
        selectedVisPane.removeAll();

        int key = 0;
        for(final AbstractVisualizer vis : display.getVisualizers()) {
            final JPanel visPane = vis.getSettingsPane();
            visPanes.put(Integer.toString(key), visPane);
            visPaneKeys.put(vis, Integer.toString(key));
            selectedVisPane.add(visPane, visPaneKeys.get(vis));

            key++;
        }

        // Ensure the panel is visible only if there is a selection
        selectedVisPane.setVisible(display.isVisualizerSelected());

        // Read before update(). fireTableDataChanged clears the table selection, and that runs the
        // selection listener synchronously on this thread, which sets the display's index to -1.
        final int selectedIndex = display.getSelectedVisualizerIndex();
        visTableModel.update();
        // Select the new table entry
        if(selectedIndex >= 0) {
            // Restoring the row fires the selection listener again with the same index.
            visualizerTable.setRowSelectionInterval(selectedIndex, selectedIndex);
        }

        // Enable/disable button based on whether or not anything is selected
        removeVisBtn.setEnabled(display.isVisualizerSelected());

        // Ensure everything is repainted
        repaint();
        revalidate();
    }



    private JPanel createVisSelectionPane(final JFrame parent, final VisualizerDisplay display) {
        final JPanel visSelectionPane = new JPanel();
        visSelectionPane.setBounds(0, 0, 300, 123);
        visSelectionPane.setLayout(null);

        final JLabel lblSelectVisualizer = new JLabel("Select Visualizer:");
        lblSelectVisualizer.setBounds(6, 6, 112, 14);
        visSelectionPane.add(lblSelectVisualizer);

        // Enabled only while a visualizer is selected
        removeVisBtn.setEnabled(display.isVisualizerSelected());
        removeVisBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Looked up before removal, because the key is found through the still-selected
                // visualizer.
                selectedVisPane.remove(visPanes.get(visPaneKeys.get(display.getSelectedVisualizer())));
                display.removeSelectedVisualizer();
            }

        });

        removeVisBtn.setBounds(205, 63, 89, 23);
        visSelectionPane.add(removeVisBtn);

        // The new button opens a dialog for adding a visualizer
        JButton addVisBtn = new JButton("New...");
        addVisBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JDialog newVisDialog = new JDialog(parent, "New Visualizer");
                final NewVisualizerPane newVisPane = new NewVisualizerPane(newVisDialog, display);
                // Application-modal, so setVisible(true) blocks until the dialog closes.
                newVisDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                newVisDialog.getContentPane().add(newVisPane);
                // Centres the 450x320 dialog on the parent. 225 and 160 are half its width and
                // height.
                newVisDialog.setBounds(parent.getX() + parent.getWidth() / 2 - 225,
                        parent.getY() + parent.getHeight() / 2 - 160,
                        450, 320);
                newVisDialog.setResizable(false);
                newVisDialog.setVisible(true);
            }
        });

        addVisBtn.setBounds(205, 38, 89, 23);
        visSelectionPane.add(addVisBtn);

        // Set up the table for selecting visualizers
        final JScrollPane scrollPane = new JScrollPane(visualizerTable);
        scrollPane.setBounds(6, 27, 197, 66);
        visSelectionPane.add(scrollPane);

        // Create a label that tells the user which visualizer is currently selected
        selectedVisLabel.setBounds(6, 105, 288, 16);
        visSelectionPane.add(selectedVisLabel);

        return visSelectionPane;
    }


    /** A custom TableModel used to display displayed visualizers in a table */
    private static class VisualizerTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private VisualizerDisplay display;

        public VisualizerTableModel(final VisualizerDisplay display) {
            this.display = display;
        }

        @Override
        public int getRowCount() {
            return display.getVisualizerCount();
        }

        @Override
        public int getColumnCount() {
            // Only one column used, for visualizer name
            return 1;
        }

        @Override
        public Object getValueAt(int row, int col) {
            return display.getVisualizerName(row);
        }

        public void update() {
            // Table events must fire on the event thread, so calls from other threads are queued.
            if(SwingUtilities.isEventDispatchThread()) {
                fireTableDataChanged();

            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireTableDataChanged();
                    }
                });
            }
        }

        @Override
        public String getColumnName(int col) {
            return "Displayed Visualizers";
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }


    @Override
    public void receiveVisualizerDisplayEvent(VisualizerDisplay.VisualizerDisplayEvent e) {

        // A name change repaints the table rows and the heading. The settings panes are rebuilt
        // only on UPDATE_VISUALIZERS.
        switch(e) {
            case UPDATE_VISUALIZERS:
                refresh();
                break;
            case UPDATE_VISUALIZER_NAMES:
                visTableModel.fireTableRowsUpdated(0, visTableModel.getRowCount() - 1);
                if(display.isVisualizerSelected()) {
                    selectedVisLabel.setText(String.format("%s Options", display.getSelectedVisualizer().getLabel()));
                }
                break;
            default:
                // Do nothing otherwise
                break;
        }
    }
}
