/*
 * Swing panel that drives an OscRecorder. Record and Stop call record() and cancelRecording(), and
 * the location button and filename field write the output directory and name straight back into
 * the recorder. The panel registers itself as the recorder's listener, so results arrive later
 * through receiveOscRecorderEvent. That method starts or stops a one-second ticker for the
 * elapsed-time label and calls refresh() to rebuild every control's enabled state and text from
 * the recorder's current values.
 */
package ix.graphs.gui.osc;

import ix.graphs.io.osc.OscRecorder;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class RecordingPane extends JPanel implements OscRecorder.OscRecorderEventListener {
	private static final long serialVersionUID = 1L;
	private final JTextField filenameTextField;
	private final JButton stopButton;
	private final JLabel locationLabel;
	private final JLabel elapsedTimeDisplay;
	private final JButton changeLocationButton;
	private final JButton recordButton;
	
	private final OscRecorder recorder;
	/**
	 * Non-null only while the elapsed-time ticker runs; startRecord creates it, and stopRecord
	 * shuts it down and sets it back to null.
	 */
	private ScheduledExecutorService executor;
	
	/**
	 * Create the panel.
	 */
	public RecordingPane(final OscRecorder recorder, final JFrame parent) {
		// Absolute layout: every child is placed with setBounds, so moving or resizing a control
		// means editing its bounds by hand.
		setLayout(null);
		
		this.recorder = recorder;
		// Registering here is what makes START_RECORD, STOP_RECORD and RECORDING_PATH_CHANGED
		// events reach receiveOscRecorderEvent.
		recorder.registerListener(this);
		
		changeLocationButton = new JButton("Change...");
		changeLocationButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Picks the chooser by OS name: JFileChooser in directory mode on Windows, the AWT
				// FileDialog elsewhere. In both branches a cancelled dialog leaves the recorder
				// and the label untouched.
				if(System.getProperty("os.name").contains("Windows")) {
					// if our OS is windows, use JFileChooser
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setCurrentDirectory(new File(recorder.getAbsoluteRecordingDirectory()));
					fc.setVisible(true);
					int returnVal = fc.showOpenDialog(RecordingPane.this);
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						String dir = fc.getSelectedFile().getAbsolutePath();
						recorder.setAbsoluteRecordingDirectory(dir);
						locationLabel.setText(dir);
					}
				} else {
					// if not windows, use Java FileDialog set to select directories
					FileDialog fd = new FileDialog(parent);
					// Set just before the dialog is shown and reset to false after it closes, so
					// on macOS only this dialog selects folders and later FileDialogs pick files
					// again.
					System.setProperty("apple.awt.fileDialogForDirectories", "true");
					fd.setDirectory(recorder.getAbsoluteRecordingDirectory());
					// Lets only directories through, testing the parent path joined to the entry
					// name with the platform separator, e.g. /home/u + / + logs.
					fd.setFilenameFilter(new FilenameFilter() {
						@Override
						public boolean accept(File file, String name) {
							return new File(file.getAbsolutePath() + File.separatorChar + name).isDirectory();
						}
					});
					fd.setVisible(true);
					String dir = fd.getFile();
					if(dir != null) {
						// getFile() holds only the chosen entry's name, so the parent from
						// getDirectory() is prepended to form the full path stored in the
						// recorder.
						dir = fd.getDirectory() + dir;
						recorder.setAbsoluteRecordingDirectory(dir);
						locationLabel.setText(dir);
					}
					System.setProperty("apple.awt.fileDialogForDirectories", "false");
				}
			}
		});
		changeLocationButton.setBounds(187, 133, 103, 23);
		add(changeLocationButton);
		
		recordButton = new JButton("Record");
		recordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					// record() only asks the recorder to start; the buttons and the timer change
					// later, when START_RECORD comes back. On IOException a message dialog is
					// shown and no event arrives, so the controls stay as they were.
					recorder.record();
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(RecordingPane.this, "Could not start recording.");
				}
			}
		});
		recordButton.setBounds(10, 12, 135, 23);
		add(recordButton);
		
		JLabel lblLocation = new JLabel("Location:");
		lblLocation.setBounds(10, 81, 79, 16);
		add(lblLocation);
		
		JLabel lblFilename = new JLabel("Filename:");
		lblFilename.setBounds(10, 172, 91, 16);
		add(lblFilename);
		
		filenameTextField = new JTextField(recorder.getRecordingFilename());
		filenameTextField.setBounds(10, 189, 280, 23);
		filenameTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {}

			@Override
			public void keyReleased(KeyEvent e) {
				// Pushes the text to the recorder on every key release, so the recorder's filename
				// tracks the field without Enter or focus loss.
				recorder.setRecordingFilename(filenameTextField.getText());
			}
		});
		filenameTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {}

			@Override
			public void focusGained(FocusEvent e) {
				String filename = filenameTextField.getText();
				// Selects the name up to the first .txt so typing replaces only the base name: for
				// session.txt idx is 7 and "session" is selected. With no .txt, idx becomes the
				// length and the whole text is selected.
				int idx = filename.indexOf(".txt");
				filenameTextField.setSelectionStart(0);
				if(idx < 0) idx = filename.length();
				filenameTextField.setSelectionEnd(idx);
			}
		});
		add(filenameTextField);
		filenameTextField.setColumns(10);
		
		JLabel lblElapsedTime = new JLabel("Elapsed Time:");
		lblElapsedTime.setHorizontalAlignment(SwingConstants.LEFT);
		lblElapsedTime.setBounds(10, 46, 91, 16);
		add(lblElapsedTime);
		
		stopButton = new JButton("Stop");
		// Stop starts disabled because nothing is recording yet; refresh() sets its state from
		// then on.
		stopButton.setEnabled(false);
		stopButton.setBounds(155, 12, 135, 23);
		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The timer keeps running until the recorder sends STOP_RECORD back.
				recorder.cancelRecording();
			}
		});
		add(stopButton);
		
		elapsedTimeDisplay = new JLabel("0:00");
		elapsedTimeDisplay.setHorizontalAlignment(SwingConstants.LEFT);
		elapsedTimeDisplay.setBounds(111, 46, 68, 16);
		add(elapsedTimeDisplay);
		
		locationLabel = new JLabel(recorder.getAbsoluteRecordingDirectory());
		locationLabel.setBounds(10, 108, 280, 23);
		locationLabel.setBorder(BorderFactory.createEtchedBorder());
		add(locationLabel);
	}

	@Override
	public void receiveOscRecorderEvent(OscRecorder.OscRecorderEvent e) {
		
		// START_RECORD has no break and falls through into RECORDING_PATH_CHANGED, so starting the
		// timer is followed by refresh(); a path change only refreshes.
		switch(e) {
		case START_RECORD:
			startRecord();
		case RECORDING_PATH_CHANGED:
			refresh();
			break;
		case STOP_RECORD:
			stopRecord();
			refresh();
			break;
		default:
			break;
		}
	}
	
	private void startRecord() {
		// Shuts down any ticker still running so that two executors never update the label at
		// once.
		if(executor != null)
			stopRecord();
		
		executor = Executors.newSingleThreadScheduledExecutor();
		// Runs at once and then every second. time counts ticks from 0, so time 75 gives min 1 and
		// sec 15, shown as 1:15, and time 9 shows as 0:09.
		executor.scheduleAtFixedRate(new Runnable() {
			int time = 0;
			@Override
			public void run() {
				int min = time/60;
				int sec = time%60;
				try {
					// invokeAndWait updates the label on the Swing event thread and blocks the
					// ticker until that is done. Errors are printed and the count still advances.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							elapsedTimeDisplay.setText(String.format("%d:%02d", min, sec));
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				time++;
			}
		}, 0, 1, TimeUnit.SECONDS);
	}
	
	private void stopRecord() {
		if(executor != null) {
			// shutdown() stops further ticks but leaves the label at its last value; it shows 0:00
			// again only when the next recording's first tick runs.
			executor.shutdown();
			executor = null;
		}
	}
	
	/**
	 * Rebuilds the controls from the recorder. While recording only Stop is enabled and Record
	 * reads Recording..., otherwise the reverse. The location label and filename field are
	 * overwritten with the recorder's values.
	 */
	private void refresh() {
		boolean recording = recorder.isRecording();
		recordButton.setEnabled(!recording);
		stopButton.setEnabled(recording);
		changeLocationButton.setEnabled(!recording);
		filenameTextField.setEnabled(!recording);
		recordButton.setText(recording ? "Recording..." : "Record");
		locationLabel.setText(recorder.getAbsoluteRecordingDirectory());
		filenameTextField.setText(recorder.getRecordingFilename());
	}
}
