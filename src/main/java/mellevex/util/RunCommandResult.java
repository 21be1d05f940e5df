package mellevex.util;

/** Standard output, error output and exit code of a finished command. */
public class RunCommandResult {
    private final String m_output;
    private final String m_error;
    private final int m_exitCode;

    public RunCommandResult(String output, String error, int exitCode) {
        m_output = output;
        m_error = error;
        m_exitCode = exitCode;
    }

    public String getOutput() { return m_output; }
    public String getError() { return m_error; }
    public int getExitCode() { return m_exitCode; }
}
