/*
 * Finds the scheme, host and port used to reach a device from its row in the table named by the
 * TARGETTBL setting. The constructor does all the lookup and parsing once, and the getters only
 * return the fixed result.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Scheme, host and port of a device: HOST and PROTOCOL ('S' = https) of its TARGETTBL row, the port
 * from HTTPS_PORT/HTTP_PORT (default 443/80) unless HOST carries one.
 */
public class HttpSettings {

    String m_scheme;
    String m_host;
    int m_port;

    public HttpSettings(String devId) throws IMException, SQLException {
        String host = null, protocol = null;
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
            st.setString(1, devId);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    host = rs.getString("HOST");
                    protocol = rs.getString("PROTOCOL");
                }
            }
        }
        // A missing row leaves host null, so an unknown id and a blank HOST fail the same way.
        if (host == null || host.trim().isEmpty())
            throw new IMException("Unknown device " + devId);
        boolean https = "S".equals(protocol);
        m_scheme = https ? "https" : "http";
        m_host = host.trim();
        m_port = -1;
        int colon = m_host.lastIndexOf(':');
        // A port is split off only when HOST has exactly one colon, and not at the start. For
        // example "dev1:8443" gives host dev1 and port 8443, while "fe80::1" stays whole. In
        // "dev1:x" the host keeps its colon.
        if (colon > 0 && m_host.indexOf(':') == colon) {
            try {
                m_port = Integer.parseInt(m_host.substring(colon + 1));
                m_host = m_host.substring(0, colon);
            } catch (NumberFormatException e) {
                m_port = -1;
            }
        }
        // An explicit ":0" also lands here. A missing or non-numeric HTTPS_PORT/HTTP_PORT setting
        // becomes 0, which then falls back to 443 or 80.
        if (m_port <= 0) {
            try {
                m_port = Integer.parseInt(IMEnvBase.getEnv(https ? "HTTPS_PORT" : "HTTP_PORT").trim());
            } catch (Throwable e) {
                m_port = 0;
            }
            if (m_port <= 0) m_port = https ? 443 : 80;
        }
    }

    public String getScheme() { return m_scheme; }

    public String getHost() { return m_host; }

    public int getPort() { return m_port; }
}
