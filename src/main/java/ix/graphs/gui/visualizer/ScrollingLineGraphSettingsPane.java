/*
 * Settings tab for a ScrollingLineGraph, binding its amplitude range, axis visibility, grid
 * divisions, data-line spreading, statistics, data-point amplitude and label to Swing widgets. The
 * constructor seeds each widget from the visualizer's getters and then attaches listeners that
 * push edits back through its setters. Text fields take effect only when their Apply button is
 * pressed, while check boxes and the name field act at once. refresh() runs the reverse path,
 * rewriting every widget from the visualizer on the event dispatch thread; ScrollingLineGraphPane
 * calls it on SETTINGS_CHANGE.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.visualizer.visualizers.ScrollingLineGraph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

public class ScrollingLineGraphSettingsPane extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Widgets that refresh rewrites later are kept as fields; labels, separators and buttons stay
	 * local to the constructor.
	 */
	private final JTextField maxAmpText;
	private final JTextField minAmpText;
	private JTextField numHorDivsField;
	private JTextField numVerDivsField;
	private JTextField spreadTextField;
	/**
	 * The single visualizer this pane reads from and writes to; every listener and refresh goes
	 * through it.
	 */
	private final ScrollingLineGraph vis;
	private final JCheckBox showHorCheckBox;
	private final JCheckBox showVerCheckBox;
	private final JCheckBox showHorGridCheckBox;
	private final JCheckBox showVerGridCheckBox;
	private final JCheckBox chckbxSpreadDataLines;
	private final JCheckBox chckbxShowDataLine;
	private final JCheckBox showDataPointCheckBox;
	private JTextField visualizerNameTextField;

	/**
	 * The Pane for the Settings tab of the ScrollingLineGraph
	 * visualizer
	 */
	public ScrollingLineGraphSettingsPane(ScrollingLineGraph vis) {
		// Null layout: every widget is placed by setBounds in pixels, and setSize gives the panel
		// its 300x600 extent.
		setLayout(null);

		this.vis = vis;

		setSize(300, 600);

		maxAmpText = new JTextField();
		maxAmpText.setBounds(93, 90, 82, 23);
		add(maxAmpText);
		maxAmpText.setColumns(10);

		minAmpText = new JTextField();
		minAmpText.setBounds(93, 139, 82, 23);
		add(minAmpText);
		minAmpText.setColumns(10);

		// Float.toString shows the current range, e.g. a max of 5 becomes "5.0", which parses back
		// unchanged on Apply.
		maxAmpText.setText(Float.toString(vis.getAmpMax()));
		minAmpText.setText(Float.toString(vis.getAmpMin()));

		JLabel lblMaxAmplitude = new JLabel("Max Amplitude:");
		lblMaxAmplitude.setBounds(93, 73, 114, 14);
		add(lblMaxAmplitude);

		JLabel lblMinAmplitude = new JLabel("Min Amplitude:");
		lblMinAmplitude.setBounds(93, 123, 128, 14);
		add(lblMinAmplitude);

		JButton setAmpButton = new JButton("Apply");
		setAmpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				float minVal = 0.0f, maxVal = 0.0f;
				// Both fields must parse before anything changes: with min "-1.5" and max "abc"
				// the second parse throws, the dialog appears and setAmplitudeRange is not called,
				// so the range is never half-applied.
				try {
					minVal = Float.parseFloat(minAmpText.getText());
					maxVal = Float.parseFloat(maxAmpText.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(
							ScrollingLineGraphSettingsPane.this,
							"Invalid amplitude values!");
					return;
				}
				vis.setAmplitudeRange(minVal, maxVal);
			}
		});
		setAmpButton.setBounds(187, 143, 70, 23);
		add(setAmpButton);

		JButton btnIncreaseAmplitude = new BasicArrowButton(
				BasicArrowButton.NORTH);
		btnIncreaseAmplitude.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The arrow buttons step the amplitude inside the visualizer without reading the
				// text fields, which show the new range only after refresh runs.
				vis.increaseAmp();
			}
		});
		btnIncreaseAmplitude.setBounds(39, 83, 42, 23);
		add(btnIncreaseAmplitude);

		JButton btnDecreaseAmplitude = new BasicArrowButton(
				BasicArrowButton.SOUTH);
		btnDecreaseAmplitude.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				vis.decreaseAmp();
			}
		});
		btnDecreaseAmplitude.setBounds(39, 121, 42, 23);
		add(btnDecreaseAmplitude);

		JLabel lblAmplitude = new JLabel("Amplitude");
		lblAmplitude.setBounds(6, 55, 96, 16);
		add(lblAmplitude);

		JSeparator separator = new JSeparator();
		separator.setBounds(84, 58, 187, 14);
		add(separator);

		showHorCheckBox = new JCheckBox("Show Horizontal");
		showHorCheckBox.setBounds(14, 187, 193, 23);
		// Axis boxes are seeded here but get their listeners at the end of the constructor, so
		// this initial setSelected does not call back into vis.
		showHorCheckBox.setSelected(vis.isShowingHorizontalAxis());
		add(showHorCheckBox);

		JLabel lblAxes = new JLabel("Axes");
		lblAxes.setBounds(6, 165, 61, 16);
		add(lblAxes);

		JSeparator separator_1 = new JSeparator();
		separator_1.setBounds(51, 168, 220, 14);
		add(separator_1);

		showVerCheckBox = new JCheckBox("Show Vertical");
		showVerCheckBox.setBounds(14, 210, 187, 23);
		showVerCheckBox.setSelected(vis.isShowingVerticalAxis());
		add(showVerCheckBox);

		numHorDivsField = new JTextField();
		numHorDivsField.setBounds(162, 291, 47, 23);
		numHorDivsField.setText(Integer.toString(vis
				.getNumberOfHorizontalDivisions()));
		// The count field is enabled only while horizontal divisions are drawn; the grid check box
		// listener below changes vis but not this field, whose enabled state is updated by
		// refresh.
		numHorDivsField.setEnabled(vis.isDrawingHorizontalDivs());
		add(numHorDivsField);
		numHorDivsField.setColumns(10);

		numVerDivsField = new JTextField();
		numVerDivsField.setBounds(162, 318, 47, 23);
		numVerDivsField.setText(Integer.toString(vis
				.getNumberOfVerticalDivisions()));
		numVerDivsField.setEnabled(vis.isDrawingVerticalDivs());
		add(numVerDivsField);
		numVerDivsField.setColumns(10);

		showHorGridCheckBox = new JCheckBox("Show Horizontal");
		showHorGridCheckBox.setBounds(18, 291, 142, 23);
		// Seeded before the listener is added so the initial state does not trigger hide or show
		// on vis; from then on SELECTED and DESELECTED map to show and hide.
		showHorGridCheckBox.setSelected(vis.isDrawingHorizontalDivs());
		showHorGridCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					vis.hideHorizontalDivs();
				} else if (e.getStateChange() == ItemEvent.SELECTED) {
					vis.showHorizontalDivs();
				}
			}
		});
		add(showHorGridCheckBox);

		showVerGridCheckBox = new JCheckBox("Show Vertical");
		showVerGridCheckBox.setBounds(18, 315, 142, 23);
		showVerGridCheckBox.setSelected(vis.isDrawingVerticalDivs());
		showVerGridCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					vis.hideVerticalDivs();
				} else if (e.getStateChange() == ItemEvent.SELECTED) {
					vis.showVerticalDivs();
				}
			}
		});
		add(showVerGridCheckBox);

		JLabel lblNumberOfDivisions = new JLabel("Number of Divisions:");
		lblNumberOfDivisions.setBounds(117, 271, 160, 16);
		add(lblNumberOfDivisions);

		JButton applyNumDivsButton = new JButton("Apply");
		applyNumDivsButton.setBounds(221, 319, 70, 23);
		applyNumDivsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				int horDivs = 0;
				int verDivs = 0;
				// Both counts parse before either is set, so "4" and "x" leaves both unchanged.
				// Integer.parseInt rejects "4.0" but accepts "0" or "-3", which are passed on to
				// vis as given.
				try {
					horDivs = Integer.parseInt(numHorDivsField.getText());
					verDivs = Integer.parseInt(numVerDivsField.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(
							ScrollingLineGraphSettingsPane.this,
							"Invalid entry.  Please enter digits");
					return;
				}

				vis.setNumberOfHorizontalDivisions(horDivs);
				vis.setNumberOfVerticalDivisions(verDivs);
			}
		});
		add(applyNumDivsButton);

		chckbxSpreadDataLines = new JCheckBox("Spread Evenly");
		chckbxSpreadDataLines.setBounds(14, 394, 146, 23);
		// Only the check box is wired here; the spread factor field's enabled state follows
		// isDataLinesSpreadOut and is updated by refresh.
		chckbxSpreadDataLines.setSelected(vis.isDataLinesSpreadOut());
		chckbxSpreadDataLines.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					vis.setDataLinesSpreadOut(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					vis.setDataLinesSpreadOut(false);
				}
			}
		});
		add(chckbxSpreadDataLines);

		chckbxShowDataLine = new JCheckBox("Show Statistics");
		chckbxShowDataLine.setBounds(14, 417, 161, 23);
		chckbxShowDataLine.setSelected(vis.isShowingDataLineStatistics());
		// Uses an ActionListener, which fires on user clicks but not on the setSelected calls in
		// refresh, so refreshing this box does not call back into vis.
		chckbxShowDataLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckbxShowDataLine.isSelected()) {
					vis.showDataLineStatistics();
				} else {
					vis.hideDataLineStatistics();
				}
			}
		});
		add(chckbxShowDataLine);

		spreadTextField = new JTextField();
		spreadTextField.setText(Float.toString(vis.getSpreadFactor()));
		spreadTextField.setEnabled(vis.isDataLinesSpreadOut());
		spreadTextField.setBounds(165, 391, 47, 23);
		add(spreadTextField);
		spreadTextField.setColumns(10);

		JLabel lblSpreadFactor = new JLabel("Spread Factor:");
		lblSpreadFactor.setBounds(117, 375, 152, 16);
		add(lblSpreadFactor);

		JButton applySpreadFactorButton = new JButton("Apply");
		applySpreadFactorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {

				String text = spreadTextField.getText();
				// A parse failure shows the dialog and leaves the factor unchanged; e.g. "0.75" is
				// applied as 0.75f.
				try {
					float factor = Float.parseFloat(text);
					vis.setSpreadFactor(factor);
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(
							ScrollingLineGraphSettingsPane.this,
							"Invalid entry.  Please enter a number");
				}
			}
		});
		applySpreadFactorButton.setBounds(224, 392, 70, 23);
		add(applySpreadFactorButton);

		JLabel lblGridLines = new JLabel("Grid Lines");
		lblGridLines.setBounds(6, 248, 96, 16);
		add(lblGridLines);

		JSeparator separator_2 = new JSeparator();
		separator_2.setBounds(93, 250, 180, 14);
		add(separator_2);

		JLabel lblDataCurves = new JLabel("Data Curves");
		lblDataCurves.setBounds(6, 355, 96, 16);
		add(lblDataCurves);

		JSeparator separator_3 = new JSeparator();
		separator_3.setBounds(101, 359, 170, 14);
		add(separator_3);

		showDataPointCheckBox = new JCheckBox("Show Data Point Amplitude");
		showDataPointCheckBox.setSelected(vis.isShowingDataPointAmplitude());
		showDataPointCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				vis.setShowingDataPointAmplitude(showDataPointCheckBox
						.isSelected());
			}
		});
		showDataPointCheckBox.setBounds(14, 441, 257, 23);
		add(showDataPointCheckBox);

		visualizerNameTextField = new JTextField();
		visualizerNameTextField.setText(vis.getLabel());
		visualizerNameTextField.setBounds(16, 25, 262, 23);
		visualizerNameTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			// Pushes the whole text on every key release, including keys like arrows that edit
			// nothing, so the label tracks typing without an Apply step; edits that fire no key
			// event are not sent.
			@Override
			public void keyReleased(KeyEvent e) {
				vis.setLabel(visualizerNameTextField.getText());
			}

		});
		add(visualizerNameTextField);
		visualizerNameTextField.setColumns(10);

		JLabel lblVisualizerName = new JLabel("Visualizer Name");
		lblVisualizerName.setBounds(3, 2, 128, 16);
		add(lblVisualizerName);

		JSeparator separator_4 = new JSeparator();
		separator_4.setBounds(119, 5, 152, 14);
		add(separator_4);

		// Attached after seeding so the constructor's setSelected does not reach vis; SELECTED
		// shows the axis, DESELECTED hides it.
		showHorCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					vis.showHorizontalAxis();
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					vis.hideHorizontalAxis();
				}
			}
		});
		showVerCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					vis.showVerticalAxis();
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					vis.hideVerticalAxis();
				}
			}
		});
	}

	/**
	 * Refresh the GUI widgets to match the current state of the vis
	 */
	public void refresh() {
		// Swing widgets are touched only on the event dispatch thread: on it the update runs now,
		// otherwise it is queued with invokeLater and reads vis when it runs, not when refresh was
		// called.
		if (SwingUtilities.isEventDispatchThread()) {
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

	/**
	 * Copies every setting from vis into its widget. For boxes with ItemListeners, setSelected
	 * fires itemStateChanged when the state actually changes, so those boxes may call the matching
	 * show, hide or setDataLinesSpreadOut method on vis with the value it already holds.
	 */
	private void refreshInEventDispatchThread() {
		maxAmpText.setText(Float.toString(vis.getAmpMax()));
		minAmpText.setText(Float.toString(vis.getAmpMin()));

		showHorCheckBox.setSelected(vis.isShowingHorizontalAxis());

		numHorDivsField.setText(Integer.toString(vis
				.getNumberOfHorizontalDivisions()));
		numHorDivsField.setEnabled(vis.isDrawingHorizontalDivs());
		showHorGridCheckBox.setSelected(vis.isDrawingHorizontalDivs());

		showVerCheckBox.setSelected(vis.isShowingVerticalAxis());

		numVerDivsField.setText(Integer.toString(vis
				.getNumberOfVerticalDivisions()));
		numVerDivsField.setEnabled(vis.isDrawingVerticalDivs());
		showVerGridCheckBox.setSelected(vis.isDrawingVerticalDivs());

		chckbxSpreadDataLines.setSelected(vis.isDataLinesSpreadOut());
		spreadTextField.setEnabled(vis.isDataLinesSpreadOut());
		spreadTextField.setText(Float.toString(vis.getSpreadFactor()));
		chckbxShowDataLine.setSelected(vis.isShowingDataLineStatistics());

		showHorCheckBox.setSelected(vis.isShowingHorizontalAxis());

		showVerCheckBox.setSelected(vis.isShowingVerticalAxis());

		showDataPointCheckBox.setSelected(vis.isShowingDataPointAmplitude());

		// setText fires no key events, so rewriting the name here does not loop back through
		// setLabel.
		visualizerNameTextField.setText(vis.getLabel());
	}
}
