package ix.graphs.io.osc;

/**
 * An IP address and port with an optional hostname. Only the address and port make two objects
 * equal.
 */
public class NetAddress {
	private final String hostname, address;
	private final int port;

	public NetAddress(String ip, int port) { this(ip, ip, port); }

	public NetAddress(String hostname, String ip, int port) {
		this.hostname = hostname;
		this.address = ip;
		this.port = port;
	}

	/**
	 * The IP address when no hostname was given.
	 */
	public String getHostname() { return hostname; }

	public String getAddress() { return address; }

	public int getPort() { return port; }

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NetAddress && ((NetAddress) obj).address.equals(address)
			&& ((NetAddress) obj).port == port;
	}

	@Override
	public int hashCode() { return address.hashCode() * 31 + port; }

	@Override
	public String toString() {
		return hostname.equals(address) ? String.format("%s:%d", address, port)
			: String.format("%s (%s:%d)", hostname, address, port);
	}
}
