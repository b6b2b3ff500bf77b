/*
 * Lets the user create OSC forwarding destinations and view a pane for each one. The user enters
 * four IPv4 octets, a port, an optional hostname and a protocol. Add passes the resulting
 * NetAddress to OscForwarder and, if it is accepted, adds it to the address combo with a
 * Connecting placeholder card. Each newForwardingAddress callback from the forwarder runs on the
 * event dispatch thread, makes sure the combo holds the address, and puts a ForwardingMessagesPane
 * under the same card key. Choosing an address in the combo switches the CardLayout to that
 * address's card.
 */
package ix.graphs.gui.osc;

import ix.graphs.io.osc.NetAddress;
import ix.graphs.io.osc.OscForwarder;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OutgoingOscPane extends JPanel implements OscForwarder.OscForwarderListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Card panel for each recipient; the placeholder is replaced when the forwarder reports the
	 * address.
	 */
	private final HashMap<NetAddress,JPanel> forwardingPanes = new HashMap<>();
	
	private final JTextField ipField1;
	private final JTextField ipField2;
	private final JTextField ipField3;
	private final JTextField forwardPortField;
	private final JTextField ipField4;
	private final JComboBox<NetAddress> addrBox;
	/**
	 * Suggested port for the next entry; it starts at 5000 and advances only after an add that
	 * used it.
	 */
	private int port = 5000;
	private JTextField hostnameTextField;
	private JPanel selectedForwardedMessagesPane;
	private OscForwarder forwarder;
	private final ButtonGroup buttonGroup = new ButtonGroup();

	public OutgoingOscPane(OscForwarder forwarder) {
		setLayout(null);
		this.forwarder = forwarder;
		forwarder.addListener(this);
		
		
		// TCP starts selected; addForwardingAddress gets true for TCP and false for UDP.
		JRadioButton rdbtnTcp = new JRadioButton("TCP");
		buttonGroup.add(rdbtnTcp);
		rdbtnTcp.setBounds(11, 130, 74, 23);
		rdbtnTcp.setSelected(true);
		add(rdbtnTcp);
		
		JRadioButton rdbtnUdp = new JRadioButton("UDP");
		buttonGroup.add(rdbtnUdp);
		rdbtnUdp.setBounds(97, 130, 74, 23);
		add(rdbtnUdp);
		
		ipField1 = new JTextField();
		ipField1.setBounds(11, 98, 43, 20);
		add(ipField1);
		ipField1.setColumns(10);
		ipField1.setText("127");
		// Each field selects all its text on focus, so typing replaces the value instead of
		// appending to it.
		ipField1.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				ipField1.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {}
		});
		
		ipField2 = new JTextField();
		ipField2.setBounds(64, 98, 43, 20);
		ipField2.setColumns(10);
		ipField2.setText("0");
		ipField2.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				ipField2.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {}
		});
		add(ipField2);
		
		ipField3 = new JTextField();
		ipField3.setBounds(117, 98, 43, 20);
		ipField3.setColumns(10);
		ipField3.setText("0");
		ipField3.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				ipField3.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {}
		});
		add(ipField3);
		
		forwardPortField = new JTextField();
		forwardPortField.setBounds(227, 98, 58, 20);
		forwardPortField.setColumns(10);
		forwardPortField.setText(Integer.toString(port));
		forwardPortField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				forwardPortField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {}
		});
		add(forwardPortField);
		
		JLabel firstDot = new JLabel(".");
		firstDot.setBounds(51, 100, 14, 17);
		firstDot.setHorizontalAlignment(SwingConstants.CENTER);
		add(firstDot);
		
		JLabel secondDot = new JLabel(".");
		secondDot.setBounds(104, 100, 14, 17);
		secondDot.setHorizontalAlignment(SwingConstants.CENTER);
		add(secondDot);
		
		ipField4 = new JTextField();
		ipField4.setBounds(170, 98, 43, 20);
		ipField4.setColumns(10);
		ipField4.setText("1");
		ipField4.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				ipField4.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {}
		});
		add(ipField4);
		
		JLabel thirdDot = new JLabel(".");
		thirdDot.setBounds(157, 101, 14, 17);
		thirdDot.setHorizontalAlignment(SwingConstants.CENTER);
		add(thirdDot);
		
		JLabel lblIpAddress = new JLabel("IP Address:");
		lblIpAddress.setBounds(15, 82, 74, 14);
		add(lblIpAddress);
		
		JLabel lblPort = new JLabel("Port:");
		lblPort.setBounds(230, 83, 46, 14);
		add(lblPort);
		
		addrBox = new JComboBox<NetAddress>();
		addrBox.setBounds(10, 187, 270, 23);
		// JComboBox fires DESELECTED for the old item before SELECTED for the new one, so the card
		// shown last belongs to the selected address.
		addrBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				if(evt.getItem() instanceof NetAddress)
					((CardLayout)selectedForwardedMessagesPane.getLayout()).show(selectedForwardedMessagesPane, getPaneKey((NetAddress) evt.getItem()));
			}
		}); 
		add(addrBox);
		
		JButton addFwdButton = new JButton("Add");
		addFwdButton.setBounds(205, 130, 80, 22);
		addFwdButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int ip1, ip2, ip3, ip4;
				
				try {
					ip1 = Integer.valueOf(ipField1.getText());
					ip2 = Integer.valueOf(ipField2.getText());
					ip3 = Integer.valueOf(ipField3.getText());
					ip4 = Integer.valueOf(ipField4.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(OutgoingOscPane.this, "Invalid IP Address!");
					return;
				}
				
				int port;
				try {
					port = Integer.valueOf(forwardPortField.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(OutgoingOscPane.this, "Invalid Port!");
					return;
				}

				// Each octet only has to parse as an integer, and the four are joined as written:
				// 127, 0, 0, 1 becomes 127.0.0.1.
				String ip = String.format("%d.%d.%d.%d", ip1,ip2,ip3,ip4);
				String hostname = hostnameTextField.getText();
				
				NetAddress recipient;
				// Only an empty hostname field picks the two-argument constructor; any other text,
				// even whitespace, is passed as the hostname.
				if (hostname.equals(""))
					recipient = new NetAddress(ip, port);
				else
					recipient = new NetAddress(hostname, ip, port);
				
				// Only an accepted address gets a combo entry and a card; a rejected one changes
				// nothing except the field resets below.
				if (forwarder.addForwardingAddress(recipient, rdbtnTcp.isSelected())) {
					addrBox.addItem(recipient);
					// Selecting it fires the item listener before the card exists; CardLayout
					// ignores unknown names, so the card is shown explicitly once it is added
					// below.
					addrBox.setSelectedItem(recipient);
					JPanel newPane = new JPanel();
					JLabel label = new JLabel("Connecting...");
					label.setBounds(51, 100, 14, 17);
					label.setHorizontalAlignment(SwingConstants.CENTER);
					newPane.add(label);
					// The placeholder is registered under the same key that newForwardingAddress
					// later reuses for the real pane.
					forwardingPanes.put(recipient, newPane);
					selectedForwardedMessagesPane.add(newPane, getPaneKey(recipient));
					((CardLayout)selectedForwardedMessagesPane.getLayout()).show(selectedForwardedMessagesPane, getPaneKey(recipient));
				}
				// These resets run whether or not the forwarder accepted the address; the first
				// octet is highlighted so it can be typed over.
				ipField1.setText("127");
				ipField1.setSelectionStart(0);
				ipField1.setSelectionEnd(3);
				ipField2.setText("0");
				ipField3.setText("0");
				ipField4.setText("1");
				// Worked: adding on the suggested 5000 makes the next suggestion 5001, while
				// adding on 6000 leaves the suggestion at 5000 and resets the field to 5000.
				if (port == OutgoingOscPane.this.port)
					OutgoingOscPane.this.port++;
				forwardPortField.setText(Integer.toString(OutgoingOscPane.this.port));
			}
		});
		add(addFwdButton);
		
		JLabel lblSelectedAddress = new JLabel("Selected Address");
		lblSelectedAddress.setBounds(5, 162, 115, 16);
		add(lblSelectedAddress);

		JLabel lblMessageForwardingAddresses = new JLabel("New Forwarding Address");
		lblMessageForwardingAddresses.setBounds(5, 10, 156, 16);
		add(lblMessageForwardingAddresses);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(166, 19, 124, 1);
		add(separator);
		
		// CardLayout stack with one card per forwarding address, keyed by getPaneKey.
		selectedForwardedMessagesPane = new JPanel();
		selectedForwardedMessagesPane.setBounds(0,218, 280, 235);
		selectedForwardedMessagesPane.setLayout(new CardLayout(0, 0));
		
		add(selectedForwardedMessagesPane);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setBounds(120, 171, 170, 11);
		add(separator_1);
		
		hostnameTextField = new JTextField();
		hostnameTextField.setBounds(11, 51, 274, 23);
		add(hostnameTextField);
		hostnameTextField.setColumns(10);
		
		JLabel lblHostname = new JLabel("Hostname (Optional):");
		lblHostname.setBounds(13, 35, 154, 16);
		add(lblHostname);
		
		JLabel portColon = new JLabel(":");
		portColon.setHorizontalAlignment(SwingConstants.CENTER);
		portColon.setBounds(212, 100, 14, 17);
		add(portColon);
	}
	
	/**
	 * Keys join getAddress() and getPort() with a colon, so two NetAddress values that match on
	 * both share one card.
	 */
	private String getPaneKey(NetAddress addr) {
		return String.format("%s:%d", addr.getAddress(), addr.getPort());
	}

	/**
	 * invokeAndWait blocks the caller until the Swing work is done and throws an Error if called
	 * on the event dispatch thread, so the forwarder must call this from another thread.
	 */
	@Override
	public void newForwardingAddress(final NetAddress recipient) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// The equality scan prevents a second combo entry when the Add button has
					// already inserted this address.
					boolean addItem = true;
					int numItems = addrBox.getItemCount();
					for (int i = 0; i < numItems; i++) {
						if (addrBox.getItemAt(i).equals(recipient))
							addItem = false;
					}
					if (addItem)
						addrBox.addItem(recipient);
					// CardLayout binds a name that is already present to the newest component, so
					// this pane replaces the Connecting placeholder under the same key, as put
					// does in forwardingPanes.
					ForwardingMessagesPane newPane = new ForwardingMessagesPane(recipient, forwarder.getForwardedMessages(recipient));
					forwardingPanes.put(recipient, newPane);
					selectedForwardedMessagesPane.add(newPane, getPaneKey(recipient));
					((CardLayout)selectedForwardedMessagesPane.getLayout()).show(selectedForwardedMessagesPane, getPaneKey(recipient));
					// Keeps the combo in step with the card just shown; the item listener then
					// shows the same key again.
					addrBox.setSelectedItem(recipient);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// An interruption, or a failure inside the Swing task, is only printed, and the caller
			// goes on.
			e.printStackTrace();
		}
	}
}
