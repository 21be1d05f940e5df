package mellevex.types.number;

import mellevex.types.IMType;

/** Number of attachments of a study; attachments are encapsulated PDF objects. */
public class IMTypeATNM extends IMType
{
  /** Encapsulated PDF Storage. */
  public static final String PDF_SOPCLASS = "1.2.840.10008.5.1.4.1.1.104.1";

  public IMTypeATNM() {
  }

  /** SQL condition on the object table that selects PDF attachments. */
  public static String isPDFAttachmentClause() {
    // Gives SOPCLUID='<PDF_SOPCLASS>'; the column name is fixed here, not looked up in the field
    // table.
    return "SOPCLUID='" + PDF_SOPCLASS + "'";
  }
}
