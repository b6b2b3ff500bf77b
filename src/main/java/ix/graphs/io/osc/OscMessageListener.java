/*
 * Callback for a received OSC message, given together with the local port it arrived on.
 */
package ix.graphs.io.osc;

import com.norrorel.ix.oscP5.OscMessage;

public interface OscMessageListener {
	public void oscEvent(OscMessage msg, int port);
}
