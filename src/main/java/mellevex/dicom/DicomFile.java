package mellevex.dicom;

/**
 * A DICOM file as read by its DicomParser.
 */
public class DicomFile {

    DicomParser m_parser;

    /**
     * Only wraps the parser. Parsing happens at its first getDataset().
     */
    DicomFile(DicomParser parser) {
        m_parser = parser;
    }

    public static DicomFile createDicomFile(DicomParser parser) {
        return new DicomFile(parser);
    }

    public DicomParser getDicomParser() {
        return m_parser;
    }
}
