package mellevex.dcprocessing;

import mellevex.exception.IMException;

import java.util.Properties;

/**
 * Brings scheduler orders into the PACS study table.
 */
public class OrderImport {

    /** action 1 = new, 2 = update, 3 = delete; the order's keys are colids. */
    public static boolean importOrder(int action, Properties order, String user, String source) throws IMException {
        throw new UnsupportedOperationException("not yet");
    }

    /** Creates the order together with its study. */
    public static boolean createOrderForStudy(Properties order, String user, String source) throws IMException {
        throw new UnsupportedOperationException("not yet");
    }
}
