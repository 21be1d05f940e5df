/*
 * Sends HTTP requests to a running server and returns the status code, the body text and the
 * connection for test assertions. get and post pass the fixed admin:admin credentials to call.
 * call opens the connection, adds a Basic Authorization header unless the user is null, and writes
 * the body if there is one. It then sends the request and reads the whole response before
 * returning, whatever the status.
 */
package mellevex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** HTTP calls of the integration tests to the running Jetty (BASIC login admin/admin unless user is null). */
public class ITSupport {
	/**
	 * The path is appended to this base as is, so it must begin with "/"; the it.base system
	 * property overrides the local default.
	 */
	public static final String BASE = System.getProperty("it.base", "http://127.0.0.1:8089");

	public static class Response {
		public int code;
		public String body;
		public HttpURLConnection conn;

		/**
		 * Reads from the connection kept in the response, which call has already sent and read.
		 */
		public String header(String name) {
			return conn.getHeaderField(name);
		}
	}

	public static Response get(String path) throws Exception {
		return call("GET", path, null, null, "admin:admin");
	}

	public static Response post(String path, String form) throws Exception {
		// The form must already be URL-encoded, since it is only turned into ISO-8859-1 bytes; a
		// null form throws here.
		return call("POST", path, form.getBytes(StandardCharsets.ISO_8859_1), "application/x-www-form-urlencoded", "admin:admin");
	}

	public static Response call(String method, String path, byte[] body, String contentType, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so a 3xx answer reaches the test as its code and its
		// Location header.
		c.setInstanceFollowRedirects(false);
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.ISO_8859_1)));
		}
		// Only a non-null body turns on output and a Content-Type; the stream is closed before
		// getResponseCode sends the request.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.conn = c;
		r.code = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the error stream
		// is read instead; that stream can be null, which leaves the body empty.
		InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(buf);
			in.close();
		}
		// The body is decoded as UTF-8 whatever charset the response declares.
		r.body = buf.toString(StandardCharsets.UTF_8);
		return r;
	}
}
