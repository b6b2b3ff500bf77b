/*
 * Lets the user open and close OSC input ports on the shared OscPortal and shows statistics for
 * incoming messages. An editable combo picks a port, and one button opens or closes it depending
 * on its label. The pane registers with the portal, and each UPDATE_OPEN_PORTS event refills the
 * combo with the portal's opened ports. Choosing an item and typing in the combo both reset the
 * button's label and enabled state from portal.isPortOpen. The table model reads its rows from
 * IncomingOscMessageStats. A background timer redraws the table every second, and the Refresh
 * button first refreshes the stats and then redraws it.
 */
package ix.graphs.gui.osc;

import ix.graphs.io.osc.IncomingOscMessageStats;
import ix.graphs.io.osc.NetAddress;
import ix.graphs.io.osc.OscPortal;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class IncomingOscPane extends JPanel implements OscPortal.OscPortalListener {
	private static final long serialVersionUID = 1L;
	private final JButton openPortButton;
	private final JComboBox<String> portCombo;
	private final OscPortal portal;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JRadioButton rdbtnUdp;
	
	public IncomingOscPane(final IncomingOscMessageStats msgStats, OscPortal portal) {
		// Null layout, so every child is placed by the setBounds pixel rectangles below.
		setLayout(null);
		this.portal = portal;
		this.portal.addListener(this);

		JRadioButton rdbtnTcp = new JRadioButton("TCP");
		buttonGroup.add(rdbtnTcp);
		rdbtnTcp.setBounds(186, 32, 82, 23);
		// A shared ButtonGroup keeps at most one radio button selected, and TCP starts selected,
		// so openPort's flag is false unless UDP is chosen.
		rdbtnTcp.setSelected(true);
		add(rdbtnTcp);
		
		rdbtnUdp = new JRadioButton("UDP");
		buttonGroup.add(rdbtnUdp);
		rdbtnUdp.setBounds(186, 64, 82, 23);
		add(rdbtnUdp);
		
		JLabel lblOpenedPorts = new JLabel("Opened Ports");
		lblOpenedPorts.setBounds(5, 10, 90, 16);
		add(lblOpenedPorts);
		
		openPortButton = new JButton("Open Port");
		openPortButton.setBounds(20, 66, 120, 23);
		// Stays disabled until the combo holds text that parses as an integer; the combo's
		// listeners below enable it.
		openPortButton.setEnabled(false);
		
		openPortButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// portCombo is assigned further down in the constructor, but this listener reads
				// the field only when clicked, after construction has finished.
				String stringPort = (String)portCombo.getSelectedItem();
				int port;
				try {
					// Integer.valueOf also throws NumberFormatException for a null item, so a
					// combo with nothing selected ends here too.
					port = Integer.valueOf(stringPort);
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(IncomingOscPane.this, "Invalid port.");
					return;
				}

				// The button's label doubles as its mode: the combo listeners set it to Close Port
				// when the chosen port is already open.
				if (openPortButton.getText().equals("Open Port")) {
					if (portal.openPort(port, rdbtnUdp.isSelected())) {
						// Clearing the editor fires the combo's action listener, which cannot
						// parse the empty text and so disables the button until a new port is
						// entered.
						portCombo.setSelectedItem("");
					} else {
						JOptionPane.showMessageDialog(IncomingOscPane.this, "Could not bind port.");
					}
				} else {
					portal.closePort(port);
					int idx = portCombo.getSelectedIndex();
					int count = portCombo.getItemCount();
					// The guard matters because count-1 is the divisor, and with one item the
					// modulo would divide by zero. Worked: with three items and index 1 selected,
					// (1+1) % 2 = 0; with nothing selected, idx is -1 and also gives 0.
					if (count > 1) {
						idx = (idx+1) % (count-1);
						portCombo.setSelectedIndex(idx);
					}
					// Every item is an open port, and one stays selected while any is left.
					openPortButton.setText(portCombo.getItemCount() > 0 ? "Close Port" : "Open Port");
				}
			}
		});
		add(openPortButton);
		
		portCombo = new JComboBox<String>();
		portCombo.setBounds(10, 31, 150, 23);
		portCombo.setEditable(true);
		portCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int port;
				try {
					// Runs when an item is chosen or Enter is pressed in the editor; the text must
					// parse as an integer to enable the button.
					port = Integer.valueOf((String)portCombo.getSelectedItem());
				} catch (NumberFormatException err) {
					openPortButton.setText("Open Port");
					openPortButton.setEnabled(false);
					return;
				}
				openPortButton.setEnabled(true);
				if (portal.isPortOpen(port)) {
					openPortButton.setText("Close Port");
				} else {
					openPortButton.setText("Open Port");
				}
			}
		});
		// Typed text is not the combo's selected item until it is committed, so the label is
		// re-derived from the raw editor text after each key release.
		portCombo.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {}

			@Override
			public void keyReleased(KeyEvent e) {
				int port;
				try {
					// The cast relies on the editor component being a JTextField, which the
					// default combo editor supplies.
					String portString = ((JTextField)portCombo.getEditor().getEditorComponent()).getText();
					port = Integer.valueOf(portString);
				} catch (NumberFormatException err) {
					openPortButton.setText("Open Port");
					openPortButton.setEnabled(false);
					return;
				}
				
				openPortButton.setEnabled(true);
				if (portal.isPortOpen(port)) {
					openPortButton.setText("Close Port");
				} else {
					openPortButton.setText("Open Port");
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {}
		});
		
		add(portCombo);
		
		JLabel lblIncomingMsg = new JLabel("Incoming Messages");
		lblIncomingMsg.setBounds(5, 92, 125, 16);
		add(lblIncomingMsg);
		
		final OscTableModel tableModel = new OscTableModel(msgStats);
		JTable incomingOscTable = new JTable(tableModel);
		// Preferred widths total 60+150+40+65+35 = 350 pixels, wider than the 295-pixel scroll
		// pane, so with auto-resize off the table scrolls horizontally.
		incomingOscTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		incomingOscTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		incomingOscTable.getColumnModel().getColumn(2).setPreferredWidth(40);
		incomingOscTable.getColumnModel().getColumn(3).setPreferredWidth(65);
		incomingOscTable.getColumnModel().getColumn(4).setPreferredWidth(35);
		incomingOscTable.setAutoCreateRowSorter(true);
		incomingOscTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
		incomingOscTable.setFillsViewportHeight(true);
		incomingOscTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Keeps the widths set above from being rebuilt if the model ever reports a structure
		// change; plain data-changed events do not rebuild columns.
		incomingOscTable.setAutoCreateColumnsFromModel(false);
		incomingOscTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		JScrollPane scrollPane = new JScrollPane(incomingOscTable);
		scrollPane.setBounds(0, 110, 295, 285);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane);
		
		JButton refreshButton = new JButton("Refresh");
		refreshButton.setBounds(178, 399, 117, 29);
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stats are refreshed before the model fires, so the redraw sees the new values.
				msgStats.refreshMessages();
				tableModel.refresh();
			}
		});
		add(refreshButton);
	}

	/**
	 * Called by the portal for each event; only UPDATE_OPEN_PORTS is handled, and every other
	 * event is ignored.
	 */
	@Override
	public void receiveOscPortalEvent(OscPortal.OscPortalEvent e) {
		switch (e) {
		case UPDATE_OPEN_PORTS:
			// The combo is cleared and refilled so its items mirror portal.getOpenedPorts()
			// instead of adding to stale entries.
			portCombo.removeAllItems();
			for (int port : portal.getOpenedPorts()) {
				portCombo.addItem(Integer.toString(port));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Read-only view over IncomingOscMessageStats: the row count and cells are fetched from the
	 * stats on every call, so the model keeps no copy and needs only change events to redraw.
	 */
	private static class OscTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String [] COLUMNS = {"Msg/Sec", "Address Pattern", "Args", "Sender", "Port"};
		private final IncomingOscMessageStats msgStats;
				
		public OscTableModel(IncomingOscMessageStats msgStats) {
			this.msgStats = msgStats;
			// Calls refresh at once and then every second; these calls run on the scheduler's
			// thread, so refresh takes its invokeLater branch.
			Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, 0, 1, TimeUnit.SECONDS);
		}

		/**
		 * Table events must fire on the Swing event dispatch thread, so a call made there (the
		 * Refresh button) fires directly, and any other call posts the fire to that thread.
		 */
		public void refresh() {
			if (SwingUtilities.isEventDispatchThread()) {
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
			return COLUMNS[col]; 
		}

		@Override
		public int getColumnCount() { 
			return COLUMNS.length; 
		}

		@Override
		public int getRowCount() { 
			return msgStats.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Column order matches COLUMNS: rate, address pattern, type tag, sender hostname,
			// sender port; an index outside 0-4 yields null.
			if (col == 0) {
				return msgStats.getIncomingRate(row);
			} else if (col == 1) {
				return msgStats.getAddressPattern(row);
			} else if (col == 2) {
				return msgStats.getTypeTag(row);
			} else if (col == 3) {
				// A row with no recorded sender shows empty Sender and Port cells.
				NetAddress addr = msgStats.getAddress(row);
				return addr == null ? null : addr.getHostname();	
			} else if (col == 4) {
				NetAddress addr = msgStats.getAddress(row);
				return addr == null ? null : Integer.toString(addr.getPort());				
			} 
			return null;
		}
		
		@Override
	    public boolean isCellEditable(int row, int col) {
			return false;
	    }		
		
		@Override
	    public Class<?> getColumnClass(int col) {
			// The auto-created row sorter uses these classes: column 0 is declared Integer so it
			// sorts by value, and the rest sort as text, including the port column.
			if (col == 0) {
				return Integer.class;
			} else if (col == 1) {
				return String.class;
			} else if (col == 2) {
				return String.class;
			} else if (col == 3) {
				return String.class;
			} else if (col == 4) {
				return String.class;
			}
			return null;
	    }		
	}
}
