package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Whether HTTP requests go through the proxy, and the exchange itself. The proxy is the one the
 * proxy.host and proxy.port settings (MIDlet attribute or system property) name; with no proxy
 * set, every request goes direct. A failed request toggles the choice (ConnectionThread) until one
 * gets through: then the choice is fixed.
 */
public final class ProxySwitch {

	/** The MIDlet attribute or system property naming the proxy's host, and its port. */
	public static final String HOST_SETTING = "proxy.host";
	public static final String PORT_SETTING = "proxy.port";

	/** Requests go through the proxy. */
	public static boolean enabled;

	/** A request got through: the choice no longer toggles. */
	public static boolean fixed;

	private ProxySwitch() {
	}

	public static void toggle() {
		enabled = !enabled;
	}

	public static void onSuccess() {
		fixed = true;
	}

	/**
	 * Exchanges request, through the proxy when proxy or enabled (and a proxy is set): its body,
	 * when it has one (flag 2), goes as a POST. Leaves the status code and the answer's body on
	 * request; a failed exchange leaves status -1.
	 */
	public static void apply(HttpRequest request, boolean proxy) {
		String url = request.url;
		String proxyHost = Network.setting(HOST_SETTING, null);
		String onlineHost = null;
		if ((proxy || enabled) && proxyHost != null && url.startsWith("http://")) {
			int slash = url.indexOf('/', 7);
			onlineHost = slash < 0 ? url.substring(7) : url.substring(7, slash);
			String port = Network.setting(PORT_SETTING, null);
			url = "http://" + proxyHost + (port == null ? "" : ":" + port) + (slash < 0 ? "/" : url.substring(slash));
		}
		request.statusCode = -1;
		request.response = null;
		Network.activeRequest = request;
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			if (onlineHost != null) {
				connection.setRequestProperty("X-Online-Host", onlineHost);
			}
			byte[] body = request.body;
			if (body != null && request.hasFlag(2)) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = connection.openOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			request.response = answer.toByteArray();
			request.statusCode = status;
		}
		catch (IOException e) {
		}
		catch (RuntimeException e) {
		}
		finally {
			Util.close(in);
			try {
				if (connection != null) {
					connection.close();
				}
			}
			catch (IOException e) {
			}
			if (Network.activeRequest == request) {
				Network.activeRequest = null;
			}
		}
	}
}
