package mellevex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** One HTTP POST to a page of another device. */
public class IMRemoteHttpCommand {
    private final String m_scheme, m_host, m_uri;
    private final int m_port;

    public IMRemoteHttpCommand(String scheme, String host, int port, String uri) {
        m_scheme = scheme;
        m_host = host;
        m_port = port;
        m_uri = uri;
    }

    /**
     * POSTs post (fixed Content-Length) with reqHeaders as headers; copies the response body to
     * body and its headers (names as sent) to respHeaders. True when the answer is HTTP 200;
     * false on connection failure or another status.
     */
    public boolean getToStream(OutputStream body, byte[] post, Properties reqHeaders, Properties respHeaders) throws IOException {
        // A port of -1 makes URL use the scheme's default port.
        URL url = new URL(m_scheme, m_host, m_port, m_uri);
        HttpURLConnection c;
        int status;
        try {
            c = (HttpURLConnection) url.openConnection();
            // The connection must open within 10 s. Each read may then wait up to 300000 ms, which
            // is 5 minutes.
            c.setConnectTimeout(10000);
            c.setReadTimeout(300000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // These headers are set after Content-Type, so an entry of that name replaces it.
            for (String k : reqHeaders.stringPropertyNames()) c.setRequestProperty(k, reqHeaders.getProperty(k));
            // Exactly post.length bytes must be written. The body is streamed rather than
            // buffered, so it cannot be resent on redirect or auth.
            c.setFixedLengthStreamingMode(post.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(post);
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            mellevex.util.Syslog.debugLog("IMRemoteHttpCommand", url + ": " + e);
            return false;
        }
        // The null key holds the status line and is skipped. Only the first value of a repeated
        // header is kept.
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) respHeaders.setProperty(e.getKey(), e.getValue().get(0));
        }
        // A status of 400 or above may have no error stream; then the body stays empty. An
        // IOException while copying is not caught here.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream i = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = i.read(buf)) > 0; ) body.write(buf, 0, n);
            }
        }
        c.disconnect();
        return status == 200;
    }
}
