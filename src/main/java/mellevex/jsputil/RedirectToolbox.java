package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helpers that pick which core (device) a session should be redirected to, built on host
 * tables cached from the target table.
 */
public class RedirectToolbox {
	
	protected final static boolean DEBUG = false;
	protected static void DEBUG( String msg ) { }
	protected static Syslog m_logger = new Syslog( "RedirectToolbox", 0, IMEnvBase.getEnv( "LOG_FACILITY" ) );

	static Properties configs = null;
	static Properties hosts   = null;
	static Properties dbHosts = null;
	static Properties locals  = null;
	
	final static HashSet<String> PARENT_SESSION_PARAM_NAMES =
		new HashSet<String>(Arrays.asList("ParentSession"));

	static {
		readConfig();
	}
	
	static public Set<String> getParentSessionParamNames(){
		return PARENT_SESSION_PARAM_NAMES;
	}
	
	/**
	 * Builds the query string for a redirect: ParentSession is always this session's id, and
	 * RefererHost is added only when the request lacks one, so the first referer survives a chain
	 * of redirects.
	 */
	public static String getRedirectParams(IMSession isn) {
		// Pass on all request params except 'ParentSession', which is replaced by this session
		String sConverted;
		boolean refererHostIsSet;
		
		if(isn.imRequest == null){
			sConverted = Helper.passParamsExcept(
				isn.request, PARENT_SESSION_PARAM_NAMES );
			refererHostIsSet = isn.request.getParameter("RefererHost") != null;
		} else {
			sConverted = Helper.passParamsExcept(
				isn.imRequest, PARENT_SESSION_PARAM_NAMES );
			refererHostIsSet = isn.imRequest.getVal("RefererHost") != null;
		}
		
		StringBuilder sBuildParam =  new StringBuilder(256);
		sBuildParam.append("ParentSession=").append(isn._sid);
		if(!refererHostIsSet)
			sBuildParam.append("&RefererHost=").append(getThisHostEnc(isn));
		if(!"".equals(sConverted))
			sBuildParam.append("&").append(sConverted);
		return sBuildParam.toString();
	}
	
	/**
	 * Rebuilds all four tables from scratch; any failure is swallowed, leaving whatever was filled
	 * so far. Synchronized so concurrent reloads do not interleave; the tables are filled aside and
	 * put in place at the end, so readers never see them empty or half-filled.
	 */
	public static synchronized void readConfig() {
		Properties configs = null, hosts = null, dbHosts = null, locals = null;
		try {
			configs = new Properties();
			hosts   = new Properties();
			dbHosts = new Properties();
			locals  = new Properties();
			
			int port;
			String httpsPort = "", httpPort = "";
			
			try { port = Integer.parseInt( IMEnv.getEnv( "HTTPS_PORT" )); }
			catch (Throwable e) { port = 0; }
			// Default ports are left out of URLs, e.g. HTTPS_PORT 8443 gives ":8443", while 443, 0
			// or an unparsable value give "".
			if( port > 0 && port != 443 ){
				httpsPort = ":" + port;
			}
	
			try { port = Integer.parseInt( IMEnv.getEnv( "HTTP_PORT" )); }
			catch (Throwable e) { port = 0; }
			if( port > 0 && port != 80 ){
				httpPort = ":" + port;
			}
			
			try( PreparedStatement st = IMEnv.getDB().prepareStatement(
					"select ID, HOST from " + IMEnvBase.getEnv( "TARGETTBL" )  + " where TYPE='C'" ) ) {
			ResultSet rs = st.executeQuery();
			while( rs.next() ){
				String id = rs.getString("ID");
				String host = rs.getString( "HOST" );
				DEBUG( "readConfig: id=" + id + ", ip=" + host );
				// A HOST that ends in its own ":port" keeps it and gets neither HTTP_PORT nor HTTPS_PORT.
				boolean ownPort = host != null && host.matches( ".*:\\d+" );
				// Plain HTTP URL by default; a "# Host:" line in the device's local IP file
				// overrides it below.
				hosts.setProperty( id,  "http://"  + host + ( ownPort ? "" : httpPort )  );
				// Get configured default redirection protocol
				String protocol = DicomToolbox.getDefaultRedirProtocol(id);
				String suffix = ownPort ? "" : "https".equals(protocol) ? httpsPort : httpPort;
				dbHosts.setProperty( id, protocol + "://" + host + suffix );
				String contents = Helper.readTextFile( IMEnvBase.getEnv( "DICOM_VAR" ) + "/devices/" + id + "_localIPs.cfg" );
				if( contents != null ){
					configs.setProperty( id, contents );
					StringTokenizer lines = new StringTokenizer( contents, "\n" );
					while( lines.hasMoreTokens() ){
						String l = lines.nextToken().trim();
						if( l.startsWith( "# Host:" )){
							// 7 is the length of "# Host:"; trim drops the space that usually follows.
							String h = l.substring( 7 ).trim();
							hosts.setProperty( id, h );
						}
						if( l.startsWith( "# ServerLocal:" )) {
							// 14 is the length of "# ServerLocal:".
							String h = l.substring( 14 ).trim();
							locals.setProperty( id, h );
						}
					}
				}
			}
			}
		}
		catch( Throwable t ) {
			DEBUG( Helper.throwable2String( t ));
		}
		finally {
			RedirectToolbox.configs = configs;
			RedirectToolbox.hosts   = hosts;
			RedirectToolbox.dbHosts = dbHosts;
			RedirectToolbox.locals  = locals;
		}
	}
	
	public static String getThisHostEnc( IMSession isn ) {
		return Helper.URLEncode( isn.httpx_host );
	}

	public static String getReferringHost( IMSession isn ) throws IMException, SQLException {
		if(isn.isParentSession){
			String refHost = isn.imRequest.getVal("RefererHost");
			if( refHost == null ){
				refHost = isn.request.getHeader("Referer");
			}
			if( refHost == null ){
				refHost = isn.request.getHeader("referer");
			}
			if( null != refHost ) {
				Syslog.debugLog("RedirectToolbox", 
						"getReferringHost(" + isn._sid
						+ ") returns " + refHost.split("/")[0] + "//" + refHost.split("/")[2]);
				return refHost.split("/")[0] + "//" + refHost.split("/")[2];
			} else {
				try( PreparedStatement st = IMEnv.getDB().prepareStatement(
					"select HOST, PROTOCOL from " + IMEnvBase.getEnv( "TARGETTBL" )  + " where TYPE='P'" ) ) {
				ResultSet rs = st.executeQuery();
				// Falls back to the first TYPE='P' target; PROTOCOL "S" means HTTPS.
				if( rs.next() ){
					String h = rs.getString( "HOST" );
					boolean https = "S".equals( rs.getString( "PROTOCOL" ));
					rs.close();
					return (https ? "https://" : "http://" ) + h;
				}
				rs.close();
				}
			}			
		}
		// Non-parent sessions, and parent sessions with no referer and no P target, get an empty
		// string.
		return "";
	}
	
	public static boolean isDbOnly() throws IMException {
		return DotcomConfig.selfDevice().isDbOnly();
	}
	
	/**
	 * Preference order: owner device, a single staged device, the configured SaveOn device if it
	 * exists, then the first of several staged devices. Load failures fall through with empty
	 * state.
	 */
	public static String getRedirectForOrder( IMSession isn, String order ){
		StoreState st = new StoreState( order );
		try {
			st.load();
		}
		catch( Throwable ignore ){
			// flow through
		}
		String owner  = st.getAttribute( "OwnerDevice", null );
		if( owner != null )
			return RedirectToolbox.getURL( owner, isn.regIP, null );
			
		Set<String> staged = st.getStagedDevices();
		if( staged.size() == 1 ){
			return RedirectToolbox.getURL( staged.iterator().next(), isn.regIP, null  );
		}
		else {
			String savedToDevice = IMEnv.getConfigProperty( IMEnvBase.getEnv( "CONF" ) + "/" + "reportsaving.cfg", "SaveOn", null );
			if( savedToDevice != null ) {
				if( DotcomConfig.getConfig().getDevice( savedToDevice ) != null ) {
					return RedirectToolbox.getURL( savedToDevice, isn.regIP, null  );
				}
			}
			if( staged.isEmpty() ){
				Helper.ERRORLOG( "RedirectToolbox.getRedirectForOrder", "The order \"" + order + "\" seems to be messed up." );
				// An order with no owner, no staged device and no usable SaveOn yields "" rather
				// than null.
				return "";
			}
			else {
				return RedirectToolbox.getURL( staged.iterator().next(), isn.regIP, null  );
			}
		}		
	}

	// In db-only, get the redirect URL that will display this study properly
	public static String getRedirectForStudy( IMSession isn, String stuID ) throws IMException {
		if( DotcomConfig.selfDevice().isDbOnly())
			return getClosestRedirectForStudy( isn, stuID );
		// Outside db-only mode there is no redirect, signalled by null.
		return null;
	}
	
	// Redirection URL that will get us to a core well placed to display the given study
	public static String getClosestRedirectForStudy( IMSession isn, String stuID ) throws IMException {
		return getURL( getClosestRedirectHostForStudy( isn, stuID ), isn.regIP, stuID );
	}
	
	// A core is considered down while a "<id>.down" marker file exists in VAR
	public static boolean isDown( String id ){
		File baseInfo = new File( IMEnvBase.getEnv( "VAR" ) + "/" + id + ".down" );
		if( baseInfo.exists() ){
			return true;
		}
		return false;
	}
	
	public static String getClosestRedirectHostForStudy( IMSession isn, String stuID ) throws IMException {
		return getClosestRedirectHostForStudy( isn, stuID, DotcomConfig.selfDevice().isDbOnly() );
	}
	
	public static String getClosestRedirectHostForStudy( IMSession isn, String stuID, boolean inDb ) throws IMException {
		
		// Try to find a child core where this study is located:
		// the "OwnerDevice" first, otherwise any of the StagedDevices
		
		StoreState st = new StoreState( stuID );
		st.load();
		// "NULL" is the sentinel for an absent attribute and is never a child id.
		String owner  = st.getAttribute( "OwnerDevice", "NULL" );
		String staged = st.getAttribute( "StagedDevices", "NULL" );
		
		DotcomDevice selfDC = DotcomConfig.selfDevice();
		if( selfDC == null )
			throw new IMException( "The dotcom configuration file does not contain information on current device" );
		
		// Unless in db-only mode, the core must be local, not currently forwarding the study
		// and not down.
		
		if( selfDC.isChild( owner )) {
			// In db-only mode any child holding the study qualifies; otherwise it must be local to
			// the client's IP, not forwarding the study and not down.
			if( inDb
				|| (LocalIp.isLocalCore( isn.regIP, configs.getProperty( owner ))
						&& !isStudyForwardingTo( stuID, owner )
						&& !isDown( owner )) ){
				return owner;
			}
		}

		if( !"NULL".equals( staged )) {
			StringTokenizer toks = new StringTokenizer( staged );
			while( toks.hasMoreTokens() ){
				String id = toks.nextToken();
				if( selfDC.isChild( id )) {
					if( inDb
						|| (LocalIp.isLocalCore( isn.regIP, configs.getProperty( id ))
								&& !isStudyForwardingTo( stuID, id )
								&& !isDown( id )) ){
						return id;
					}
				}
			}
		}
		
		return null; // no suitable core found
	}
	
	public static String getAttachmentRedirect( IMSession isn, String stuID )
	throws IMException, SQLException {
		DotcomDevice selfDC = DotcomConfig.selfDevice();
		// Returns null whenever a scheduler exists here or upstream, or this device is not
		// db-only; only studies with a non-empty order number are redirected.
		if( selfDC.hasScheduler() ) // we have scheduler
			return null;
		if(!selfDC.isDbOnly())
			return null;
		if( DotcomConfig.getConfig().hasSchedulerAbove() )
			return null;
		// we don't have scheduler running and there is no scheduler in the
		// upstream, so redirect to the closest core holding the study if it
		// belongs to an order
		String orderNum = null;
		try( PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select ORDERNUM from " + IMEnvBase.getEnv( "STUDYTBL" )  + " where STYIUID=?" ) ) {
		st.setString( 1, stuID );
		ResultSet rs = st.executeQuery();
		if( rs.next() ){
			orderNum = rs.getString( "ORDERNUM" );
		}
		rs.close();
		}
		if( (orderNum == null) || "".equals(orderNum))
			return null;
		return getClosestRedirectForStudy( isn, stuID );
	}
	
	public static boolean isStudyForwardingTo( String stuid, String targetDev ) {
		
		String path1 = "", path2 = "";
		
		// The reference directory may be stored under the plain study id or its hashed path; both
		// are searched if present.
		String path = IMEnvBase.getEnv( "REFCOUNT_VAR" ) + "/OBJECTFILE/" + stuid;
		if( new File( path ).exists() )
			path1 = path;

		path = IMEnvBase.getEnv( "REFCOUNT_VAR" ) + "/OBJECTFILE/" + DirHash.getHashed( stuid );
		if( new File( path ).exists() )
			path2 = path;
	
		if( path1.length() + path2.length() == 0 ){
			Helper.DEBUG( "RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!" );
			return false;
		}
		
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add( "grep" );
		cmd.add( "-r" );
		cmd.add( "-e" );
		cmd.add( "^REFERRER=\"forward_" + targetDev + "\"" );
		cmd.add( "-e" );
		cmd.add( "^REFERRER=\"autoforward\"" );
		if( path1.length() > 0 )
			cmd.add( path1 );
		if( path2.length() > 0 )
			cmd.add( path2 );
		RunCommandResult run = Helper.runCommandEx( cmd.toArray(new String[0]), null );
		// grep exits 0 on a match, 1 on none, above 1 on error.
		if( run.getExitCode() > 1 ){
			Helper.DEBUG( "RedirectionToolbox", "isStudyForwardingTo: Warning! Grepping failed (" + run.getExitCode() + "): " + run.getError() );
		}
		// Any exit code other than 1, errors included, counts as forwarding, which makes the core
		// less preferred rather than more.
		return run.getExitCode() != 1;
	}
	
	/** Generate a redirection URL for a given core.
	 * "study" is optional: if the core is currently forwarding the study, it is not preferred
	 * as a local target.
	 * The configured host URL is used, unless we are in db-only mode and the core is not
	 * preferred locally, in which case the URL with the default redirection protocol is used.
	 */
	public static String getURL( String host, String regIP, String stuID ) {
		Helper.DEBUG( "RedirectToolbox.getURL", "called with host=" + host + " regIP=" + regIP + " study=" + stuID );
		if( host == null )
			return null;
		// Local preference needs the client IP to match the core's local IP file and, when a study
		// is given, the core not forwarding it.
		boolean localIsPreferred = LocalIp.isLocalCore(regIP, configs.getProperty( host ) ) &&
				( stuID == null || !isStudyForwardingTo( stuID, host ) );
		String url = hosts.getProperty( host );
		try {
			// If the self device cannot be read, the plain hosts URL is kept.
			if( !localIsPreferred && DotcomConfig.selfDevice().isDbOnly() )
				url = dbHosts.getProperty( host );
		} catch( IMException e ) {
			Helper.DEBUG( "RedirectToolbox.getURL", Helper.throwable2String(e) );
		}
		DEBUG( "getURL: host=" + host + " URL=" + url );
		if( url == null )
			DEBUG( Helper.props2String(hosts));
		return url;
	}
	
	public static boolean isRedirectLocalByDefault( IMSession isn, String host ) throws IMException {
		
		// A null host counts as local.
		if( host == null )
			return true;
		if( isDbOnly() ){
			return LocalIp.isLocalCore( isn.regIP, configs.getProperty(host));
		}
		else {
			// Outside db-only mode only an explicit "# ServerLocal: false" makes a host non-local;
			// missing entries default to local.
			return !"false".equals(locals.getProperty(host));
		}
	}
}
