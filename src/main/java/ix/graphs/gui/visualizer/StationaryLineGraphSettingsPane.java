/*
 * Builds an absolute-positioned Swing form that edits one StationaryLineGraph's amplitude range,
 * label, magnifier, grid divisions, highlight values and screen-capture OSC commands. Each
 * control's anonymous listener writes straight to the graph as the user acts, except the numeric
 * text fields, which are parsed and applied only when an Apply button is pressed. The constructor
 * reads the graph once to seed every control. Later, refresh rereads the graph into the controls
 * on the event dispatch thread; the parent StationaryLineGraphPane calls it on SETTINGS_CHANGE
 * events.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Pane for controlling StationaryLineGraph settings
 * */
public class StationaryLineGraphSettingsPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JTextField maxAmpText;
	private final JTextField minAmpText;
	/**
	 * The graph every listener writes to and refresh reads; it is the same object as the
	 * constructor's graph parameter, so listeners using either name act on one instance.
	 */
	private final StationaryLineGraph vis;
	/**
	 * Not final, but assigned only once, in the constructor; the key listener and refresh both
	 * reach it through this field.
	 */
	private JTextField visualizerNameTextField;
	private final JSlider magnifierPositionSlider;
	private final JSlider magnifierStrengthSlider;
	private final JTextField numHorDivsField;
	private final JTextField numVerDivsField;
	private final JCheckBox showHorGridCheckBox;
	private final JCheckBox showVerGridCheckBox;
	private JTextField captureOscField;
	private JTextField clearOscField;
	
	/**
	 * Create a new settings pane
	 * @param graph graph to control
	 * */
	public StationaryLineGraphSettingsPane(StationaryLineGraph graph){
		// With a null layout nothing is sized automatically, so every component added below needs
		// its own setBounds call or it stays zero-sized and invisible.
		setLayout(null);
		vis = graph;
		
		setSize(304, 700);
		
		maxAmpText = new JTextField();
		maxAmpText.setBounds(121, 114, 82, 20);
		add(maxAmpText);
		maxAmpText.setColumns(10);
		
		minAmpText = new JTextField();
		minAmpText.setBounds(121, 167, 82, 20);
		add(minAmpText);
		minAmpText.setColumns(10);
		
		// Seeds the fields with the graph's current range, e.g. an upper limit of 1 shows as
		// "1.0"; these fields change afterwards only through refresh, not when the arrow buttons
		// alter the range.
		maxAmpText.setText(Float.toString(graph.getAmpMax()));
		minAmpText.setText(Float.toString(graph.getAmpMin()));
		
		JLabel lblMaxAmplitude = new JLabel("Max Amplitude:");
		lblMaxAmplitude.setBounds(94, 92, 114, 14);
		add(lblMaxAmplitude);
		
		JLabel lblMinAmplitude = new JLabel("Min Amplitude:");
		lblMinAmplitude.setBounds(94, 146, 128, 14);
		add(lblMinAmplitude);
		
		JButton setAmpButton = new JButton("Apply");
		setAmpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Zero defaults only satisfy definite assignment; the return in the catch means
				// they never reach setAmplitudeRange.
				float minVal = 0; //min amplitude value
				float maxVal = 0; //max amplitude value
				
				try {
					//get values from text fields
					minVal = Float.parseFloat(minAmpText.getText());
					// Both fields must parse before anything is applied: with min "0.5" and max
					// "abc" the dialog shows and the range stays unchanged, because the return
					// comes before the setter.
					maxVal = Float.parseFloat(maxAmpText.getText());
				} catch (NumberFormatException ex) {
					//alert the user and stop processing
					JOptionPane.showMessageDialog(StationaryLineGraphSettingsPane.this, "Invalid amplitude values!");
					return;
				}
				
				//set values in the visualizer
				graph.setAmplitudeRange(minVal, maxVal);
			}
		});
		setAmpButton.setBounds(215, 167, 70, 23);
		add(setAmpButton);
		
		// Arrow buttons step the amplitude inside the graph; the step size is not chosen here, and
		// the text fields above show the new range only after a refresh.
		JButton btnIncreaseAmplitude = new BasicArrowButton(SwingConstants.NORTH);
		btnIncreaseAmplitude.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//call visualizer method
				graph.increaseAmp();
			}
		});
		btnIncreaseAmplitude.setBounds(28, 92, 54, 23);
		add(btnIncreaseAmplitude);
		
		JButton btnDecreaseAmplitude = new BasicArrowButton(SwingConstants.SOUTH);
		btnDecreaseAmplitude.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//call visualizer method
				graph.decreaseAmp();
			}
		});
		btnDecreaseAmplitude.setBounds(28, 126, 54, 23);
		add(btnDecreaseAmplitude);
		
		JLabel lblAmplitude = new JLabel("Amplitude");
		lblAmplitude.setBounds(6, 59, 96, 16);
		add(lblAmplitude);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(94, 392, 196, 14);
		add(separator);
		
		JLabel lblVisualizerName = new JLabel("Visualizer Name");
		lblVisualizerName.setBounds(6, 6, 121, 16);
		add(lblVisualizerName);
		
		visualizerNameTextField = new JTextField();
		visualizerNameTextField.setText(vis.getLabel());
		visualizerNameTextField.setBounds(16, 25, 262, 23);
		// Pushes the whole field text to the graph on every key release, so the label follows each
		// keystroke; refresh's setText fires no key events, so refreshing never writes back
		// through this listener.
		visualizerNameTextField.addKeyListener(new KeyListener(){
			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				vis.setLabel(visualizerNameTextField.getText());
			}			
		});
		add(visualizerNameTextField);
		visualizerNameTextField.setColumns(10);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setBounds(121, 6, 159, 14);
		add(separator_1);
		
		//magnifier position slider
		magnifierPositionSlider = new JSlider(0, 1000, graph.getMagnificationPosition());
		magnifierPositionSlider.setMajorTickSpacing(1000);
		magnifierPositionSlider.setBounds(13, 255, 165, 52);
		//add a change listener to update visualizer setting
		magnifierPositionSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				vis.setMagnificationPosition(magnifierPositionSlider.getValue());
			}
		});
		add(magnifierPositionSlider);
		
		//magnifier strength slider
		magnifierStrengthSlider = new JSlider(0, 100, graph.getMagnificationStrength());
		magnifierStrengthSlider.setOrientation(SwingConstants.VERTICAL);
		magnifierStrengthSlider.setBounds(207, 261, 78, 96);
		//add a change listener to update visualizer setting
		magnifierStrengthSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				vis.setMagnificationStrength(magnifierStrengthSlider.getValue());
			}
		});
		add(magnifierStrengthSlider);
		
		JLabel lblMagnifier = new JLabel("Magnifier");
		lblMagnifier.setBounds(6, 205, 76, 16);
		add(lblMagnifier);
		
		JSeparator separator_2 = new JSeparator();
		separator_2.setBounds(84, 207, 196, 14);
		add(separator_2);
		
		JLabel lblPosition = new JLabel("Position:");
		lblPosition.setBounds(21, 238, 61, 16);
		add(lblPosition);
		
		JLabel lblStrength = new JLabel("Strength:");
		lblStrength.setBounds(194, 242, 61, 16);
		add(lblStrength);
		
		JSeparator separator2 = new JSeparator();
		separator2.setBounds(84, 58, 187, 14);
		add(separator2);
		
		numHorDivsField = new JTextField();
		numHorDivsField.setBounds(157, 418, 47, 23);
		numHorDivsField.setText(Integer.toString(vis.getNumberOfHorizontalDivisions()));
		// The count field is editable only while that grid is shown; the check box listener below
		// does not toggle this, so the field's enabled state is updated only by refresh.
		numHorDivsField.setEnabled(vis.isShowingHorizontalDivs());
		add(numHorDivsField);
		numHorDivsField.setColumns(10);
		
		numVerDivsField = new JTextField();
		numVerDivsField.setBounds(157, 445, 47, 23);
		numVerDivsField.setText(Integer.toString(vis.getNumberOfVerticalDivisions()));
		numVerDivsField.setEnabled(vis.isShowingVerticalDivs());
		add(numVerDivsField);
		numVerDivsField.setColumns(10);
		
		showHorGridCheckBox = new JCheckBox("Show Horizontal");
		showHorGridCheckBox.setBounds(13, 418, 142, 23);
		// The state is set before the listener is attached, so seeding the box does not call back
		// into the graph.
		showHorGridCheckBox.setSelected(vis.isShowingHorizontalDivs());
		showHorGridCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Both states are tested explicitly, so item events of any other kind change
				// nothing.
				if(e.getStateChange() == ItemEvent.DESELECTED){
					//Uncheck. Hide horizontal grid
					vis.setShowHorizontalDivs(false);
				}else if(e.getStateChange() == ItemEvent.SELECTED){
					//Check. Show horizontal grid
					vis.setShowHorizontalDivs(true);
				}
			}			
		});
		add(showHorGridCheckBox);
		
		showVerGridCheckBox = new JCheckBox("Show Vertical");
		showVerGridCheckBox.setBounds(13, 442, 142, 23);
		showVerGridCheckBox.setSelected(vis.isShowingVerticalDivs());
		showVerGridCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.DESELECTED){
					//Uncheck. Hide vertical grid
					vis.setShowVerticalDivs(false);
				}else if(e.getStateChange() == ItemEvent.SELECTED){
					//Check. Show vertical grid
					vis.setShowVerticalDivs(true);
				}
			}			
		});
		add(showVerGridCheckBox);
		
		JLabel numDivsLabel = new JLabel("Divisions");
		numDivsLabel.setBounds(6, 390, 96, 16);
		add(numDivsLabel);
		
		JButton applyNumDivsButton = new JButton("Apply");
		applyNumDivsButton.setBounds(215, 447, 70, 23);
		applyNumDivsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int horDivs = 0; //number of horizontal divisions
				int verDivs = 0; //number of vertical divisions
				
				try {
					//get values from text fields
					horDivs = Integer.parseInt(numHorDivsField.getText());
					verDivs = Integer.parseInt(numVerDivsField.getText());
				} catch (NumberFormatException ex) {
					//alert the user and stop processing
					JOptionPane.showMessageDialog(StationaryLineGraphSettingsPane.this, "Invalid entry.  Please enter digits");
					return;
				}
				
				//set values in the visualizer
				vis.setNumberOfHorizontalDivisions(horDivs);
				// Both counts are applied even while a field is disabled, so a disabled field's
				// stale text is still sent.
				vis.setNumberOfVerticalDivisions(verDivs);
			}
		});
		add(applyNumDivsButton);
		
		JButton highlightButton = new JButton("Edit Values to Highlight");
		highlightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//open modal dialog
				JDialog dialog = new JDialog(SignalVisualizerApp.mainFrame, "Highlight Signals");

				//create a new highlight values pane
				HighlightStationaryLineGraphValuesPane groupPane = new HighlightStationaryLineGraphValuesPane(dialog, vis);

				//set up dialog box
				dialog.getContentPane().add(groupPane);
				// Application-modal, so setVisible below blocks this listener until the dialog is
				// closed and blocks input to the other windows meanwhile.
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				// The dialog takes its size from the pane, so
				// HighlightStationaryLineGraphValuesPane must size itself in its constructor;
				// otherwise the dialog opens 15 pixels tall and zero wide.
				dialog.setBounds(50, 50, groupPane.getWidth(), groupPane.getHeight() + 15);
				dialog.setResizable(false);
				dialog.setVisible(true);
			}
		});
		
		highlightButton.setBounds(10, 502, 275, 40);
		add(highlightButton);
		
		JLabel lblScreenCaptures = new JLabel("Screen Captures");
		lblScreenCaptures.setBounds(6, 563, 121, 16);
		add(lblScreenCaptures);
		
		JSeparator separator_3 = new JSeparator();
		separator_3.setBounds(121, 565, 169, 14);
		add(separator_3);
		
		JButton captureButton = new JButton("Capture");
		captureButton.setBounds(16, 596, 86, 29);
		captureButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				vis.captureGraph();
			}
		});
		add(captureButton);
		
		// Seeded with the graph's current capture command; the Capture button itself only calls
		// captureGraph and does not read this field.
		captureOscField = new JTextField(vis.getCaptureGraphsOscCommand());
		captureOscField.setBounds(121, 595, 164, 28);
		
		//select the text when focused, to ease replacement
		captureOscField.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {}			
			public void focusGained(FocusEvent event) {
				captureOscField.selectAll();
			}
		});
		
		//update visualizer when field text changes
		captureOscField.addKeyListener(new KeyListener() {			
			public void keyTyped(KeyEvent e) {
				// Consuming the typed space stops the text component from inserting it, so spaces
				// cannot be typed into the command; the key release still fires and resends the
				// unchanged text.
				if(e.getKeyChar() == ' ') e.consume();
			}			
			// Every key release, arrows included, sends the full current text to the graph.
			public void keyReleased(KeyEvent e) {
				vis.setCaptureGraphOscCommand(captureOscField.getText());
			}			
			public void keyPressed(KeyEvent e) {}
		});
		
		add(captureOscField);
		captureOscField.setColumns(10);
		
		JButton clearButton = new JButton("Clear");
		clearButton.setBounds(16, 632, 86, 29);
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				vis.clearCapturedGraphs();
			}
		});
		add(clearButton);
		
		// Mirrors the capture field: seeded from the graph, spaces blocked, text sent on each key
		// release.
		clearOscField = new JTextField(vis.getClearCapturedGraphsOscCommand());
		clearOscField.setBounds(121, 631, 164, 28);
		
		//select the text when focused, to ease replacement
		clearOscField.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {}			
			public void focusGained(FocusEvent event) {
				clearOscField.selectAll();
			}
		});
		
		//update visualizer when field text changes
		clearOscField.addKeyListener(new KeyListener() {			
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar() == ' ') e.consume();
			}			
			public void keyReleased(KeyEvent e) {
				vis.setClearCapturedGraphsOscCommand(clearOscField.getText());
			}			
			public void keyPressed(KeyEvent e) {}
		});
		
		add(clearOscField);
		clearOscField.setColumns(10);
				
		JLabel lblOscCommand = new JLabel("OSC command:");
		lblOscCommand.setBounds(117, 576, 138, 16);
		add(lblOscCommand);
	}
	
	/** Wrapper for refreshInEventDispatchThread() */
	public void refresh(){
		// Can be called from any thread; off the event dispatch thread the work is queued with
		// invokeLater, so it reads the graph's values when it runs, not when refresh was called.
		if(SwingUtilities.isEventDispatchThread()){
			//run now
			refreshInEventDispatchThread();
		}else{
			//put on dispatch queue
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					refreshInEventDispatchThread();
				}				
			});
		}
	}
	
	/** Refresh all pane components */
	private void refreshInEventDispatchThread(){
		//amplitude
		maxAmpText.setText(Float.toString(vis.getAmpMax()));
		// Rewriting the text fields drops any unapplied edits the user had typed into them.
		minAmpText.setText(Float.toString(vis.getAmpMin()));
		
		//vis name
		visualizerNameTextField.setText(vis.getLabel());
		
		//magnifier
		magnifierStrengthSlider.setValue(vis.getMagnificationStrength());
		// Strength is set before position; each setValue that changes a slider fires its change
		// listener, which sends that value back to the graph.
		magnifierPositionSlider.setValue(vis.getMagnificationPosition());
		
		//divisions
		numHorDivsField.setText(Integer.toString(vis.getNumberOfHorizontalDivisions()));
		// Re-enables or disables each division field to match whether its grid is shown, which the
		// check box listeners do not do themselves.
		numHorDivsField.setEnabled(vis.isShowingHorizontalDivs());
		numVerDivsField.setText(Integer.toString(vis.getNumberOfVerticalDivisions()));
		numVerDivsField.setEnabled(vis.isShowingVerticalDivs());
		
		//screen captures
		clearOscField.setText(vis.getClearCapturedGraphsOscCommand());
		// setText fires no key events, so restoring the command fields here does not resend them
		// to the graph.
		captureOscField.setText(vis.getCaptureGraphsOscCommand());
	}
}
