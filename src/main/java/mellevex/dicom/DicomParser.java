package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

/**
 * Reads a DICOM file through DCMTK's dcmdump and turns its output into the text dump that
 * DicomItem.read() expects (one "(gggg,eeee) VR value" line per element, items opened and
 * closed by (fffe,e000), a sequence closed by its own tag).
 */
public class DicomParser {

    static final DicomTag ITEM = new DicomTag(0xFFFE, 0xE000);
    /**
     * Item ends are written like item starts, as (fffe,e000) lines, in convert().
     */
    static final DicomTag ITEM_END = new DicomTag(0xFFFE, 0xE00D);
    /**
     * Closes the innermost open sequence, or the pixel sequence marked by an empty entry.
     */
    static final DicomTag SEQ_END = new DicomTag(0xFFFE, 0xE0DD);

    String m_path;
    DicomItem m_dataset;

    public DicomParser(String path) {
        m_path = path;
    }

    /** Runs dcmdump on the file and reads the data set; IOException for a missing or non-DICOM file. */
    public void parse() throws IOException, InterruptedException {
        if (m_path == null) throw new IOException("No DICOM file given");
        // The options must stay in step with what convert() and decode() parse.
        ProcessBuilder pb = new ProcessBuilder(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump",
                "-q", "+L", "-Un", "+U8", "+Qn", m_path);
        Process p = pb.start();
        // Closing stdin leaves dcmdump no input to wait for.
        p.getOutputStream().close();
        // stderr is drained on another thread so that a full error pipe cannot stall dcmdump while
        // stdout is being read.
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
            try { return p.getErrorStream().readAllBytes(); } catch (IOException e) { return new byte[0]; }
        });
        // ISO-8859-1 maps each byte to one char. The UTF-8 bytes survive until decode() rebuilds
        // them.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        int rc = p.waitFor();
        String errText = new String(err.join(), StandardCharsets.ISO_8859_1).trim();
        // On a non-zero exit m_dataset stays null.
        if (rc != 0) throw new IOException("dcmdump failed (" + rc + ") on " + m_path + ": " + errText);
        DicomItem item = new DicomItem(true);
        item.read(new BufferedReader(new StringReader(convert(out))));
        m_dataset = item;
    }

    /** The data set, parsed on first use; an empty data set when the file cannot be read. */
    public DicomItem getDataset() {
        if (m_dataset == null) {
            try {
                parse();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                Helper.DEBUG("DicomParser", Helper.throwable2String(e));
            }
            // A failed parse caches an empty data set, so the file is not tried again.
            if (m_dataset == null) m_dataset = new DicomItem(true);
        }
        return m_dataset;
    }

    /** Converts dcmdump output (-q +L -Un +U8 +Qn) into the DicomItem text dump. */
    static String convert(String dump) throws IOException {
        StringBuilder sb = new StringBuilder(dump.length());
        Deque<String> seqs = new ArrayDeque<String>();
        BufferedReader in = new BufferedReader(new StringReader(dump));
        String s;
        while ((s = in.readLine()) != null) {
            DicomTag tag = new DicomTag();
            int pos = tag.read(s);
            // pos+14 covers "(gggg,eeee) VR". Lines without a tag or shorter than that are
            // dropped.
            if (pos == -1 || s.length() < pos + 14) continue;
            String indent = s.substring(0, pos);
            // The 11 characters "(gggg,eeee)". The VR follows at pos+12.
            String tagText = s.substring(pos, pos + 11);
            if (tag.equals(ITEM) && s.startsWith("pi", pos + 12)) continue;   // a fragment of encapsulated pixel data
            if (tag.equals(ITEM) || tag.equals(ITEM_END)) {
                sb.append(indent).append("(fffe,e000) na\n");
            } else if (tag.equals(SEQ_END)) {
                // With no open sequence, or for the pixel sequence's empty entry, nothing is
                // written.
                String seq = seqs.isEmpty() ? "" : seqs.pop();
                if (!seq.isEmpty()) sb.append(indent).append(seq).append(" SQ\n");
            } else if ("SQ".equals(s.substring(pos + 12, pos + 14))) {
                seqs.push(tagText);
                sb.append(indent).append(tagText).append(" SQ\n");
            } else {
                // The value starts after the VR and one blank.
                String v = s.length() > pos + 15 ? s.substring(pos + 15) : "";
                int hash = v.lastIndexOf('#');
                // Cuts dcmdump's trailing "# length, VM, name" comment at the last '#'.
                if (hash >= 0) v = v.substring(0, hash);
                v = v.stripTrailing();
                if (v.startsWith("(PixelSequence")) seqs.push("");   // its fragments end with (fffe,e0dd)
                if (v.startsWith("[") && v.endsWith("]")) v = decode(v.substring(1, v.length() - 1));
                else if (v.equals("(no value available)")) v = "";
                // Backslashes are escaped first so the escapes added after them are not doubled.
                v = v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
                sb.append(indent).append(s, pos, pos + 14).append(' ')
                  .append(v.isEmpty() ? "Empty Value" : v).append('\n');
            }
        }
        return sb.toString();
    }

    /** Decodes the +Qn entities: &#N; are UTF-8 bytes, plus &lt; &gt; &amp; &quot; &apos;. */
    static String decode(String v) {
        if (v.indexOf('&') < 0) return v;
        ByteArrayOutputStream b = new ByteArrayOutputStream(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // An '&' with no later ';' stays a literal character.
            int semi = c == '&' ? v.indexOf(';', i) : -1;
            if (semi > 0) {
                String e = v.substring(i + 1, semi);
                int code = -1;
                if (e.startsWith("#")) {
                    try { code = Integer.parseInt(e.substring(1)); } catch (NumberFormatException ex) { }
                }
                else if (e.equals("lt")) code = '<';
                else if (e.equals("gt")) code = '>';
                else if (e.equals("amp")) code = '&';
                else if (e.equals("quot")) code = '"';
                else if (e.equals("apos")) code = '\'';
                // Only byte-sized codes are written raw. Larger or unknown entities leave the '&'
                // as text and go on with the next char.
                if (code >= 0 && code < 256) {
                    b.write(code);
                    i = semi;
                    continue;
                }
            }
            // Plain chars are re-encoded to UTF-8 so they join the entity bytes. For example,
            // "&#195;&#169;" gives bytes C3 A9, which read as "é".
            byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            b.write(raw, 0, raw.length);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
