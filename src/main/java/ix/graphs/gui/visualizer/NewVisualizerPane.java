/*
 * Dialog content for adding a visualizer: it lists every VisType by its display name, shows the
 * chosen type's description, and lets the user edit a name before handing both to the
 * VisualizerDisplay. Picking a list entry enables Finish, fills the description area and pre-fills
 * the name field with the type name. Finish passes the name text and the selected type name to
 * addVisualizer and then closes the parent dialog, while Cancel only closes it.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.visualizer.VisType;
import ix.graphs.visualizer.VisualizerDisplay;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows the user to select a visualizer Type which they wish to add.
 */
public class NewVisualizerPane extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Held as a field rather than a local because the Finish and list listeners are created before
     * it is assigned; they read it only when an event fires, after the constructor has set it.
     */
    private JTextField nameTextField;

    public NewVisualizerPane(JDialog parent, VisualizerDisplay display) {
        // With a null layout nothing is sized automatically, so each component added below needs
        // its own setBounds call or it stays zero-sized and invisible.
        setLayout(null);

        //create current visualizer list
        VisType[] visTypes = VisType.values();
        // names[i] mirrors visTypes[i] in declaration order; the selected string is later turned
        // back into a type by getTypeFromName rather than by index.
        String[] names = new String[visTypes.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = visTypes[i].visName();
        }

        JList<String> visualizerTypeList = new JList<String>(names);

        //finish button
        JButton btnFinish = new JButton("Finish");
        btnFinish.setBounds(211, 262, 117, 29);
        // Disabled at start because the list has no selection yet and getSelectedValue would be
        // null; the list listener enables it on the first settled selection.
        btnFinish.setEnabled(false);
        btnFinish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                display.addVisualizer(nameTextField.getText(), visualizerTypeList.getSelectedValue());
                // Sending WINDOW_CLOSING, rather than disposing directly, lets the dialog close
                // through its own close operation and window listeners.
                parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
            }
        });
        add(btnFinish);

        // description scroll pane
        JScrollPane visualizerDescriptionScrollPane = new JScrollPane();
        visualizerDescriptionScrollPane.setBounds(181, 30, 263, 157);
        add(visualizerDescriptionScrollPane);

        final JTextArea visualizerDescriptionTextArea = new JTextArea();
        visualizerDescriptionTextArea.setLineWrap(true);
        visualizerDescriptionTextArea.setWrapStyleWord(true);
        visualizerDescriptionTextArea.setAutoscrolls(true);
        visualizerDescriptionScrollPane.setViewportView(visualizerDescriptionTextArea);
        visualizerDescriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        visualizerDescriptionScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        //list scroll pane
        JScrollPane visualizerTypeScrollPane = new JScrollPane();
        visualizerTypeScrollPane.setBounds(6, 30, 162, 157);
        add(visualizerTypeScrollPane);

        visualizerTypeList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events fired while a mouse press or drag is still
                // changing the selection, so the description and name update once per settled
                // choice.
                if (!e.getValueIsAdjusting()) {
                    btnFinish.setEnabled(true);

                    //set the description text
                    visualizerDescriptionTextArea.setText(VisType.getTypeFromName(visualizerTypeList.getSelectedValue()).description());

                    //set the name text to the same as the list
                    nameTextField.setText(visualizerTypeList.getSelectedValue());
                }
            }
        });
        visualizerTypeScrollPane.setViewportView(visualizerTypeList);

        nameTextField = new JTextField();
        nameTextField.setBounds(6, 222, 438, 28);
        add(nameTextField);
        nameTextField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Selecting all on focus means typing replaces the pre-filled type name instead of
                // appending to it.
                nameTextField.selectAll();
            }

            public void focusLost(FocusEvent e) {
            }
        });
        nameTextField.setColumns(10);

        //name label
        JLabel lblName = new JLabel("Name:");
        lblName.setBounds(6, 205, 61, 16);
        add(lblName);

        // cancel button
        JButton btnCancel = new JButton("Cancel");
        btnCancel.setBounds(327, 262, 117, 29);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
            }
        });
        add(btnCancel);

        //type label
        JLabel lblSelectVisualizerType = new JLabel("Select Visualizer Type");
        lblSelectVisualizerType.setBounds(6, 14, 162, 16);
        add(lblSelectVisualizerType);

        // description label
        JLabel lblDescription = new JLabel("Description");
        lblDescription.setBounds(181, 14, 135, 16);
        add(lblDescription);
    }
}
