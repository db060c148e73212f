/*
 * Runs a Red5 streaming application that checks a licence before it serves clients. On start it
 * loads admin settings, opens the logs and decrypts the licence file with an embedded RSA public
 * key; a rental licence is also confirmed with a licence server. It then loads one property file
 * per host from WEB-INF/hosts and registers stream security and the "admin" and "comms" service
 * handlers. A connecting client's auth parameter is unscrambled and checked through the host's
 * callback.php over HTTP. Accepted clients go into shared hashtables keyed by "address:port",
 * which enforce the play and record limits and route comments to viewers. Broadcast and play
 * events keep activeStreams and playMap current, while short-lived threads push viewer counts,
 * stop streams at the time limit and reload the licence.
 */
package org.welsafen.avlive;

import com.sun.crypto.provider.SunJCE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.welsafen.jcrypt.Base64;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IPlayItem;
import org.red5.server.api.stream.IPlaylistSubscriberStream;
import org.red5.server.api.stream.IStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.ISubscriberStream;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlaylistSubscriberStream;

/**
 * Subclasses the Red5 ApplicationAdapter, so Red5 calls appStart once per scope before any connect
 * or stream callback; appStart creates every client map, so those callbacks must not run against a
 * scope whose appStart stopped early. licenceData and licenceOK are shared between Red5 worker
 * threads and the ReCheckLicence thread, which replaces licenceData with a fresh map on every
 * reload.
 */
public class Application
	extends ApplicationAdapter
{
	
	/** Current version of the software. */
	public final static double VERSION = 1.09;
	/** Release date as a string. */
	public final static String RELEASE_DATE_STRING = "08-Oct-2012 23:59.59, GMT";
	/** Release date as a date class. */
	public static Date RELEASE_DATE;
	/** Default number of days for demo version licence key. */
	public final static int DEFAULT_DAYS = 600;
	/** Minimum required version of the AutoView Moodle module. */
	public final static int MOODLE_AUTOVIEW_VERSION = 2012100901;

	/** Switch debugging on or off. */
	public static boolean DEBUG = false;
	/** Debug log file writer. */
	private static PrintWriter debugLogWriter;
	
	/** Used for licence key decryption. */
	private final static BigInteger keyExponent = new BigInteger( "65537" );
	/** Used for licence key decryption. */
	private final static BigInteger keyModulus = new BigInteger( "115774889221141849175233763671043446150499900239517761205561880649560406627891840731923502548262693419100498987436335242382896468660435849194886548507074530635878500887847590125958432657705932049678167820975097261925653445586581827896778322573642910574021776249576398205532185762089514106791064008399343206441" );
	/** Key for the XOR obfuscation of the auth connection parameter. */
	private final static int ENC_KEY = 32892901;
	
	/** URL of rental licence validation server. */
	private final static String rentalURL = "https://licensing.vendor.example/autoview/org.welsafen.rental.LCLCheck";
	
	/** Normal web application scope - supplied by Red5. */
	private IScope appScope;
	/** All Moodle server properties. */
	private HashMap allProperties;
	/** All playback clients, keyed by client ID. */
	private Hashtable<String,IConnection> allPlayClients;
	/** All recording clients, keyed by client ID. */
	private Hashtable<String,IConnection> allRecClients;
	/** All clients, this is matched to client ID. */
	private Hashtable<IConnection,String> allClients;
	/** All active broadcast streams, keyed by stream name. */
	private Hashtable<String,ClientBroadcastStream> activeStreams;
	/** IDs of the clients playing each stream, keyed by file name. */
	private Hashtable<String,Vector> playMap;

	/** Data loaded from license key file for each server of this application. */
	private HashMap<String,Object> licenceData;
	/**
	 * Becomes true only when appStart's first loadLicenceKey call returns true, and each hourly
	 * reload overwrites it; connectNormal refuses every non-admin client while it is false.
	 */
	private boolean licenceOK = false;
	/**
	 * Collects each message passed to licenceErrorMessage, one per line, for getLicenceErrors;
	 * nothing in this class clears it, so each reload's messages are appended after the earlier
	 * ones.
	 */
	private StringBuffer licenceErrors = new StringBuffer();

	/**
	 * Results of checkAuth: connectNormal rejects on AUTH_FAIL (after telling the client
	 * authError) and on AUTH_TIMEOUT (silently), and only AUTH_OK lets the auth-field loop go on.
	 */
	private static final int AUTH_FAIL = 0, AUTH_TIMEOUT = 1, AUTH_OK = 2;
	
	/**
	 * Loop condition of ReCheckLicence; appStop sets it false, but the thread sees the change only
	 * after its current sleep ends, because nothing interrupts it.
	 */
	private boolean cleanUpThreads = true;
	private PrintWriter adminLogWriter;
	/**
	 * Filled from WEB-INF/admin.properties and left empty when that file is missing; keys read are
	 * debug, admin.log, http.proxyHost/Port, admin.enable, admin.iprestrict and admin.pw.
	 */
	private Properties adminProps;
	/**
	 * Filesystem prefix for every WEB-INF path. Under the /default scope it becomes "webapps/"
	 * plus the scope name, so a scope named live maps to webapps/live; any other scope path is
	 * used as it stands.
	 */
	private String appPath;

	/**
	 * Order matters: admin properties come first because DEBUG and the admin log path are read
	 * from them, and RELEASE_DATE is parsed before the licence because the release check and demo
	 * mode both use it. When the licence is invalid the method still returns true, with only the
	 * admin handler registered, so an administrator can read the errors; false is returned only
	 * when admin.properties exists but cannot be read.
	 */
	@Override
	public boolean appStart( IScope appScope )
	{
		this.appScope = appScope;
		if( appScope.getPath().equals( "/default" ) )
		{
			appPath = "webapps/" + appScope.getName();
		}
		else
		{
			appPath = appScope.getPath();
		}
		//------------------------------------------------------------
		// NOTE     Admin properties are loaded here.
		//------------------------------------------------------------
		adminProps = new Properties();
		try
		{
			File props = new File( appPath + "/WEB-INF/admin.properties" ); 
			
			// A missing admin.properties is not an error; adminProps stays empty, so admin.enable
			// is null later and connectAdmin refuses every admin login.
			if( props.exists() )
			{
				FileInputStream is = new FileInputStream( props );
				adminProps.load( is );
				is.close();
			}
			else
			{
				debugMessage( "File " + props.toString() + " does not exist" );
			}
		}
		catch( IOException ioex )
		{
			System.err.println( "Error loading admin.properties : " + ioex.toString() );
			return false;
		}
		
		//------------------------------------------------------------
		// NOTE     If debug turned on in admin.properties then DEBUG = true
		//------------------------------------------------------------
		String debugProp = (String)adminProps.get( "debug" );
		// Matched without regard to case, so "TRUE" or "True" also switch debugging on; any other
		// value leaves DEBUG as it was, and because DEBUG is static it is shared by every
		// instance.
		if( debugProp != null && debugProp.toLowerCase().equals( "true" ) )
		{
			DEBUG = true;
		}

		if( DEBUG )
		{
			try
			{
				String logFile = appPath + "/WEB-INF/log/debug.log";
				// Opened in append mode, so restarts add to the same debug log; on failure
				// debugLogWriter stays null and debugMessage prints to standard output only.
				debugLogWriter = new PrintWriter( new FileWriter( logFile, true ) );
			}
			catch( IOException ioex )
			{
				System.err.println( "Cannot write to debug log file: " + ioex.toString() );
			}
		}
		//------------------------------------------------------------
		// NOTE     Open the admin log file.
		//------------------------------------------------------------
		try
		{
			String logFile = (String)adminProps.get( "admin.log" );
			// A blank or missing admin.log falls back to WEB-INF/log/admin.log under appPath; a
			// relative value resolves against the server's working directory.
			if( logFile == null || logFile.length() == 0 )
			{
				logFile = appPath + "/WEB-INF/log/admin.log";
			}
			adminLogWriter = new PrintWriter( new FileWriter( logFile, true ) );
		}
		catch( IOException ioex )
		{
			System.err.println( "Cannot write to admin log file: " + ioex.toString() );
		}

		addToAdminLog( "avLive application start" );
		
		try
		{
			DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.UK );
			// DateFormat.parse(String) reads a MEDIUM UK date from the start of the string and
			// ignores the time text after it, so RELEASE_DATE holds midnight of the release day.
			RELEASE_DATE = df.parse( RELEASE_DATE_STRING );
			debugMessage( "AutoView Live! version=" + VERSION + " release date=" + df.format( RELEASE_DATE ) );
		}
		catch( ParseException pex )
		{
			licenceErrorMessage( "Release date parse exception " + pex.toString() );
			// The epoch fallback keeps later code from meeting a null date; with it the release
			// check in loadLicenceKey cannot find this build newer than any licensed release.
			RELEASE_DATE = new Date( 0 );
		}
		
		// ------------------------------------------------------------
		// Admin methods are registered before the licence is loaded.
		// ------------------------------------------------------------
		appScope.registerServiceHandler( "admin", new AdminMethods() );
		
		// Load and verify structure of licence key.
		try
		{
			// loadLicenceKey catches its own exceptions and returns false, so the catch below is
			// reached only by errors outside it; in that case licenceOK stays false but startup
			// continues.
			boolean result = loadLicenceKey();
			if( result == false )
			{
				//------------------------------------------------------------
				// Licence is corrupt and could not be decrypted or validated.
				//------------------------------------------------------------
				licenceErrorMessage( "AutoView Live! license key invalid - app not loaded" );
				// Returning here skips host loading, the client maps, the stream security handlers
				// and the comms handler, so on this path connectNormal's licence check is what
				// keeps clients out.
				return true;
			}
			licenceOK = true;
		}
		catch( Exception e )
		{
			licenceErrorMessage( "Error loading license " + e.toString() );
			e.printStackTrace();
		}

		/** If a proxy host is set in admin.properties, use it for
		 *  outgoing HTTP connections.
		 */
		String proxyHost = (String)adminProps.get( "http.proxyHost" );
		// A host of one character or less counts as unset; when set, both proxy properties become
		// JVM-wide system properties and so affect every HTTP connection in the process.
		if( proxyHost != null && proxyHost.length() > 1 )
		{
			debugMessage( "Setting proxy host to " + proxyHost );
			System.setProperty( "http.proxyHost", (String)adminProps.get( "http.proxyHost" ) );
			System.setProperty( "http.proxyPort", (String)adminProps.get( "http.proxyPort" ) );
		}
		else
		{
			debugMessage( "No Proxy set" );
		}

		// Keyed by each config's avhost.url string; connectNormal looks a client's host up by
		// exact string equality against these keys.
		allProperties = new HashMap();
		
		File hostFiles = new File( appPath + "/WEB-INF/hosts" );

		File[] configs = hostFiles.listFiles();

		//------------------------------------------------------------
		// LICENCE May set limit on number of hosts allowed.
		//------------------------------------------------------------
		int maxHosts = ( (Integer)licenceData.get( "totalhosts" ) ).intValue();

		// ------------------------------------------------------------
		// Load each host config from WEB-INF/hosts, up to the
		// licensed number of hosts.
		// ------------------------------------------------------------
		for( int i=0 ; i<configs.length ; i++ )
		{
			try
			{
				//------------------------------------------------------------
				// This check is being done to ignore sample.properties
				//------------------------------------------------------------
				if( configs[i].getName().endsWith( ".properties" ) && ! configs[i].getName().equals( "sample.properties" ) )
				{
					// Only configs that pass validation are stored, so invalid files do not use up
					// a host slot. With maxHosts 2, the first two valid files are loaded and each
					// later one is logged as ignored; listFiles gives no fixed order, so which
					// files win is not predictable.
					if( maxHosts < 0 || maxHosts > allProperties.size() )
					{
						debugMessage( "Loading " + configs[i].getName() + " host config." );
						Properties props = new Properties();
						FileInputStream is = new FileInputStream( configs[i] );
						props.load( is );
						is.close();
						
						//------------------------------------------------------------
						// Validate the config and check the AutoView module version
						// on the host.
						//------------------------------------------------------------
						boolean valid = validateHostConfig( props, configs[i] );
						if( valid )
						{
							serverVersionCheck( props );
							allProperties.put( props.get( "avhost.url" ), props );
						}
						
						//------------------------------------------------------------
						// Convert the allowedIPs setting from a comma separated
						// list to a ArrayList<>
						//------------------------------------------------------------
						String ips = props.get( "security.allowedIPs" ).toString();
						if( ips.length() > 0 )
						{
							ArrayList<String> a = new ArrayList();
							
							StringTokenizer st = new StringTokenizer( ips, "," );
							while( st.hasMoreTokens() )
							{
								a.add( st.nextToken() );
							}
							props.put( "security.allowedIPs", a );
						}
						else
						{
							props.put( "security.allowedIPs", new ArrayList() );
						}
					}
					else
					{
						licenceErrorMessage( "Warning, your license only allows for " + maxHosts + " host configurations, " + configs[i].getName() + " ignored." );
					}
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			catch( Exception e )
			{
				licenceErrorMessage( "Error loading " + configs[i].getName() );
				e.printStackTrace();
			}
		}
		// Created only after a valid licence, so these maps exist whenever connectNormal gets past
		// its licenceOK check.
		allPlayClients = new Hashtable<String,IConnection>();
		allRecClients = new Hashtable<String,IConnection>();
		activeStreams = new Hashtable<String,ClientBroadcastStream>();
		playMap = new Hashtable<String,Vector>();
		allClients = new Hashtable<IConnection,String>();

		// The two handlers are registered on the adapter, so Red5 consults them on each play and
		// publish request.
		registerStreamPlaybackSecurity( new PlayBackSecurity() );
		registerStreamPublishSecurity( new RecordSecurity() );

		appScope.registerServiceHandler( "comms", new CommHandler() );
		
		/** If the licence expires, start the thread which re-checks it
		 *  periodically.
		 */
		if( ( (Integer)licenceData.get( "days" ) ).intValue() > 0 )
		{
			// Started only when the licence expires (days above zero); demo mode sets 600 days, so
			// demo servers also reload hourly. MIN_PRIORITY keeps the thread from competing with
			// stream handling.
			Thread t = new Thread( new ReCheckLicence() );
			t.setPriority( Thread.MIN_PRIORITY );
			t.start();
		}
		
		return true;
	}
	
	/**
	 * Stop the licence re-check thread and close the log files.
	 */
	public void appStop( IScope scope)
	{
		// Written before the logs close so the stop message is the last admin log line; the reload
		// thread stops only after its current sleep.
		cleanUpThreads = false;
		addToAdminLog( "avLive application stop" );
		if( adminLogWriter != null )
		{
			adminLogWriter.close();
		}
		if( DEBUG && debugLogWriter != null )
		{
			debugLogWriter.close();
		}
	}

	/**
	 * Asks the host's callback with version=true and records the result as the Boolean
	 * serverversionok, writing false first so the key exists even on early returns. Only the
	 * moodle host type can pass; any other type returns false. A failed call returns error text,
	 * which fails parseInt and ends in the NumberFormatException branch.
	 */
	private boolean serverVersionCheck( Properties props )
	{
		String data = getCallbackData( props, "version=true" );
		
		// The result is stored in props as serverversionok.
		props.put( "serverversionok", false );
		if( props.get( "avhost.type" ).equals( "moodle" ) )
		{
			try
			{
				if( data.length() <= 0 )
				{
					licenceErrorMessage( "Error : The server version check for " + props.get( "avhost.url" ) + " gave a blank result" );
					return false;
				}
				
				int resp = Integer.parseInt( data );
				// A number one below MOODLE_AUTOVIEW_VERSION fails and an equal or larger one
				// passes; a response too large for an int also ends in the NumberFormatException
				// branch.
				if( resp < MOODLE_AUTOVIEW_VERSION )
				{
					props.put( "serverversionok", false );
					licenceErrorMessage( "Error : The host " + props.get( "avhost.url" ) + " has version " + data + " of the AutoView Moodle module, this software requires version " + MOODLE_AUTOVIEW_VERSION );
					return false;
				}
			}
			catch( NumberFormatException nfex )
			{
				licenceErrorMessage( "Error : The server version check for " + props.get( "avhost.url" ) + " did not return a number, the message was:\n" + data );
				return false;
			}
			
			props.put( "serverversionok", true );
			return true;
		}
		return false;
	}
	
	// ------------------------------------------------------------
	// Check the host config file is valid.
	// ------------------------------------------------------------
	private boolean validateHostConfig( Properties p, File file )
	{
		String fileName = file.getName();
		boolean valid = true;
		
		// Check local.url
		Object data = p.get( "local.url" );
		if( data != null && ((String)data).length() > 0 )
		{
			try
			{
				new URL( (String)data );
			}
			catch( MalformedURLException e )
			{
				licenceErrorMessage( "local.url specifies an invalid URL in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "local.url is missing or blank in host config " + fileName );
			valid = false;
		}
		
		// Check avhost.url
		data = p.get( "avhost.url" );
		// avhost.url must later match, character for character, the host value clients send (after
		// connectNormal adds a scheme), because it becomes the allProperties key.
		if( data != null && ((String)data).length() > 0 )
		{
			try
			{
				new URL( (String)data );
			}
			catch( MalformedURLException e )
			{
				licenceErrorMessage( "avhost.url specifies an invalid URL in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "avhost.url is missing or blank in host config " + fileName );
			valid = false;
		}
		
		// Check avhost.type
		data = p.get( "avhost.type" );
		if( data != null )
		{
			// The host type must be exactly "moodle"; an empty value is not null, so it reaches
			// this branch and is reported as an unknown type, not as missing.
			if( ! data.equals( "moodle" ) )
			{
				valid = false;
				licenceErrorMessage( "avhost.type specifies an unknown host type in config file " + fileName );
			}
		}
		else
		{
			licenceErrorMessage( "avhost.type is missing or blank in host config " + fileName );
			valid = false;
		}

		// Check streams.dirroot
		data = p.get( "streams.dirroot" );
		if( data != null && ((String)data).length() > 0 )
		{
			File dir = new File( (String)data );
			// The streams directory must already exist and be writable; the server does not create
			// it.
			if( dir.exists() == true )
			{
				if( dir.canWrite() == false )
				{
					licenceErrorMessage( "streams.dirroot points at an unwriteable directory in host config " + fileName );
					valid = false;
				}
			}
			else
			{
				licenceErrorMessage( "streams.dirroot points at a non existent directory in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "streams.dirroot is missing or blank in host config " + fileName );
			valid = false;
		}


		// Check security.play
		data = p.get( "security.play" );
		if( data != null && ((String)data).length() > 0 )
		{
			// The comparison is case sensitive, so "TRUE" is rejected; connectNormal and checkAuth
			// later compare these values with equals("true").
			if( ! data.equals( "true" ) && ! data.equals( "false" ) )
			{
				licenceErrorMessage( "security.play is not set to true or false in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "security.play is missing or blank in host config " + fileName );
			valid = false;
		}

		
		// Check security.record
		data = p.get( "security.record" );
		if( data != null && ((String)data).length() > 0 )
		{
			if( ! data.equals( "true" ) && ! data.equals( "false" ) )
			{
				licenceErrorMessage( "security.record is not set to true or false in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "security.record is missing or blank in host config " + fileName );
			valid = false;
		}
		
		// Check security.ipaddress
		data = p.get( "security.ipaddress" );
		if( data != null && ((String)data).length() > 0 )
		{
			if( ! data.equals( "true" ) && ! data.equals( "false" ) )
			{
				licenceErrorMessage( "security.ipaddress is not set to true or false in host config " + fileName );
				valid = false;
			}
		}
		else
		{
			licenceErrorMessage( "security.ipaddress is missing or blank in host config " + fileName );
			valid = false;
		}

		// Check auth.type
		data = p.get( "auth.type" );
		if( data != null )
		{
			// Only "randomkey" is accepted, which is the only scheme checkAuth handles.
			if( ! data.equals( "randomkey" ) )
			{
				valid = false;
				licenceErrorMessage( "auth.type specifies an unknown host type in config file " + fileName );
			}
		}
		else
		{
			licenceErrorMessage( "auth.type is missing or blank in host config " + fileName );
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Finds the licence file under three names (the first that exists wins), decrypts it and
	 * parses key:value lines into licenceData, converting fields in place to Date, Integer or
	 * Boolean, which other methods cast back. A missing file means demo mode and true. A missing
	 * field or bad number throws and is caught below, giving false. The method runs again from
	 * ReCheckLicence.
	 */
	private boolean loadLicenceKey()
	{
		try
		{
			boolean valid = true;

			// A new map on each call, so values from an earlier load or from the rental response
			// never carry over into a reload.
			licenceData = new HashMap<String,Object>();
			
			File licenceFile = new File( appPath + "/WEB-INF/data/avlive-license.bin" );
			if( licenceFile.exists() == false )
			{
				licenceFile = new File( appPath + "/WEB-INF/data/avlive-licence.bin" );
			}
			if( licenceFile.exists() == false )
			{
				licenceFile = new File( appPath + "/WEB-INF/avlive-licence.bin" );
			}
			if( licenceFile.exists() == false )
			{
				debugMessage( "Licence file missing - using demo mode" );
				setDemoMode();
				return true;
			}
			BufferedInputStream rd = new BufferedInputStream( new FileInputStream( licenceFile ) );
			byte fileBytes[] = new byte[(int)licenceFile.length()];
			rd.read( fileBytes );
			rd.close();
			
			String licenceKey = decodeBytes( fileBytes );

			debugMessage( "Licence data " + licenceKey );

			// Splitting on both CR and LF skips the empty tokens between them, so CRLF files parse
			// the same as LF files; a line splits at its first colon, so values may contain
			// further colons, and lines without one are ignored.
			StringTokenizer st = new StringTokenizer( licenceKey, "\n\r" );
			while( st.hasMoreTokens() )
			{
				String pair = st.nextToken();
				int sep = pair.indexOf( ":" );
				if( sep > -1 )
				{
					String k = pair.substring( 0, sep );
					String v = pair.substring( sep+1 );
					licenceData.put( k, v );
					debugMessage( "Adding k='" + k + "' v='" + v + "'" );
				}
			}
			
			DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.UK );
			
			/** BEGIN LICENCE EXPIRY CHECK */
			Date licenceDate = df.parse( (String)licenceData.get( "date" ) );
			licenceData.put( "date", licenceDate );
			/** 0 means it never expires. */
			debugMessage( licenceData.get( "days" ).toString() );
			// Zero or a negative count means the licence never expires; only positive counts set
			// "expire".
			int days = Integer.parseInt(  (String)licenceData.get( "days" ) );
			licenceData.put( "days", days );
			
			if( days > 0 )
			{
				// The L suffix makes the product a long: 30 days gives 2,592,000,000 ms, which is
				// above Integer.MAX_VALUE, so int arithmetic would overflow from 25 days upward.
				Date licenceExpiry = new Date( licenceDate.getTime() + ( days * 86400000L ) );
				licenceData.put( "expire", licenceExpiry );
				
				if( licenceExpiry.before( new Date() ) )
				{
					licenceErrorMessage( "Your licence key expired on " + df.format( licenceExpiry ) + ". "
							+ "Please go to http://www.vendor.example to purchase a new licence key. " );
					valid = false;
				}
			}
			/** END LICENCE EXPIRY CHECK */

			/** BEGIN LICENCE VERSION CHECK */
			int minVersion = 1;
			int version = Integer.parseInt(  (String)licenceData.get( "version" ) );
			licenceData.put( "version", version );
			
			// minVersion is 1, so only version numbers below 1 fail here.
			if( minVersion > version )
			{
				licenceErrorMessage( "This licence is for an older version of AutoView Lecture Capture Live!, " + version + ".x, "
						+ "you are trying to use " + VERSION + ". Please go to http://www.vendor.example to purchase a new licence key." );
				valid = false;
			}
			/** END LICENCE VERSION CHECK */
			
			/** BEGIN RELEASE CHECK */
			int lastRelease = Integer.parseInt(  (String)licenceData.get( "lastrelease" ) );
			licenceData.put( "lastrelease", lastRelease );
			
			// A positive lastrelease is a count of days after the issue date; a build released
			// after the resulting date fails, while older builds stay valid.
			if( lastRelease > 0 )
			{
				Date lastRelDate = new Date( licenceDate.getTime() + ( lastRelease * 86400000L ) );
				licenceData.put( "releaseexpire", lastRelDate );
	
				if( RELEASE_DATE.after( lastRelDate ) )
				{
					licenceErrorMessage( "Your licence key is not valid for AutoView Lecture Capture Live! versions released after " + df.format( lastRelDate ) + ". "
							+ "This version of AutoView Live was released on " + df.format( RELEASE_DATE ) + ". "
							+ "Please go to http://www.vendor.example to purchase a new licence key.");
					valid = false;
				}
			}
			/** END RELEASE CHECK */

			/** Validate IP Address */
			String staticIPAddress = (String)licenceData.get( "serverip" );
			// "-1" turns the restriction off; any other value must equal the text form of an
			// address on one of this machine's interfaces.
			if( staticIPAddress.equals( "-1" ) )
			{
				debugMessage( "No IP address restriction" );
			}
			else if( hasIPAddress( staticIPAddress ) )
			{
				debugMessage( "IP address validated" );
			}
			else
			{
				licenceErrorMessage( "Licence invalid : The IP address specified in the licence (" + staticIPAddress + ") is not assigned to this computer" );
				valid = false;
			}
			
			int val = Integer.parseInt(  (String)licenceData.get( "totalhosts" ) );
			licenceData.put( "totalhosts", val );

			val = Integer.parseInt(  (String)licenceData.get( "playlimit" ) );
			licenceData.put( "playlimit", val );

			val = Integer.parseInt(  (String)licenceData.get( "reclimit" ) );
			licenceData.put( "reclimit", val );

			val = Integer.parseInt(  (String)licenceData.get( "rectime" ) );
			licenceData.put( "rectime", val );

			val = Integer.parseInt(  (String)licenceData.get( "broadcastmode" ) );
			// Zero turns broadcasting off and any other integer turns it on; connectNormal reads
			// this Boolean for receiver and broadcaster clients.
			if( val == 0 )
			{
				licenceData.put( "broadcastmode", false );
			}
			else
			{
				licenceData.put( "broadcastmode", true );
			}
			
			String rentValue = (String)licenceData.get( "rentid" );
			
			// The rental check runs only for licences with a rentid that passed every earlier
			// check, and its result replaces valid entirely, so the licence server's answer
			// decides the outcome.
			if( rentValue != null && rentValue.length() > 0 && valid == true )
			{
				//------------------------------------------------------------
				// NOTE     If rental licence and the licence key is decoded correctly
				//          then we can check the data sent from the server
				//------------------------------------------------------------
				valid = checkRental( fileBytes );
			}
			else
			{
				// If standard licence, check release date
				Date levelDate = (Date)licenceData.get( "releaseexpire" );
				// "releaseexpire" is present only when lastrelease was positive. Once the clock
				// passes it, a standard licence stays valid but drops to playback only: reclimit 0
				// makes setOKRec refuse every recorder, since 0 current >= 0 allowed.
				if( levelDate != null )
				{
					Date currDate = new Date();
					if( currDate.after( levelDate ) )
					{
						licenceData.put( "reclimit", 0 );
						licenceData.put( "broadcastmode", false );
						licenceErrorMessage( "Your licence has expired, Lecture Capture Live will now operate in playback only mode." );
					}
				}
			}
			
			/** LICENCE CHECK COMPLETE */
			
			debugMessage( "Licence loaded=" + valid );
			return valid;
		}
		catch( Exception ex )
		{
			licenceErrorMessage( "There has been an error loading the AutoView Lecture Capture Live licence key " + ex.toString() );
		}
		// Reached after any exception above, including a missing field, an unparsable number or a
		// decryption failure.
		return false;
	}
	
	/** Decrypt the data in 128 byte RSA blocks with the public key. */
	private String decodeBytes( byte[] fileBytes )
		throws IllegalBlockSizeException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			BadPaddingException,
			NoSuchPaddingException
	{
		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so repeated calls from reloads are harmless.
		Security.addProvider( new SunJCE() );
		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec( keyModulus, keyExponent );
		KeyFactory keyFact = KeyFactory.getInstance( "RSA" );
		PublicKey publicKey = keyFact.generatePublic( publicKeySpec );

		// The "RSA" transformation uses PKCS#1 v1.5 padding in the standard providers; decrypting
		// with the public key recovers data encrypted with the matching private key.
		Cipher cipher = Cipher.getInstance( "RSA" );
		cipher.init( Cipher.DECRYPT_MODE, publicKey );
			
		String responseText = "";
		byte response[] = null;
		// Works through the input 128 bytes at a time. A 384-byte file gives three doFinal calls
		// at offsets 0, 128 and 256, the last through the else branch with length 384-256 = 128; a
		// file whose length is not a multiple of 128 ends with a shorter final chunk.
		for( int i=0 ; i<fileBytes.length ; i+=128 )
		{
			if( i + 128 < fileBytes.length )
			{
				response = cipher.doFinal( fileBytes, i, 128 );
			}
			else
			{
				response = cipher.doFinal( fileBytes, i, fileBytes.length-i );
			}
			// Each decrypted chunk is turned into text with the platform default charset and
			// appended, so the text returned is the chunks joined in file order.
			responseText += new String( response );
		}
		return responseText;
	}

	/**
	 * POSTs the build version and the Base64 form of the licence file to rentalURL and returns the
	 * raw response bytes, after saving them to licenceserver-cache.bin. When the request throws
	 * IOException, the cached bytes from the last successful call are returned instead, and null
	 * when there is no cache.
	 */
	private byte[] getServerResponse( byte[] fileBytes )
		throws IOException
	{
		try
		{
			URL iovURL = new URL( rentalURL );
			URLConnection uc = iovURL.openConnection();
			uc.setDoInput (true);  
			uc.setDoOutput (true);  
			uc.setUseCaches ( false);  
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );  
			DataOutputStream printout  = new DataOutputStream( uc.getOutputStream() );  
			// The one-argument URLEncoder.encode uses the platform default encoding; Base64 output
			// can contain '+', '/' and '=', which is why the licence is form-encoded too.
			String data = "version=" + URLEncoder.encode( String.valueOf( VERSION ) )
				+ "&licence=" + URLEncoder.encode( Base64.encodeBytes( fileBytes ) );  

			debugMessage( "Sending to licence server for validation: " + data );

			printout.writeBytes( data );
			printout.flush();
			printout.close();  

			InputStream in = uc.getInputStream();
			int len;
			byte b[] = new byte[4096];
			// The loop leaves after its first successful read, so len and b hold only what that
			// one read returned.
			while( ( len = in.read( b ) ) != -1 )
			{
				break;
			}
			in.close();

			//------------------------------------------------------------
			// NOTE     copy in to b2 here
			//------------------------------------------------------------
			// b2 is sized according to result length, b not
			//------------------------------------------------------------
			byte b2[] = new byte[len];
			for( int x = 0 ; x<len ; x++ )
			{
				b2[x] = b[x];
			}
			
			// Each successful response overwrites the cache, so the fallback below always serves
			// the newest response; checkRental's lrdate check limits how long it stays usable.
			File cacheFile = new File( appPath + "/WEB-INF/data/licenceserver-cache.bin" );
			
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( cacheFile ) );
			bos.write( b2 );
			bos.close();
			
			return b2;
		}
		catch( IOException ioe )
		{
			File cacheFile = new File( appPath + "/WEB-INF/data/licenceserver-cache.bin" );
			if( cacheFile.exists() )
			{
				licenceErrorMessage( "There has been an error contacting the Example Corp licence server (" + ioe.toString()
						+ ") to validate your licence key."
						+ "Using a cached response.\n"
						+ "If this error persists for more than 7 days, your software will stop working." );
				BufferedInputStream is = new BufferedInputStream( new FileInputStream( cacheFile ) );
				byte b[] = new byte[is.available()];
				is.read( b );
				is.close();
				return b;
			}
			else
			{
				licenceErrorMessage( "There has been an error contacting the Example Corp licence server (" + ioe.toString()
						+ ") to validate your licence key and you do not have a cached response.\n"
						+ "Startup failed." );
				return null;
			}
		}
	}
	
	/** Validate the licence with the vendor's licence server. This is
	 *  used for rental licences.
	 */
	private boolean checkRental( byte[] rentKey )
		throws IllegalBlockSizeException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			BadPaddingException,
			NoSuchPaddingException
	{
		try
		{
			byte[] bytes = getServerResponse( rentKey );
			// Null means the server could not be reached and no cache exists; the reason is
			// already logged.
			if( bytes == null )
			{
				return false;
			}
			byte[] bytes2 = Base64.decode( bytes, 0, bytes.length );
			if( bytes2 == null )
			{
				licenceErrorMessage( "There has been an error validating the AutoView Lecture Capture Live licence key, the licence server response could not be decoded.");
				return false;
			}

			String decodedLicenseData = decodeBytes( bytes2 );
			
			//------------------------------------------------------------
			// NOTE     The decoded response holds key:value lines, e.g.
			//------------------------------------------------------------
			// operate:true
			// expired:true
			// lrdate:22-Oct-2011 12:38
			//------------------------------------------------------------
			debugMessage( "Decrypted licence server response ='" + decodedLicenseData + "'" );

			StringTokenizer st = new StringTokenizer( decodedLicenseData, "\n\r" );

			//------------------------------------------------------------
			// NOTE     Set from the operate key, true means it is ok to run
			//------------------------------------------------------------
			boolean operate = false;
			
			while( st.hasMoreTokens() )
			{
				String pair = st.nextToken();
				int sep = pair.indexOf( ":" );
				if( sep > -1 )
				{
					String k = pair.substring( 0, sep );
					String v = pair.substring( sep+1 );
					debugMessage( "k='" + k + "' v='" + v + "'" );
					//------------------------------------------------------------
					// NOTE     An expired licence falls back to playback only
					//------------------------------------------------------------
					if( k.equals( "expired" ) )
					{
						// An expired rental keeps the server running but in playback-only mode, as
						// in loadLicenceKey's release-date downgrade; "operate" still decides the
						// return value.
						licenceData.put( "reclimit", 0 );
						licenceData.put( "broadcastmode", false );
						licenceErrorMessage( "Your licence has expired, Lecture Capture Live will now operate in playback only mode." );
					}
					//------------------------------------------------------------
					// SUCCESSFUL PATH THROUGH     If operate if true then license is valid
					//------------------------------------------------------------
					else if( k.equals( "operate" ) )
					{
						// Boolean(String) is true only for "true", ignoring case; any other text,
						// or a missing "operate" line, leaves operate false.
						operate = new Boolean( v ).booleanValue();
					}
					else if( k.equals( "error" ) )
					{
						licenceErrorMessage( v );
					}
					else if( k.equals( "lrdate" ) )
					{
						// If the date on the response has been altered significantly
						// abort execution.
						DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, Locale.UK );
						try
						{
							Date responseDate = df.parse( v );
							
							// Difference between the system clock and the response date.
							long diff = System.currentTimeMillis() - responseDate.getTime();
							debugMessage( "Response Date=" + responseDate.toString() + " " + diff );
							
							// Check if system time is over 24 hours slow
							final long tomorrow = 1000 * 60 * 60 * 24;
							debugMessage( "Tomorrow=" + tomorrow );
							
							if( diff < 0 && diff * -1 > tomorrow )
							{
								licenceErrorMessage( "Your system clock appears to be running over 24 hours slow, this prevents correct licence validation. Please correct your clock." );
								return false;
							}
							// If more than 7 days old
							final long week = tomorrow * 7;
							debugMessage( "Last Week=" + week );

							if( diff > week )
							{
								licenceErrorMessage( "The response from the licence validation server appears to be over a week old. Your licence cannot be validated. Please check your system clock and internet connection." );
								return false;
							}
						}
						catch( ParseException pe )
						{
							licenceErrorMessage( "The licence server response date is corrupt." );
							return false;
						}
					}
					else
					{
						// Any other key is stored as a String in licenceData, replacing an entry
						// of the same name from the licence file.
						licenceData.put( k, v );
					}
				}
			}
			//------------------------------------------------------------
			// true if its okay to run
			//------------------------------------------------------------
			return operate;
		}
		catch( IOException ex )
		{
			licenceErrorMessage( "There has been an error validating the AutoView Lecture Capture Live licence key " + ex.toString() );
		}
		return false;
	}
	
	/** Creates default license data for the server demo version. */
	public void setDemoMode()
	{
		licenceData.put( "org", "Demo User" );
		licenceData.put( "date", RELEASE_DATE );
		licenceData.put( "days", DEFAULT_DAYS );
		// 600 days is 51,840,000,000 ms; the L suffix keeps the product from overflowing an int.
		Date d = new Date( RELEASE_DATE.getTime() + DEFAULT_DAYS * 86400000L );
		debugMessage( "Demo mode expire " + d.toString() );
		licenceData.put( "expire", d );
		licenceData.put( "version", 1 );
		licenceData.put( "lastrelease", -1 );
		licenceData.put( "releaseexpire", -1 );
		licenceData.put( "totalhosts", 1 );
		licenceData.put( "reclimit", 1 );
		licenceData.put( "playlimit", 3 );
		licenceData.put( "rectime", 5 );
		licenceData.put( "serverip", -1 );
		licenceData.put( "broadcastmode", true );
	}
	
	/** Re-check the licence every hour, or every 10 minutes when debugging. */
	private class ReCheckLicence
		implements Runnable
	{
		/**
		 * Sleeps first and reloads after, so the first reload comes 10 minutes (debug) or an hour
		 * after start. Each reload rebuilds licenceData and overwrites licenceOK, so a licence
		 * that expires or is renewed takes effect without a restart.
		 */
		@Override
		public void run()
		{
			debugMessage( "Licence key re-check thread started" );
			
			try
			{
				while( cleanUpThreads )
				{
					if( DEBUG )
					{
						Thread.sleep( 600000 );
					}
					else
					{
						Thread.sleep( 3600000 );
					}
					debugMessage( "Recheck Licence Key" );
					licenceOK = loadLicenceKey();
				}
			}
			catch( Exception ex )
			{
				// Reached mainly when the sleep is interrupted; the thread then ends and licenceOK
				// stays false, so connectNormal refuses new clients until the application
				// restarts.
				debugMessage( "Error rechecking licence " + ex.toString() );
				licenceOK = false;
			}
		}
	}
	
	/** Check if an IP address is assigned to this computer. */
	private boolean hasIPAddress( String ipAddress )
		throws SocketException
	{
		// Walks every address of every interface and returns at the first exact text match with
		// the licence value; each address seen is written to the debug log.
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		
		while ( e.hasMoreElements() )
		{
			NetworkInterface ni = e.nextElement();
			Enumeration<InetAddress> inet = ni.getInetAddresses();
			while( inet.hasMoreElements() )
			{
				InetAddress ia = inet.nextElement();
				debugMessage( "Host IP Address found : " + ia.getHostAddress() );
				if( ia.getHostAddress().equals( ipAddress ) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/** Add messages to the licence error list, the debug output and the admin log. */
	public void licenceErrorMessage( String m )
	{
		licenceErrors.append( m + "\n" );
		debugMessage( m );
		addToAdminLog( m );
	}
	
	public void addToAdminLog( String m )
	{
		// Does nothing when the admin log could not be opened; flushing after each line keeps the
		// file current while the server runs.
		if( adminLogWriter != null )
		{
			adminLogWriter.println( new Date().toString() + " - " + m );
			adminLogWriter.flush();
		}
	}

	/**
	 * Normalises the connect parameters, requires a third one (the client type) and stores it as
	 * the "type" attribute that checkAuth, appDisconnect and the admin methods read. "avadmin"
	 * goes to the admin path and every other type to connectNormal. Any exception, such as a
	 * failed cast in later checks, turns into a refused connection.
	 */
	@Override
	public boolean appConnect( IConnection conn, Object[] objs )
	{
		try
		{
			/** Process applicable parameters and prepare them for use. */
			debugMessage( "appConnect to " + conn.getPath() );
			
			Object[] params = processConnectParams( objs, conn );
			
			//------------------------------------------------------------
			// params[0] = avhost.url, the base URL for the VLE
			// params[1] = decrypted auth
			// params[2] = client type, e.g. avadmin or play
			//------------------------------------------------------------
			if( params.length > 2 )
			{
				conn.setAttribute( "type", params[2] );
			}
			else
			{
				debugMessage( "appConnect Failed, insufficient connection data" );
				return false;
			}
				
			if( params[2].equals( "avadmin" ) )
			{
				return connectAdmin( params, conn );
			}
			else
			{
				return connectNormal( params, conn );
			}
		}
		catch( Exception ex )
		{
			debugMessage( "appConnect Failed with the following error " );
			ex.printStackTrace( System.err );
		}
		debugMessage( "appConnect Failed, insufficient connection data" );
		return false;
	}

	/**
	 * Accepts two forms. Either connect arguments [host URL, scrambled auth, client type], whose
	 * auth is unscrambled with xorEncDec, or a tcUrl holding "app-url?host?auth", which becomes
	 * [host, auth, "play"]. In the tcUrl form the auth is passed on without xorEncDec. The
	 * returned array replaces the original.
	 */
	public Object[] processConnectParams( Object[] p, IConnection conn )
	{
		if( DEBUG )
		{
			for( int i=0 ; i<p.length ; i++ )
			{
				System.out.println( "param " + i + " : " + p[i] );
			}
			
			Map m = conn.getConnectParams();
			
			for( Object k : m.keySet() )
			{
				System.out.println( "cparam : " + k + " : " + m.get( k ) );
			}
		}
		
		if( p.length < 2 )
		{
			debugMessage( "No connection data found, looking for it in the URL" );
			
			Map m = conn.getConnectParams();
			Object url = m.get( "tcUrl" );
			StringTokenizer st = new StringTokenizer( url.toString(), "?" );
			// countTokens skips empty parts, so "rtmp-url?host?auth" gives three tokens; one more
			// or one fewer '?' part leaves p as sent.
			if( st.countTokens() == 3 )
			{
				p = new Object[3];
				
				//------------------------------------------------------------
				// Skip the connection URL, the host URL and auth follow it
				//------------------------------------------------------------
				st.nextToken();
				p[0] = st.nextToken();
				p[1] = st.nextToken();
				p[2] = "play";
				debugMessage( "Connection data found in URL" );
			}
		}
		else
		{
			// This branch also runs for a two-element array, which then reaches appConnect without
			// a type and is refused there.
			if( p[1] == null )
			{
				p[1] = "";
			}
			else
			{
				p[1] = xorEncDec( (String)p[1] );
			}
			debugMessage( "decrypted auth='" + p[1] + "'" );
		}
		
		return p;
	}
	
	/** Handles connections from playback and recording clients. */
	public boolean connectNormal( Object[] params, IConnection conn )
	{
		if( ! licenceOK )
		{
			((IServiceCapableConnection)conn).invoke( "licenceError", new Object [] { } );
			licenceErrorMessage( "Connection refused - Licence invalid" );
			return false;
		}

		//------------------------------------------------------------
		// NOTE - Make sure the host URL has a scheme
		//------------------------------------------------------------
		if( ((String)params[0]).indexOf( "://" ) < 0 )
		{
			//------------------------------------------------------------
			// NOTE - Add http:// to the start
			//------------------------------------------------------------
			params[0] = "http://" + params[0];
		}
		Properties props = (Properties)allProperties.get( params[0] );
		if( props == null )
		{
			debugMessage( "Host config " + params[0] + " not found." );
			((IServiceCapableConnection)conn).invoke( "hostConfigError", new Object [] { } );
			return false;
		}
		
		debugMessage( "Host config " + params[0] + " set for stream" );
		conn.setAttribute( "config", props );
		
		// Every stored config has this Boolean, because serverVersionCheck writes it before the
		// config is put into allProperties; checking again on failure lets a host upgraded since
		// startup connect without a restart.
		boolean versionOK = ( (Boolean)props.get( "serverversionok" ) ).booleanValue();
		if( versionOK == false )
		{
			debugMessage( "AutoView version was out of date at last check - rechecking" );
			versionOK = serverVersionCheck( props );
		}
		if( versionOK == false )
		{
			debugMessage( "Host " + params[0] + " has an outdated version of AutoView installed." );
			((IServiceCapableConnection)conn).invoke( "hostConfigError", new Object [] { } );
			return false;
		}
		
		//------------------------------------------------------------
		// Live broadcast clients need a broadcast licence
		//------------------------------------------------------------
		debugMessage( "clientType=" + params[2] );
		// These two types are live-broadcast roles and need broadcastmode true; "avreciever" is
		// spelt as the clients send it.
		if( params[2].equals( "avreciever" ) || params[2].equals( "avbroadcaster" ) )
		{
			if( ! ( (Boolean)licenceData.get( "broadcastmode" ) ).booleanValue() )
			{
				debugMessage( "Rejecting live broadcast connection attempt - server is not licenced for live broadcast" );
				((IServiceCapableConnection)conn).invoke( "licenceError", new Object [] { } );
				return false;
			}
		}

		//------------------------------------------------------------
		// params[1] = decrypted auth
		//------------------------------------------------------------
		debugMessage( "Check authorisation (" + params[1].toString() + ")" );
		// After decoding, the auth text is a list of "f=value" items separated by ';':
		// substring(0,1) takes the field letter and substring(2) skips the one-character
		// separator. For "c=12;x=34;k=KEY", courseID is 12, cmID is 34 and KEY goes to checkAuth.
		// An item shorter than two characters throws, and appConnect turns that into a refusal.
		StringTokenizer stAuth = new StringTokenizer( Base64.decode( params[1].toString() ), ";" );
		while( stAuth.hasMoreTokens() )
		{
			String t = stAuth.nextToken();
			String field = t.substring( 0, 1 );
			String value = t.substring( 2 );
			debugMessage( field + " " + value );

			if( field.equals( "c" ) )
			{
				conn.setAttribute( "courseID", value );
			}
			else if( field.equals( "x" ) )
			{
				conn.setAttribute( "cmID", value );
			}
			else if( field.equals( "k" ) )
			{
				int result = checkAuth( props, conn, value, (String)params[2] );
				if( result == AUTH_FAIL )
				{
					((IServiceCapableConnection)conn).invoke( "authError", new Object [] { } );
					debugMessage( "AuthError, connection rejected" );
					return false;
				}
				else if( result == AUTH_TIMEOUT )
				{
					debugMessage( "Auth timeout error" );
					return false;
				}
			}
			else if( field.equals( "i" ) )
			{
				// The client-reported address is compared only when the host config sets
				// security.ipaddress to "true".
				if( props.get( "security.ipaddress" ).equals( "true" ) && !checkIP( props, conn, value ) )
				{
					debugMessage( "IP Address security check failed, connection rejected" );
					return false;
				}
			}
		}

		debugMessage( "Check bandwidth" );
		// measureBandwidth comes from Red5's ApplicationAdapter; super.appConnect gets the
		// processed parameters, not the raw ones.
		measureBandwidth( conn );
		debugMessage( "Normal AppConnect OK" );
		return super.appConnect( conn, params );
	}

	/** Handles connections from the administration console. */
	public boolean connectAdmin( Object[] objs, IConnection conn )
	{
		debugMessage( "Admin connect in progress" );
		String enabled = adminProps.getProperty( "admin.enable" );

		if( enabled == null || ! enabled.equals( "true" ) )
		{
			((IServiceCapableConnection)conn).invoke( "adminDisabled", new Object [] { } );
			return false;
		}
		
		if( ! adminProps.getProperty( "admin.iprestrict" ).equals( "none" ) )
		{
			if( ! checkAdminIP( conn.getRemoteAddress() ) )
			{
				((IServiceCapableConnection)conn).invoke( "badIP", new Object [] { } );
				return false;
			}
		}

		if( objs[1].equals( adminProps.getProperty( "admin.pw" ) ) )
		{
			conn.setAttribute( "adminauth", true );
			debugMessage( "Admin Connect OK" );
			return super.appConnect( conn, objs );
		}
		else
		{
			((IServiceCapableConnection)conn).invoke( "passwordError", new Object [] { } );
			debugMessage( "Admin connect failed" );
		}
		return false;
	}
	
	/** Check an IP address against a list of IP addresses for the
	 *  administration interface.
	 */
	public boolean checkAdminIP( String userIP )
	{
		String userOct[] = splitIP( userIP.trim() );

		StringTokenizer st = new StringTokenizer( (String)adminProps.get( "admin.iprestrict" ), "," );
		while( st.hasMoreTokens() )
		{
			String t = st.nextToken().trim();
			String[] octet = splitIP( t );
			
			boolean ok = true;
			
			for( int i=0 ; i<octet.length ; i++ )
			{
				if( ! userOct[i].equals( octet[i] ) )
				{
					ok = false;
					break;
				}
			}
			
			if( ok )
			{
				debugMessage( "IP Address match found user=" + userIP + " matches=" + t );
				return true;
			}
		}
		debugMessage( "Admin connect failed, bad IP " + userIP );
		return false;
	}
	
	public String[] splitIP( String ip )
	{
		// Empty parts are dropped by StringTokenizer, so "a..b" splits into two parts and an empty
		// string into none.
		StringTokenizer st = new StringTokenizer( ip, "." );
		String[] octet = new String[st.countTokens()];
		for( int i=0 ; i<octet.length ; i++ )
		{
			octet[i] = st.nextToken();
		}
		return octet;
	}
	
	/**
	 * XOR is its own inverse, so one method both scrambles and unscrambles. The (char) cast keeps
	 * the low 16 bits of each result, so only the low 16 bits of ENC_KEY affect the output.
	 */
	public String xorEncDec( String s )
	{
		StringBuffer result = new StringBuffer();
		for( int i=0 ; i<s.length() ; i++ )
		{
			int c = (int)s.charAt( i );
			result.append( (char)( c ^ ENC_KEY ) );
		}
		return result.toString();
	}

	/**
	 * Accepts when the address a client reports equals the socket's remote address, or when it is
	 * in the host's security.allowedIPs list, which appStart converts to an ArrayList.
	 */
	public boolean checkIP( Properties sp, IConnection conn, String cip )
	{
		if( conn.getRemoteAddress().equals( cip ) )
		{
			debugMessage( "IP address match OK " + cip + " " + conn.getRemoteAddress() );

			return true;
		}
		else
		{
			if( ( (ArrayList<String>)sp.get( "security.allowedIPs" ) ).contains( cip ) )
			{
				debugMessage( "IP address matches known proxy " + cip );

				return true;
			}
		}
		
		debugMessage( "IP addresses do not match, connection rejected " + cip + " " + conn.getRemoteAddress() );
		return false;
	}

	/**
	 * Sends the client type and key to the host's callback, which answers with at least two
	 * whitespace-separated tokens: an address and a status. The address goes through checkIP when
	 * IP security is on. Any status containing "timeout" means AUTH_TIMEOUT; "okplay" grants play
	 * to play and receiver types; "okrec" grants recording to capture and broadcaster types and
	 * play to any other type. Anything else falls through to AUTH_FAIL.
	 */
	public int checkAuth( Properties sp, IConnection conn, String key, String clientType )
	{
		if( sp.get( "auth.type" ).equals( "randomkey" ) )
		{
			debugMessage( "Random key detected " + key );
			
			StringTokenizer st = new StringTokenizer( getCallbackData( sp, "type=" + clientType + "&data=" + key ) );
			// Error text from getCallbackData has several tokens, so it passes this count but
			// fails later: its status token is "in", which matches no case.
			if( st.countTokens() < 2 )
			{
				return AUTH_FAIL; 
			}
			String ipAddr = st.nextToken();
			
			String ok = st.nextToken();

			if( sp.get( "security.ipaddress" ).equals( "true" ) && !checkIP( sp, conn, ipAddr ) )
			{
				return AUTH_FAIL;
			}

			if( ok.indexOf( "timeout" ) > -1 ) return AUTH_TIMEOUT;

			if( ok.equals( "okplay" ) )
			{
				if( conn.getAttribute( "type" ).equals( "play" ) || conn.getAttribute( "type" ).equals( "avreciever" ) )
				{
					return setOKPlay( conn );
				}
			}
			else if( ok.equals( "okrec" ) )
			{
				if( conn.getAttribute( "type" ).equals( "avlivecapture" ) || conn.getAttribute( "type" ).equals( "avbroadcaster" ) )
				{
					return setOKRec( conn );
				}
				else
				{
					return setOKPlay( conn );
				}
			}
		}
		debugMessage( "Valid authorisation not found" );
		return AUTH_FAIL;
	}
	
	/**
	 * Refuses once the current number of play clients reaches playlimit, unless the limit is -1.
	 * With playlimit 3, the fourth simultaneous player gets limitError. Clients are keyed by
	 * "address:port" in both maps, so removeClients and the admin console find them by the same
	 * key.
	 */
	private int setOKPlay( IConnection conn )
	{
		int max = ( (Integer)licenceData.get( "playlimit" ) ).intValue();
		debugMessage( "Checking playlimit allowed=" + max + " current=" + allPlayClients.size() );
		if( allPlayClients.size() >= max && max != -1 )
		{
			((IServiceCapableConnection)conn).invoke( "limitError", new Object [] { } );
			licenceErrorMessage( "Connection refused - playback limit reached" );
			return AUTH_FAIL;
		}
		
		debugMessage( "Playback access authorised" );
		conn.setAttribute( "playauth", "true" );
		String k = conn.getRemoteAddress() + ":" + conn.getRemotePort();
		allPlayClients.put( k, conn );
		allClients.put( conn, k );
		return AUTH_OK;
	}
	
	/**
	 * Works like setOKPlay against reclimit and allRecClients; with reclimit 0 every recorder is
	 * refused, since 0 >= 0. A recorder goes only into the recording map, not the play map.
	 */
	private int setOKRec( IConnection conn )
	{
		int max = ((Integer)licenceData.get( "reclimit" )).intValue();
		debugMessage( "Checking reclimit allowed=" + max + " current=" + allRecClients.size() );
		if( allRecClients.size() >= max && max != -1 )
		{
			((IServiceCapableConnection)conn).invoke( "limitError", new Object [] { } );
			licenceErrorMessage( "Connection refused - recording limit reached" );
			return AUTH_FAIL;
		}
		debugMessage( "Recording and Playback access authorised" );
		conn.setAttribute( "recauth", "true" );
		String k = conn.getRemoteAddress() + ":" + conn.getRemotePort();
		allRecClients.put( k, conn );
		allClients.put( conn, k );
		return AUTH_OK;
	}
	
	/**
	 * Builds the host's callback URL with params appended as given, reads the whole body and
	 * returns it trimmed, using the platform default charset. Failures are returned as error text,
	 * not thrown, so callers rely on their own parsing to reject them.
	 */
	public String getCallbackData( Properties sp, String params )
	{
		try
		{
			URL callback = new URL( sp.get( "avhost.url" ) + "/mod/autoview/callback.php?" + params );
			debugMessage( "Calling : " + callback.toString() );
			URLConnection cb = callback.openConnection();
			InputStream is = cb.getInputStream();
			// Read the whole response, available() only reports what is buffered
			ByteArrayOutputStream allData = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while( ( len = is.read( buf ) ) != -1 )
			{
				allData.write( buf, 0, len );
			}
			String s = new String( allData.toByteArray() ).trim();
			debugMessage( "Callback data=" + s );
			is.close();
			return s;
		}
		catch( MalformedURLException mux )
		{
			debugMessage( "Error in server callback " + mux.toString() );
			return "Error in server callback " + mux.toString();
		}
		catch( IOException iox )
		{
			debugMessage( "Error in server callback " + iox.toString() );
			return "Error in server callback " + iox.toString();
		}
	}
	
	/** Triggered when a client disconnects from this server. */
	@Override
	public void appDisconnect( IConnection conn )
	{
		debugMessage( "appDisconnect" );
		if( ! "admin".equals( conn.getAttribute( "type" ) ) )
		{
			removeClients( conn );
		}
		if( "avbroadcaster".equals( conn.getAttribute( "type" ) ) && conn.getAttribute( "streamfile" ) != null )
		{
			renameFlashFile( conn.getAttribute( "streamfile" ).toString() );
		}
		super.appDisconnect( conn );
	}
	
	/**
	 * Starts a DemoTimer unless rectime is -1, records the stream in activeStreams and stores the
	 * file name on the connection so appDisconnect can rename it. Other methods look streams up
	 * with AVFileName.getFilename(..., ".flv"), so that must give the same string as
	 * getSaveFilename for lookups to find the stream.
	 */
	@Override
	public void streamBroadcastStart( IBroadcastStream stream )
	{
		debugMessage( "Broadcast start detected " + stream.getSaveFilename() );

		int limit = ( (Integer)licenceData.get( "rectime" ) ).intValue();
		if( limit > -1 )
		{
			new DemoTimer( limit, stream );
		}
		ClientBroadcastStream cbs = (ClientBroadcastStream)stream;
		debugMessage( "Adding active stream " + stream.getSaveFilename() );
		activeStreams.put( stream.getSaveFilename(), cbs );
		cbs.getConnection().setAttribute( "streamfile", stream.getSaveFilename() );
		new ClientCountUpdate( cbs );
		super.streamBroadcastStart( stream );
	}
	
	public void renameFlashFile( String streamName )
	{
		System.out.println( "Renaming " + streamName );
		File fl = new File( streamName );
		
		// Only a non-empty file is renamed. The base drops the last four characters (the ".flv"),
		// and the first free suffix is chosen: "lecture.flv" becomes "lecture_1.flv", or
		// "lecture_2.flv" when that exists. The "lecture.flv.meta" file is then deleted.
		if( fl.exists() && fl.length() > 0 )
		{
			String base = fl.getName().substring( 0, fl.getName().length() - 4 );
			int count = 1;
			File newFl = new File( fl.getParent(), base + "_" + count + ".flv" );
			while( newFl.exists() )
			{
				count++;
				newFl = new File( fl.getParent(), base + "_" + count + ".flv" );
			}
			fl.renameTo( newFl );
			
			File meta = new File( streamName + ".meta" );
			if( meta.exists() )
			{
				meta.delete();
			}
		}
	}
	
	@Override
	public void streamBroadcastClose( IBroadcastStream stream )
	{
		debugMessage( "Broadcast close detected" );
		// Removes the stream by its save filename so later count updates and comments no longer
		// reach it.
		activeStreams.remove( stream.getSaveFilename() );
		super.streamBroadcastClose( stream );
	}

	/**
	 * Both play hooks go through streamPlay so playMap is updated the same way for playlist and
	 * single-item streams.
	 */
	@Override
	public void streamPlaylistItemPlay( IPlaylistSubscriberStream stream, IPlayItem item, boolean isLive )
	{
		streamPlay( stream, item, isLive );
		super.streamPlaylistItemPlay( stream, item, isLive );
	}
	
	public void streamPlayItemPlay( ISubscriberStream stream, IPlayItem item, boolean isLive )
	{
		streamPlay( stream, item, isLive );
	}
	
	/**
	 * Starts a DemoTimer at twice rectime (5 minutes gives a 10-minute playback limit), adds the
	 * client's "address:port" to the playMap list for the item's file and, if that file is a live
	 * broadcast, refreshes its viewer count. The file name comes from the connection local to the
	 * current thread. Errors are logged and ignored, so playback goes on.
	 */
	private void streamPlay( ISubscriberStream stream, IPlayItem item, boolean isLive )
	{
		debugMessage( "Playlist item play \"" + item.getName() + "\"" );
		
		try
		{
			//------------------------------------------------------------
			// Limit demo clients to demo mode time
			//------------------------------------------------------------
			int val = ( (Integer)licenceData.get( "rectime" ) ).intValue();
			if( val > -1 )
			{
				new DemoTimer( val*2, stream );
			}

			IStreamCapableConnection conn = stream.getConnection();
			String stringKey = conn.getRemoteAddress() + ":" + conn.getRemotePort();
			String filename = AVFileName.getFilename( Red5.getConnectionLocal(), item.getName(), ".flv" );
			
			Vector playVector = playMap.get( filename );
			if( playVector == null )
			{
				playVector = new Vector();
				playMap.put( filename, playVector );
				debugMessage( filename + " vector added" );
			}
			// The Vector allows duplicates, so a client that starts the same item twice is listed
			// twice and needs two removals.
			playVector.add( stringKey );
			conn.setAttribute( "playitem", item );
			
			ClientBroadcastStream cbs = activeStreams.get( filename );
			if( cbs != null )
			{
				new ClientCountUpdate( cbs );
			}
			else
			{
				debugMessage( "Active broadcast stream for " + filename + " not valid" );
			}
		}
		catch( Exception ex )
		{
			debugMessage( "streamPlaylistItemPlay " + ex.toString() );
		}
	}

	/** Limit the stream time in demo mode. */
	private class DemoTimer
		implements Runnable
	{
		private IStream realStream;
		private int realLimit;
			
		private DemoTimer( int limit, IStream stream )
		{
			realStream = stream;
			realLimit = limit;
			new Thread( this ).start();
		}
		
		@Override
		public void run()
		{
			try
			{
				Thread.sleep( realLimit*1000*60 );
			}
			catch( InterruptedException ie ) {}
			
			debugMessage( "Demo mode - stream stop" );
			// For a broadcast, the client is told the limit through recordingTimeLimit and the
			// stream is taken out of activeStreams before being stopped.
			if( realStream instanceof ClientBroadcastStream )
			{
				ClientBroadcastStream s = (ClientBroadcastStream)realStream;
				IStreamCapableConnection c = s.getConnection();
				if( c instanceof IServiceCapableConnection )
				{
					debugMessage( "Sending demo end message " + s.getSaveFilename() );
					((IServiceCapableConnection)c).invoke( "recordingTimeLimit", new Object[] { realLimit } );
					activeStreams.remove( s.getSaveFilename() );
				}
			}
			// For a playlist viewer, the first item is taken out of playMap so the viewer no
			// longer receives comments; every kind of stream is then stopped and closed.
			if( realStream instanceof PlaylistSubscriberStream )
			{
				PlaylistSubscriberStream s = (PlaylistSubscriberStream)realStream;
				if( s.getItem( 0 ) != null && s.getConnection() != null )
				{
					removeFromPlaymap( s.getItem( 0 ), s.getConnection() );
				}
			}
			realStream.stop();
			realStream.close();
		}
			
	}
	
	@Override
	public void streamPlaylistItemStop( IPlaylistSubscriberStream stream, IPlayItem item )
	{
		streamPlayItemStop( stream, item );
		super.streamPlaylistItemStop( stream, item );
	}
	
	public void streamPlayItemStop( ISubscriberStream stream, IPlayItem item )
	{
		debugMessage( "Playlist item stop " + item.getName() );
		removeFromPlaymap( item, stream.getConnection() );
	}
	
	/**
	 * A pause is treated like a stop for playMap, so a paused viewer receives no comments and is
	 * not counted until a new play event adds it back.
	 */
	@Override
	public void streamPlaylistVODItemPause( IPlaylistSubscriberStream stream, IPlayItem item, int position )
	{
		debugMessage( "Playlist VOD pause " + item.getName() );
		removeFromPlaymap( item, stream.getConnection() );
		super.streamPlaylistVODItemPause( stream, item, position );
	}
	
	/**
	 * Drops the connection from all three client maps; the id is null for connections never
	 * authorised (for example admin logins), which only skips the two id-keyed maps. Any current
	 * play item is then taken out of playMap.
	 */
	private void removeClients( IConnection conn )
	{
		try
		{
			String id = allClients.get( conn );
			debugMessage( "Removing " + id + " from client lists" ); 
			allClients.remove( conn );
			if( id == null )
			{
				debugMessage( "ID is null" );
			}
			else
			{
				allRecClients.remove( id );
				allPlayClients.remove( id );
			}

			Object itemObj = conn.getAttribute( "playitem" );
			if( itemObj != null )
			{
				IPlayItem item = (IPlayItem)itemObj;
				removeFromPlaymap( item, conn );
			}
		}
		catch( Exception ex )
		{
			debugMessage( "removeFromPlaymap error" );
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes one occurrence of this connection's key from the file's viewer list, drops the list
	 * when it becomes empty so playMap never holds empty lists, and refreshes the broadcaster's
	 * count when the file is live.
	 */
	private void removeFromPlaymap( IPlayItem item, IConnection conn )
	{
		try
		{
			debugMessage( "Removing " + item.getName() + " from playMap" );
			
			String stringKey = conn.getRemoteAddress() + ":" + conn.getRemotePort();
			String filename = AVFileName.getFilename( conn, item.getName(), ".flv" );
			
			Vector playVector = playMap.get( filename );
			if( playVector != null )
			{
				playVector.remove( stringKey );
				if( playVector.size() == 0 )
				{
					playMap.remove( filename );
					debugMessage( filename + " vector removed" );
				}
			}
			else
			{
				debugMessage( "Can't find " + filename + " in playmap" );
			}
			
			ClientBroadcastStream cbs = activeStreams.get( filename );
			if( cbs != null )
			{
				new ClientCountUpdate( cbs );
			}
			else
			{
				debugMessage( "Broadcast stream for " + filename + " not valid" );
			}
		}
		catch( Exception ex )
		{
			debugMessage( "removeFromPlaymap " );
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the file name without its last extension; a leading dot (index 0) is kept, so
	 * ".hidden" is returned whole.
	 */
	private String getFileName( String path )
	{
		File file = new File( path );

		String name = file.getName();
		int dot = name.lastIndexOf(".");
		if( dot > 0 )
		{
			return name.substring( 0, dot );
		}
		return name;
	}
	
	/**
	 * Registered as the "comms" service, so clients call these methods by name; each runs on a
	 * Red5 thread where Red5.getConnectionLocal() is the calling client.
	 */
	public class CommHandler
	{
		/**
		 * Uses exact double comparison. Capture and broadcaster clients get -1 when the server
		 * version they report equals VERSION, otherwise VERSION; receivers get VERSION only when
		 * they report a newer server than this one, otherwise -1; unknown types always get
		 * VERSION.
		 */
		public double versionCheck( String clientType, double clientVersion, double serverVersion )
		{
			debugMessage( "Version check for " + clientType + " clientVersion=" + clientVersion + " serverVersion=" + serverVersion );
			
			if( clientType.equals( "avbroadcaster" ) || clientType.equals( "avlivecapture" ) )
			{
				// -1 when the reported server version matches this version
				if( serverVersion == VERSION )
				{
					return -1;
				}
				return VERSION;
			}
			else if( clientType.equals( "avreciever" ) )
			{
				// Return this version when the reported server version is newer
				if( VERSION < serverVersion )
				{
					return VERSION;
				}
				return -1;
			}
			debugMessage( "Version check clientType not recognised" );
			return VERSION;
		}
		
		public void broadcastStop( String streamName )
		{
			// Only connections that setOKRec marked with recauth may trigger a rename.
			if( ! "true".equals( Red5.getConnectionLocal().getAttribute( "recauth" ) ) )
			{
				return;
			}
			String filename = AVFileName.getFilename( Red5.getConnectionLocal(), streamName, ".flv" );
			renameFlashFile( filename );
		}

		/**
		 * Delivers a comment first to the broadcaster of the stream, if it is live, then to every
		 * viewer listed for the file in playMap through sendInfo.
		 */
		public void sendComment( String commentID, String commentBody, String streamName )
		{
			debugMessage( "Comment for " + streamName );
			
			//------------------------------------------------------------
			// Max priority for comments, everything else suffers
			//------------------------------------------------------------
			Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
			String filename = AVFileName.getFilename( Red5.getConnectionLocal(), streamName, ".flv" );
			
			ClientBroadcastStream cbs = activeStreams.get( filename );
			if( cbs == null )
			{
				debugMessage( "Can't find broadcast client for " + filename );
			}
			else
			{
				IStreamCapableConnection conn = cbs.getConnection();
				if( conn instanceof IServiceCapableConnection )
				{
					debugMessage( "Sending comment to broadcast client " + cbs.getSaveFilename() );
					((IServiceCapableConnection)conn).invoke( "addComment", new Object[] { commentID, commentBody } );
				}
			}
			sendInfo( "addComment", new Object[] { commentID, commentBody }, filename );
		}
		
		private void sendInfo( String which, Object[] msgObj, String filename )
		{
			debugMessage( "Sending " + which + " for " + filename );
			try
			{
				Vector playVector = playMap.get( filename );
				if( playVector == null )
				{
					debugMessage( "No clients for \"" + filename + "\"" );
					return;
				}
				// Iterates over a copy so entries can be removed from playVector during the loop.
				// A key not found in allPlayClients, or whose connection is closed, is treated as
				// gone and removed, so recorders listed as viewers are pruned here.
				for( Enumeration e = new Vector( playVector ).elements(); e.hasMoreElements(); )
				{
					String stringKey = (String)e.nextElement();
					IServiceCapableConnection conn = (IServiceCapableConnection)allPlayClients.get( stringKey );
					if( conn != null && conn.isConnected() )
					{
						conn.invoke( which, msgObj );
					}
					else
					{
						debugMessage( stringKey + " is not connected or null" );
						playVector.remove( stringKey );
					}
				}
			}
			catch( Exception ex )
			{
				debugMessage( "slideTrigger error" );
				ex.printStackTrace( System.err );
			}
			debugMessage( "Done Sending " + which + " for " + filename );
		}
		
		/** Rename any existing recording for the stream and remove its
		 *  meta data file before broadcasting starts.
		 */
		public boolean prepareToBroadcast( String streamName )
		{
			debugMessage( "Prepare broadcast for " + streamName );
			// Connections without recording rights get false, and no file is renamed.
			if( ! "true".equals( Red5.getConnectionLocal().getAttribute( "recauth" ) ) )
			{
				return false;
			}
			String path = AVFileName.getFilename( Red5.getConnectionLocal(), streamName, ".flv" );
			renameFlashFile( path );
			
			return true;
		}
		
		public String getRed5Version()
		{
			return Red5.getVersion();
		}
	}
	
	/**
	 * Waits 700 ms at minimum priority, then sends a count to every broadcast in activeStreams.
	 */
	private class AllClientCountUpdate
		implements Runnable
	{
		
		private AllClientCountUpdate()
		{
			new Thread( this ).start();
		}
		
		@Override
		public void run()
		{
			//------------------------------------------------------------
			// Turn priority down to lowest.
			//------------------------------------------------------------
			Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
			try
			{
				//------------------------------------------------------------
				// Wait for 700ms before continuing.
				//------------------------------------------------------------
				Thread.sleep( 700 );
			}
			catch(  InterruptedException ie ) {}
			//------------------------------------------------------------
			// Send the client count to all active streams
			//------------------------------------------------------------
			Enumeration m = activeStreams.elements();
			while( m.hasMoreElements() )
			{
				sendClientCount( (ClientBroadcastStream)m.nextElement() );
			}
		}
		
	}
	
	/**
	 * Each play, stop or broadcast event creates one of these; the thread waits 700 ms at minimum
	 * priority before reading the subscriber count, so the count is read after the event has been
	 * handled.
	 */
	private class ClientCountUpdate
		implements Runnable
	{
		private ClientBroadcastStream cbs;
		
		private ClientCountUpdate( ClientBroadcastStream cbs )
		{
			this.cbs = cbs;
			new Thread( this ).start();
		}
		
		@Override
		public void run()
		{
			Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
			try
			{
				Thread.sleep( 700 );
			}
			catch( InterruptedException ie ) {}
			sendClientCount( cbs );
		}
	}
	
	/** Send the number of active subscribers to a Flash client. */
	private void sendClientCount( ClientBroadcastStream cbs )
	{
		//------------------------------------------------------------
		// Getting Active Subscribers returns 1 to high
		//------------------------------------------------------------
		int val = cbs.getActiveSubscribers()-1;
		
		IStreamCapableConnection conn = cbs.getConnection();
		// Only connections that accept service calls can receive updateClientCount; others are
		// only logged.
		if( conn instanceof IServiceCapableConnection )
		{
			debugMessage( "Sending client count (" + val + ") update for " + cbs.getSaveFilename() );
			((IServiceCapableConnection)conn).invoke( "updateClientCount", new Object[] { val } );
		}
		else
		{
			debugMessage( "Can't send client count for " + cbs.getSaveFilename() );
		}
	}
	
	/**
	 * Registered as the "admin" service before the licence loads, so an administrator can read
	 * licence errors even when the rest of startup stopped. Every method here goes through
	 * checkAuth before reading or acting.
	 */
	public class AdminMethods
	{

		/** Return the server version and release date. */
		public String getServerVersion()
		{
			if( ! checkAuth() )
			{
				return "You are not authorised to view this information";
			}
			return VERSION + " released on " + RELEASE_DATE_STRING;
		}

		/**
		 * Reads the typed values that loadLicenceKey or setDemoMode stored; if a value is missing
		 * or of another type the cast fails and "Licence error" is returned. Limits of zero or
		 * less are shown as "No Limit".
		 */
		public String getLicenceData()
		{
			debugMessage( "Licence data request" );
			if( ! checkAuth() )
			{
				return "You are not authorised to view this information";
			}
			
			DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM );
			
			try
			{
				StringBuffer licData = new StringBuffer( "Issued to : " + licenceData.get( "org" ) + "\n" );
				
				licData.append( "Issue date : " + df.format( (Date)licenceData.get( "date" ) ) + "\n" );
				if( ( (Integer)licenceData.get( "days" ) ).intValue() > 0 )
				{
					licData.append( "Expires on : " + df.format( (Date)licenceData.get( "expire" ) ) + "\n" );
				}
				else
				{
					licData.append( "Expires on : never\n" );
				}
							
				if( ( (Integer)licenceData.get( "lastrelease" ) ).intValue() > 0 )
				{
					licData.append( "For all " + licenceData.get( "version" ) + ".x versions issued up to " + df.format( (Date)licenceData.get( "releaseexpire" ) ) + ".\n" );
				}
				else
				{
					licData.append( "For all " + licenceData.get( "version" ) + ".x versions.\n" );
				}

				if( ( (Boolean)licenceData.get( "broadcastmode" ) ).booleanValue() )
				{
					licData.append( "Licenced for Recording and Broadcasting.\n" );
				}
				else
				{
					licData.append( "Licenced for Recording only\n" );
				}

				// Demo mode stores serverip as the number -1
				if( "-1".equals( String.valueOf( licenceData.get( "serverip" ) ) ) )
				{
					licData.append( "No server IP address restrictions.\n" );
				}
				else
				{
					licData.append( "For use on server IP : " + licenceData.get( "serverip" ) + "\n" );
				}
				

				int val = ( (Integer)licenceData.get( "totalhosts" ) ).intValue();
				if( val > 0 )
				{
					licData.append( "Total VLE hosts allowed : " + val + "\n" );
				}
				else
				{
					licData.append( "Total VLE hosts allowed : No Limit\n" );
				}

				val = ( (Integer)licenceData.get( "reclimit" ) ).intValue();
				if( val > 0 )
				{
					licData.append( "Maximum simultaneous recording streams : " + val + "\n" );
				}
				else
				{
					licData.append( "Maximum simultaneous recording streams : No Limit\n" );
				}

				val = ( (Integer)licenceData.get( "playlimit" ) ).intValue();
				if( val > 0 )
				{
					licData.append( "Maximum simultaneous playback streams : " + val + "\n" );
				}
				else
				{
					licData.append( "Maximum simultaneous playback streams : No Limit\n" );
				}

				val = ( (Integer)licenceData.get( "rectime" ) ).intValue();
				if( val > 0 )
				{
					licData.append( "Maximum recording time : " + val + " minutes\n" );
				}
				else
				{
					licData.append( "Maximum recording time : No Limit\n" );
				}
				return licData.toString();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				return "Licence error";
			}
		}
		
		/** Return the licence errors. */
		public String getLicenceErrors()
		{
			debugMessage( "Licence error request" );
			if( ! checkAuth() )
			{
				return "You are not authorised to view this information";
			}
			return licenceErrors.toString();
		}
		
		public void disconnectPlayClient( String key )
		{
			debugMessage( "Admin playback disconnect request for " + key );
			disconnectClient( allPlayClients, key );
		}
		
		public void disconnectRecordClient( String key )
		{
			debugMessage( "Admin recording disconnect request for " + key );
			disconnectClient( allRecClients, key );
		}
		
		/**
		 * Play clients are closed directly; any other type is asked to close itself through an
		 * adminDisconnect callback.
		 */
		private void disconnectClient( Hashtable hs, String key )
		{
			if( ! checkAuth() )
			{
				return;
			}
			IServiceCapableConnection conn = (IServiceCapableConnection)hs.get( key );
			if( conn.getAttribute( "type" ).equals( "play" ) )
			{
				conn.close();
			}
			else
			{
				conn.invoke( "adminDisconnect", new Object[] {} );
			}
		}
		
		public String[] getPlaybackClients()
		{
			debugMessage( "Playback client request" );
			if( ! checkAuth() )
			{
				return new String[0];
			}
			return convertMap( allPlayClients );
		}

		public String[] getRecordingClients()
		{
			debugMessage( "Recording clients request" );
			if( ! checkAuth() )
			{
				return new String[0];
			}
			return convertMap( allRecClients );
		}
		
		/**
		 * Returns the "address:port" keys as they stand when called, in the table's own order.
		 */
		private String[] convertMap( Hashtable hs )
		{
			if( hs != null )
			{
				try
				{
					String[] data = new String[hs.size()];
					Enumeration m = hs.keys();
					int count = 0;
					while( m.hasMoreElements() )
					{
						String key = (String)m.nextElement();
						data[count] = key;
						count++;
					}
					return data;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			return new String[0];
		}
		
		/**
		 * Checks the calling connection: only type "avadmin" with adminauth set by connectAdmin
		 * counts as authorised.
		 */
		private boolean checkAuth()
		{
			IConnection conn = Red5.getConnectionLocal();

			debugMessage( conn.getAttribute( "type" ) + " " + conn.getBoolAttribute( "adminauth" ) );
			if( conn.getAttribute( "type" ).equals( "avadmin" ) )
			{
				return conn.getBoolAttribute( "adminauth" );
			}
			return false;
		}
	}

	/**
	 * Static so the static licence and parsing code can log too; prints to standard output and,
	 * when the debug log opened, appends a timestamped line and flushes it.
	 */
	public static void debugMessage( String s )
	{
		if( DEBUG )
		{
			System.out.println( "***AVLive*** : " + s );
			if( debugLogWriter != null )
			{
				debugLogWriter.println( new Date().toString() + " - " + s );
				debugLogWriter.flush();
			}
		}
	}
}
