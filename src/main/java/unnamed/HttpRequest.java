package unnamed;

/**
 * One HTTP request and, once ProxySwitch.apply has exchanged it, its answer. Flag 2: the request
 * carries a body (sent as a POST) and its own proxy choice (proxyEnabled); flag 4: the exchange is
 * over.
 */
public final class HttpRequest {

	public final String url;

	/** Sent as the POST body when set. */
	public byte[] body;

	/** With flag 2, the request goes through the proxy when this is true. */
	public boolean proxyEnabled;

	/** The HTTP status code of the answer; -1 until answered, or when the exchange failed. */
	public int statusCode = -1;

	/** The answer's body. */
	byte[] response;

	private int flags;

	public HttpRequest(String url) {
		this.url = url;
	}

	public final void setFlag(boolean on, int flag) {
		synchronized (this) {
			this.flags = on ? this.flags | flag : this.flags & ~flag;
		}
	}

	public final boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}

	/** The answer's body as a packet with no header, or null when there is none. */
	public final ByteReader getResponse() {
		return this.response == null ? null : new ByteReader(this.response);
	}
}
