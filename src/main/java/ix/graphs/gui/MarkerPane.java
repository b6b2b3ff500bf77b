/*
 * Builds a scrollable control panel with one row per marking held by a Marker: an address-pattern
 * field, a colour chooser, a range checkbox and Mark, Begin and End buttons, plus one shared
 * annotation area. Row i on screen drives marking (i + 1) % n, so the last row is marking 0.
 * Widget events write straight into the Marker, finding their marking by the widget's position in
 * per-kind lists. The pane registers as a MarkerListener, and update redraws patterns and button
 * states from the Marker on the Swing event thread.
 */
package ix.graphs.gui;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.marker.Marker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MarkerPane  extends JPanel implements Marker.MarkerListener {

	public static enum RangePosition {BEGIN, END};

	private static final long serialVersionUID = 1L;

	/**
	 * Each list is indexed by marking number, not by on-screen row; listeners recover the marking
	 * with indexOf, so each list must hold every row's widget at its marking's position.
	 */
	private ArrayList<MarkingTextField> markingTextFields;
	private ArrayList<JButton> markingInstanceButtons;
	private ArrayList<JButton> markingBeginButtons;
	private ArrayList<JButton> markingEndButtons;
	private ArrayList<JCheckBox> rangeCheckBoxes;
	private ArrayList<JComboBox<String>> colourCombo;

	private Marker marker;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public MarkerPane(Marker marker) {
		// Register for updates from the marker
		marker.addMarkerListener(this);
		this.marker = marker;
		// A count of zero skips both loops and leaves an empty panel, which also keeps the modulo
		// below from dividing by zero.
		int numMarkings = marker.getNumberOfMarkings();
		markingTextFields = new ArrayList<MarkingTextField>(numMarkings);
		markingInstanceButtons = new ArrayList<JButton>(numMarkings);
		markingBeginButtons = new ArrayList<JButton>(numMarkings);
		markingEndButtons = new ArrayList<JButton>(numMarkings);
		rangeCheckBoxes = new ArrayList<JCheckBox>(numMarkings);
		colourCombo = new ArrayList<JComboBox<String>>(numMarkings);

		setLayout(null);

		JPanel p = new JPanel();
		p.setLayout(null);
		// The inner panel is 1050 pixels tall inside a 900-pixel viewport, so the vertical bar
		// appears; with ten markings the last row's buttons end at 203 + 9*90 + 23 = 1036, just
		// inside.
		p.setPreferredSize(new Dimension(
				SignalVisualizerApp.controlPaneWidth, 1050));
		JScrollPane scroll = new JScrollPane(p);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBounds(0, 0, SignalVisualizerApp.controlPaneWidth, 900);
		add(scroll);

		// One annotation area serves all rows; whichever Mark, Begin or End button is pressed
		// takes its text and then clears it.
		JTextArea annotationArea = new JTextArea();
		annotationArea.setLineWrap(true);
		annotationArea.setWrapStyleWord(true);
		JScrollPane annotationScroll = new JScrollPane(annotationArea);
		annotationScroll
		.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		annotationScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		annotationScroll.setBounds(0, 30,
				SignalVisualizerApp.controlPaneWidth - 20, 110);
		p.add(annotationScroll);

		JLabel lblAnnotateNextMarking = new JLabel("Annotate Next Marking:");
		lblAnnotateNextMarking.setBounds(6, 6, 217, 16);
		p.add(lblAnnotateNextMarking);

		// Fill the lists with placeholders so that entries can be set by index
		for (int i = 0; i < numMarkings; i++) {
			markingTextFields.add(null);
			markingInstanceButtons.add(null);
			markingBeginButtons.add(null);
			markingEndButtons.add(null);
			rangeCheckBoxes.add(null);
			colourCombo.add(null);
		}

		// Get the map of available colours
		Map<String, Color> availableColours = marker.getAvailableColours();


		for (int i = 0; i < numMarkings; i++) {
			// Create the marking text field input box to specify the
			// address pattern
			final int index = (i + 1) % numMarkings;
			// Example with n = 10: row 0 gets index 1, row 8 gets index 9, and row 9 wraps to 0;
			// the shortcut label shows this index.
			String shortcut = Integer.toString(index);

			MarkingTextField markingTextField = 
					new MarkingTextField(index);
			// Each row is 90 pixels tall and starts at y = 155, below the annotation area.
			markingTextField.setBounds(45, 155 + (i * 90), 135, 23);
			p.add(markingTextField);
			markingTextField.setColumns(10);
			markingTextField.setText(marker.getMarkingAddressPattern(index));

			// Add focus listener to the textField to select text on focus
			markingTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					markingTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
				}
			});

			// This is set rather than add, which is why the lists were pre-filled: row 0 writes
			// position 1 before position 0 exists.
			markingTextFields.set(index, markingTextField);

			markingTextField.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					// Swallowing typed spaces keeps them out of the address pattern.
					if (e.getKeyChar() == KeyEvent.VK_SPACE) {
						e.consume();
					}
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// indexOf relies on MarkingTextField.equals, which compares stored indexes, so
					// it returns the position set above; the pattern is pushed to the Marker on
					// every key release.
					int index = markingTextFields.indexOf(e.getSource());
					marker.setMarkingAddressPattern(index, 
							((JTextField)e.getSource()).getText());

				}
			});

			// A combobox to allow the user to choose the button colour
			JComboBox<String> colourBox = new JComboBox<String>();
			colourBox.setBounds(185, 155 + (i * 90), 115, 23);
			// Items appear in the key order of the Marker's colour map; the stored colour name is
			// then selected only if it is one of those items.
			for (String colour : availableColours.keySet()) {
				colourBox.addItem(colour);
			}
			colourBox.setSelectedItem(marker.getLabelColourName(index));
			colourBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					JComboBox<String> combo = (JComboBox<String>) e .getSource();
					// The combo box is found by the identity of this exact box, which gives its
					// marking.
					marker.setLabelColourName(colourCombo.indexOf(combo),
							(String) combo.getSelectedItem());
				}
			});

			colourCombo.set(index, colourBox);

			p.add(colourBox);

			// Checkbox to determine whether to use a range of markings or not
			final boolean rangeMode = false;
			JCheckBox rangeCheckBox = new JCheckBox("Mark Range");
			rangeCheckBox.setBounds(50, 180 + (i * 90), 180, 15);
			rangeCheckBox.setSelected(rangeMode);
			rangeCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int index = rangeCheckBoxes.indexOf(e.getSource());
					// Only the Marker's range flag changes here; the button states are rewritten
					// by updateInEventDispatchThread.
					marker.setRangeMode(index, rangeCheckBoxes.get(index).isSelected());

				}
			});
			rangeCheckBoxes.set(index, rangeCheckBox);
			p.add(rangeCheckBox);

			// The button that allows to add a marking
			JButton btnMark = new JButton("Mark");
			btnMark.setEnabled(!rangeMode);
			btnMark.setBounds(45, 203 + (i * 90), 100, 23);
			btnMark.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					int index = markingInstanceButtons.indexOf(e.getSource());
					
					marker.addMarkingWithAnnotation(index, annotationArea.getText());
					annotationArea.setText("");

				}
			});

			markingInstanceButtons.set(index, btnMark);
			p.add(btnMark);

			// The button that allows to add a marking for the begin position of a range
			JButton btnBegin = new JButton("Begin");
			btnBegin.setEnabled(rangeMode);
			btnBegin.setBounds(145, 203 + (i * 90), 80, 23);
			btnBegin.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Begin and End call the same Marker method as Mark, passing only the marking
					// index and the annotation.
					int index = markingBeginButtons.indexOf(e.getSource());
					marker.addMarkingWithAnnotation(index, annotationArea.getText());
					annotationArea.setText("");
				}
			});

			markingBeginButtons.set(index, btnBegin);
			p.add(btnBegin);

			// The button that allows to add a marking for the end position of
			// a range
			JButton btnEnd = new JButton("End");
			btnEnd.setEnabled(rangeMode);
			btnEnd.setBounds(225, 203 + (i * 90), 80, 23);
			btnEnd.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					int index = markingEndButtons.indexOf(e.getSource());
					marker.addMarkingWithAnnotation(index, annotationArea.getText());
					annotationArea.setText("");
				}
			});

			markingEndButtons.set(index, btnEnd);
			p.add(btnEnd);

			// A separator sits at the bottom of every row except the last.
			if (i < (numMarkings - 1)) {
				// Draw separator as long as this is not the last button panel
				JSeparator separator = new JSeparator();
				separator.setBounds(5, 230 + (i * 90), 300, 10);
				p.add(separator);
			}

			// Add label for shortcut
			JLabel shortcutLabel = new JLabel(shortcut);
			shortcutLabel.setHorizontalAlignment(SwingConstants.CENTER);
			Font f = shortcutLabel.getFont();
			shortcutLabel.setFont(f.deriveFont(30.0f));
			shortcutLabel.setBounds(0, 155 + (i * 90), 40, 80);
			p.add(shortcutLabel);
		}
	}

	/**
	 * Text field that keeps its marking index, so equality, and with it indexOf, works by that
	 * index rather than by object identity.
	 */
	private class MarkingTextField extends JTextField {

		private static final long serialVersionUID = 1L;

		private int index;

		public MarkingTextField(int index) {
			this.index = index;
		}

		@Override
		public boolean equals(Object obj) {

			if (obj instanceof MarkingTextField) {
				MarkingTextField markingTextField = (MarkingTextField) obj;
				return markingTextField.index == index;
			} else {
				return false;
			}
		}
	}

	/**
	 * Runs the refresh directly on the Swing event thread, or queues it there with invokeLater
	 * when called from another thread, because Swing components must be changed on that thread.
	 */
	@Override
	public void update() {
		if (SwingUtilities.isEventDispatchThread()) {
			updateInEventDispatchThread();
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateInEventDispatchThread();
				}
				
			});
		}
	}

	private void updateInEventDispatchThread() {
		int numMarkings = marker.getNumberOfMarkings();
		for (int i = 0; i < numMarkings; i++) {
			// Same row-to-marking mapping as the constructor: for n = 10, i = 9 yields 0 and any
			// other i yields i + 1.
			int index = (i == (numMarkings - 1)) ? 0 : i + 1;
			markingTextFields.get(index).setText(
					this.marker.getMarkingAddressPattern(index));
			// In range mode, Mark stays off and isBeginEnabled switches the row between two
			// stages: a begin stage (field, checkbox and Begin on, End off) and an end stage (only
			// End on). Outside range mode, Mark is on and Begin and End are off.
			if (marker.isRangeMode(i)) {
				boolean beginEnabled = marker.isBeginEnabled(i);
				markingInstanceButtons.get(i).setEnabled(false);
				markingTextFields.get(i).setEnabled(beginEnabled);
				rangeCheckBoxes.get(i).setEnabled(beginEnabled);
				markingBeginButtons.get(i).setEnabled(beginEnabled);
				markingEndButtons.get(i).setEnabled(!beginEnabled);
			} else {
				markingInstanceButtons.get(i).setEnabled(true);
				markingBeginButtons.get(i).setEnabled(false);
				markingEndButtons.get(i).setEnabled(false);
			}
		}
	}
}
