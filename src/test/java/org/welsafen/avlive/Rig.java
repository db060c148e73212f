package org.welsafen.avlive;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.red5.server.ConsoleHost;

import com.sun.net.httpserver.HttpServer;

import vle.CallbackServer;

/**
 * A webapp folder of a test's own under target/test-webapps, with the red5-web.xml of webapps/avLive,
 * loaded by the Red5 stand-in host, with the VLE stand-in on a free port of this machine beside it.
 */
class Rig
{
	/**
	 * Holds every rig made, started or not, so that closeAll can stop them all after each test.
	 */
	private static final List<Rig> open = new ArrayList<Rig>();

	final File dir;
	final String vleUrl;
	HttpServer vle;
	ConsoleHost host;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Settings are host config lines that replace the defaults. */
	Rig( String name, String... settings )
		throws Exception
	{
		// Cleared first so that files from an earlier run cannot change a test.
		dir = new File( "target/test-webapps/" + name ).getAbsoluteFile();
		delete( dir );
		new File( dir, "WEB-INF/log" ).mkdirs();
		new File( dir, "streams" ).mkdirs();
		write( "WEB-INF/red5-web.xml", new String( Files.readAllBytes( new File( "webapps/avLive/WEB-INF/red5-web.xml" ).toPath() ) ) );
		write( "WEB-INF/admin.properties", "admin.enable=true\nadmin.pw=secret\nadmin.iprestrict=127.0.0\n" );
		write( "keys.txt", "version 2012100901\nplay 127.0.0.1 okplay\nrec 127.0.0.1 okrec\nstale 127.0.0.1 timeout\n" );
		// Port 0 takes any free port, and vleUrl reads back the one that was chosen.
		vle = CallbackServer.start( 0, new File( dir, "keys.txt" ) );
		vleUrl = "http://localhost:" + vle.getAddress().getPort();
		write( "WEB-INF/hosts/vle.properties", "avhost.url=" + vleUrl + "\navhost.type=moodle\nlocal.url=http://localhost/avLive\n"
			+ "streams.dirroot=" + new File( dir, "streams" ) + "\nauth.type=randomkey\nsecurity.play=false\nsecurity.record=false\n"
			+ "security.ipaddress=false\nsecurity.allowedIPs=\n" + String.join( "\n", settings ) );
		open.add( this );
	}

	/** Loads the webapp and calls appStart, which must succeed. */
	Rig start()
		throws Exception
	{
		host = new ConsoleHost( dir, dir.getPath(), new PrintStream( out, true ) );
		assertTrue( host.start() );
		return this;
	}

	static void closeAll()
	{
		for( Rig r : open )
		{
			r.vle.stop( 0 );
			// host stays null for a rig that was never started.
			if( r.host != null )
			{
				r.host.stop();
			}
		}
		open.clear();
	}

	void write( String path, String text )
		throws IOException
	{
		File f = new File( dir, path );
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	String read( String path )
		throws IOException
	{
		return new String( Files.readAllBytes( new File( dir, path ).toPath() ) );
	}

	void run( String... lines )
	{
		for( String line : lines )
		{
			host.command( line );
		}
	}

	/** The auth argument of a Flash client of course 101 with the VLE's key. */
	static String auth( String key )
	{
		// Built with the app's own xorEncDec, so the tests keep up with changes to it.
		return new Application().xorEncDec( tcAuth( key ) );
	}

	/** The auth as it stands in a tcUrl. */
	static String tcAuth( String key )
	{
		return Base64.getEncoder().encodeToString( ( "c:101;x:5;k:" + key + ";i:127.0.0.1" ).getBytes() );
	}

	void connect( String id, int port, String key, String type )
	{
		connect( id, port, key, type, "-" );
	}

	void connect( String id, int port, String key, String type, String swfUrl )
	{
		// tcUrl is "-", and the connect arguments are the VLE URL, the encoded auth and the client
		// type.
		run( "connect " + id + " 127.0.0.1 " + port + " " + swfUrl + " - " + vleUrl + " " + auth( key ) + " " + type );
	}

	void admin( String id, String address, String password )
	{
		// Admin clients always use port 5001, a tcUrl of "-" and the arguments x, the encoded
		// password and avadmin.
		run( "connect " + id + " " + address + " 5001 - - x " + new Application().xorEncDec( password ) + " avadmin" );
	}

	String out()
	{
		return out.toString();
	}

	void has( String... texts )
	{
		for( String text : texts )
		{
			assertTrue( "expected '" + text + "' in:\n" + out(), out().contains( text ) );
		}
	}

	/** Waits up to 5 seconds for each line to stand in the output. */
	void expect( String... lines )
		throws InterruptedException
	{
		for( String line : lines )
		{
			expect( line, 1 );
		}
	}

	/** Waits up to 5 seconds for the line to stand in the output that many times. */
	void expect( String line, int times )
		throws InterruptedException
	{
		// 50 tries of 100 ms give the 5 seconds.
		for( int i=0 ; i<50 && count( line ) < times ; i++ )
		{
			Thread.sleep( 100 );
		}
		assertTrue( "expected " + times + " x '" + line + "' in:\n" + out(), count( line ) >= times );
	}

	private int count( String line )
	{
		int n = 0;
		for( String l : out().split( "\n" ) )
		{
			// Matches whole lines only; has() is the check for text within a line.
			n += l.equals( line ) ? 1 : 0;
		}
		return n;
	}

	private static void delete( File f )
	{
		File[] inside = f.listFiles();
		for( int i=0 ; inside != null && i<inside.length ; i++ )
		{
			delete( inside[i] );
		}
		f.delete();
	}
}
