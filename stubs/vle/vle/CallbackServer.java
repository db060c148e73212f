/*
 * Stand-in for the VLE's callback (a host config's avhost.url), not the VLE's code: a small HTTP server
 * that answers, on any path, the module version request (version=true) and the key requests
 * (type=CLIENTTYPE&data=KEY) from a keys file. A line "version N" gives the module version; a line
 * "KEY IP WORD" gives the answer "IP WORD" to that key. The file is read at each request.
 */
package vle;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class CallbackServer
{
	/** Usage: CallbackServer PORT KEYSFILE */
	public static void main( String[] args )
		throws IOException
	{
		start( Integer.parseInt( args[0] ), new File( args[1] ) );
		System.out.println( "VLE stand-in on http://localhost:" + args[0] + ", keys from " + args[1] );
	}

	/** Port 0 takes a free port: the server's getAddress() tells which. */
	public static HttpServer start( int port, File keys )
		throws IOException
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		server.createContext( "/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String answer = answer( query == null ? "" : query, keys );
			System.out.println( "VLE " + exchange.getRequestURI() + " -> " + answer );
			byte[] body = answer.getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		return server;
	}

	private static String answer( String query, File keys )
		throws IOException
	{
		String wanted = null;
		for( String pair : query.split( "&" ) )
		{
			if( pair.equals( "version=true" ) )
			{
				wanted = "version";
			}
			else if( pair.startsWith( "data=" ) )
			{
				wanted = pair.substring( "data=".length() );
			}
		}
		for( String line : Files.readAllLines( keys.toPath() ) )
		{
			String[] fields = line.trim().split( "\\s+", 2 );
			if( fields.length == 2 && fields[0].equals( wanted ) )
			{
				return fields[1];
			}
		}
		return "unknown";
	}
}
