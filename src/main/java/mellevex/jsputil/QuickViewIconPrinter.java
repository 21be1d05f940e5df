/*
 * Writes the HTML for one object icon. The picture and description are chosen from the object's
 * class identifier, or else from a uid that starts with "SR". With the dump right, the icon is
 * wrapped in a link that opens a full window. Without it, a span shows the delete tool on hover,
 * or the image stands alone. The writer and both rights are fixed by the constructor for every
 * call, and print returns the description it used.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.Writer;

public class QuickViewIconPrinter {
	
	String m_redirectHost;
	Writer m_out;
	boolean m_hasDumpRight;
	boolean m_hasDeleteRight;
	
	public QuickViewIconPrinter( Writer wrOut, String redirectHost, boolean hasDump, boolean hasDelete ) {
		m_out = wrOut;
		m_redirectHost = redirectHost;
		m_hasDumpRight = hasDump;
		m_hasDeleteRight = hasDelete;
	}
		
	public String print( String uid, String cls, String repNum, boolean noBreak ) throws IOException {
		// Dots become underscores so the uid can serve as an element id, e.g. "1.2.3" becomes
		// "1_2_3".
		String html_div_id = uid.replace( '.', '_');
		String iconName = "unknownDoc.gif";
		String descr = "unrecognized file";
		
		// A nonzero value appends a trailing "<BR>" after the icon.
		int breakAfter = noBreak ? 0 : 1;
		boolean canDelete = m_hasDeleteRight;
		
		// Class matches are checked before the uid prefix, so a matching class wins even for a uid
		// starting with "SR". Report and dictation objects never get the delete tool.
		if( cls.equals( IMEnvBase.getEnv( "PBREPORT_SOPCLASS" )) ){
			descr = "study info file";
			iconName = "pbrDoc.gif";
			canDelete = false;
		}
		else if( cls.equals( IMEnvBase.getEnv( "PBDICTATION_SOPCLASS" )) ){
			descr = "dictation file";
			iconName = "dict.gif";
			canDelete = false;
		}
		else if( cls.equals( "1.2.840.10008.5.1.4.1.1.66" )) {
			descr = "RAW data";
			iconName = "rawDoc.gif";
		}
		else if( cls.equals("1.2.840.10008.5.1.4.1.1.104.1") ){
			descr = "PDF document";
			iconName = "pdfDoc.gif";
		}
		else if( cls.equals("1.2.840.10008.5.1.4.1.1.11.1")) {
			descr = "Presentation state object";
			iconName = "psgDoc.gif";
		}
		else if( cls.equals("1.2.840.10008.5.1.4.1.1.88.50")) {
			descr = "Mammography CAD SR object";
			iconName = "srCAD.gif";
		}

		else if( uid.startsWith( "SR" )){
			descr = "structured report file";
			// "SRt" uids also get no line break and no delete tool.
			if( uid.startsWith("SRt") ){
				iconName = "srtDoc.gif";
				breakAfter = 0;
				canDelete = false;
			}
			else {
				iconName = "srExt.gif";
			}
			// For example, repNum "3" yields "structured report file #3".
			if( repNum != null ){
				descr += " #" + repNum;
			}
		}
		
		// With the dump right, the link itself carries the delete hover.
		if( m_hasDumpRight ){
			m_out.write( "<A href=\"JavaScript:FullWindow_( '" + jsAttr( m_redirectHost ) + "', '"  + jsAttr( uid ) + "', '0', '" + jsAttr( html_div_id ) + "', '0', '0' );\" " );
			m_out.write( "onMouseOver=\"window.status='" + jsAttr( descr ) + "';");
			if( canDelete ){
				m_out.write( " showToolDiv( 'icon', event, this, '" + jsAttr( uid ) + "', '0', '0', '0', '" + jsAttr( html_div_id ) + "' );");
			}
			m_out.write( "return true;\" ");
			if( canDelete ){
				m_out.write( "onMouseOut=\"hideToolDiv( 'icon' );\"" );
			}
			m_out.write( ">");
		}
		else if( canDelete ){
			m_out.write( "<SPAN style=\"cursor: pointer;\" ");
			m_out.write( "onMouseOver=\"showToolDiv( 'icon', event, this, '" + jsAttr( uid ) + "', '0', '0', '0', '" + jsAttr( html_div_id ) + "' );\" ");
			m_out.write( "onMouseOut=\"hideToolDiv( 'icon' );\">");
		}
		
		m_out.write( "<IMG src=\"art/" + iconName + "\" width=24 height=32 alt=\"" + htmlAttr( descr ) + "\" border=0>" );
		
		if( m_hasDumpRight ){
			m_out.write( "</A>" );
		}
		else if( canDelete ){
			m_out.write( "</SPAN>" );
		}
		
		m_out.write( "\n" );
		
		if( breakAfter != 0 )
			m_out.write( "<BR>\n" );
		
		return descr;
	}
	
	private static String jsAttr( String s ) {
		String v = String.valueOf( s );
		StringBuilder sb = new StringBuilder( v.length() );
		for( int i = 0; i < v.length(); i++ ){
			char c = v.charAt( i );
			if( Character.isLetterOrDigit( c ) || " .,_-:/#".indexOf( c ) >= 0 )
				sb.append( c );
			else
				sb.append( String.format( "\\u%04x", (int) c ));
		}
		return sb.toString();
	}
	
	private static String htmlAttr( String s ) {
		// "&" is replaced first so the entities added afterwards are not escaped twice.
		return String.valueOf( s ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}
	
}
