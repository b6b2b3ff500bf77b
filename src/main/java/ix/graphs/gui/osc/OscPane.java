/*
 * Puts the incoming and outgoing OSC panes in two tabs sized to the app's control-pane width and
 * 480 pixels high, handing them the shared stats, portal and forwarder.
 */
package ix.graphs.gui.osc;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.io.osc.IncomingOscMessageStats;
import ix.graphs.io.osc.OscForwarder;
import ix.graphs.io.osc.OscPortal;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class OscPane extends JPanel {
	private static final long serialVersionUID = 1L;

	public OscPane(IncomingOscMessageStats msgStats, OscPortal portal, OscForwarder forwarder) {
		// Null layout, so the tab pane shows only because of its explicit bounds.
		setLayout(null);
		
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBounds(0, 0, SignalVisualizerApp.controlPaneWidth, 480);

		tabPane.addTab("Incoming", new IncomingOscPane(msgStats, portal));
		tabPane.addTab("Outgoing", new OutgoingOscPane(forwarder));
		
		add(tabPane);
	}
}
