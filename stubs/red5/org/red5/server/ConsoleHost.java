/*
 * Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: a console host. It loads
 * webapps/NAME as Red5 does, from its WEB-INF/red5-web.xml, calls appStart, then turns each line read
 * from standard input into a Flash client's action. README.md lists the lines.
 */
package org.red5.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IPlayItem;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlaylistSubscriberStream;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConsoleHost
{
	private static final Pattern UNICODE_ESCAPE = Pattern.compile( "\\\\u([0-9a-fA-F]{4})" );

	private final Scope scope;
	private final ApplicationAdapter app;
	private final IStreamFilenameGenerator generator;
	private final PrintStream out;
	private final Map<String,Client> clients = new HashMap<String,Client>();
	/** The streams being published live, by name. */
	private final Map<String,ClientBroadcastStream> live = new ConcurrentHashMap<String,ClientBroadcastStream>();

	/** Makes the beans of the webapp folder; the app's scope has the path scopePath and the folder's name. */
	public ConsoleHost( File webapp, String scopePath, PrintStream out )
		throws Exception
	{
		this.out = out;
		scope = new Scope( scopePath, webapp.getName() );
		Map<String,Object> beans = new HashMap<String,Object>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( new File( webapp, "WEB-INF/red5-web.xml" ) ).getElementsByTagName( "bean" );
		for( int i=0 ; i<list.getLength() ; i++ )
		{
			Element bean = (Element)list.item( i );
			String id = bean.getAttribute( "id" );
			if( id.equals( "web.handler" ) || id.equals( "streamFilenameGenerator" ) || id.endsWith( ".service" ) )
			{
				// Unlike Red5, which builds every bean of red5-web.xml through Spring and sets its
				// properties and references, this stub makes only the handler, the filename
				// generator and the .service beans. It makes each with its no-argument constructor
				// and ignores their property elements.
				beans.put( id, Class.forName( bean.getAttribute( "class" ) ).getConstructor().newInstance() );
			}
			if( id.endsWith( ".service" ) )
			{
				scope.registerServiceHandler( id.substring( 0, id.length() - ".service".length() ), beans.get( id ) );
			}
		}
		app = (ApplicationAdapter)beans.get( "web.handler" );
		generator = (IStreamFilenameGenerator)beans.get( "streamFilenameGenerator" );
	}

	/** Loads webapps/NAME of the working directory, NAME being the first argument. */
	public static void main( String[] args )
		throws Exception
	{
		ConsoleHost host = new ConsoleHost( new File( "webapps", args[0] ), "/default", System.out );
		System.out.println( "appStart: " + host.start() );
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
		for( String line = in.readLine() ; line != null && ! line.trim().equals( "quit" ) ; line = in.readLine() )
		{
			host.command( line );
		}
		host.stop();
		System.exit( 0 );
	}

	public boolean start()
	{
		return app.appStart( scope );
	}

	public void stop()
	{
		app.appStop( scope );
	}

	/** Carries out one console line on behalf of the client that it names. */
	public void command( String line )
	{
		String[] w = line.trim().split( " +" );
		if( w.length < 2 || w[0].startsWith( "#" ) )
		{
			return;
		}
		for( int i=0 ; i<w.length ; i++ )
		{
			w[i] = UNICODE_ESCAPE.matcher( w[i] ).replaceAll(
				m -> Matcher.quoteReplacement( String.valueOf( (char)Integer.parseInt( m.group( 1 ), 16 ) ) ) );
		}
		try
		{
			Client c = w[0].equals( "connect" ) ? new Client( w ) : clients.get( w[1] );
			if( c == null )
			{
				say( w[1] + " is not connected" );
				return;
			}
			Red5.setConnectionLocal( c );
			switch( w[0] )
			{
				case "connect": connect( c, Arrays.copyOfRange( w, 6, w.length, Object[].class ) ); break;
				case "call": call( c, w[2], Arrays.copyOfRange( w, 3, w.length, Object[].class ) ); break;
				case "publish": publish( c, w[2] ); break;
				case "play": play( c, w[2] ); break;
				case "unpublish": if( c.publishing != null ) c.publishing.close(); break;
				case "stop": if( c.playing != null ) c.playing.stop(); break;
				case "pause": if( c.playing != null ) app.streamPlaylistVODItemPause( c.playing, c.playing.getItem( 0 ), 0 ); break;
				case "disconnect": c.close(); break;
				default: say( "unknown command " + w[0] );
			}
		}
		catch( Exception e )
		{
			say( w[1] + " error: " + ( e instanceof InvocationTargetException ? e.getCause() : e ) );
		}
		finally
		{
			Red5.setConnectionLocal( null );
		}
	}

	private void connect( Client c, Object[] args )
	{
		clients.put( c.id, c );
		if( app.appConnect( c, args ) )
		{
			say( c.id + " connected" );
		}
		else
		{
			c.connected = false;
			clients.remove( c.id );
			say( c.id + " rejected" );
		}
	}

	/** Calls the public method of that name and argument count on the service handler. */
	private void call( Client c, String target, Object[] args )
		throws Exception
	{
		int dot = target.indexOf( '.' );
		Object handler = scope.handlers.get( target.substring( 0, Math.max( dot, 0 ) ) );
		for( Method m : handler == null ? new Method[0] : handler.getClass().getMethods() )
		{
			Class<?>[] types = m.getParameterTypes();
			if( m.getName().equals( target.substring( dot + 1 ) ) && types.length == args.length )
			{
				for( int i=0 ; i<args.length ; i++ )
				{
					String s = (String)args[i];
					args[i] = types[i] == int.class ? Integer.valueOf( s ) : types[i] == double.class ? Double.valueOf( s )
						: types[i] == boolean.class ? Boolean.valueOf( s ) : s;
				}
				Object result = m.invoke( handler, args );
				say( c.id + " result: " + ( result instanceof Object[] ? Arrays.deepToString( (Object[])result ) : result ) );
				return;
			}
		}
		say( c.id + " finds no service method " + target );
	}

	private void publish( Client c, String name )
		throws Exception
	{
		for( IStreamPublishSecurity security : app.getStreamPublishSecurity() )
		{
			// The mode is always "record" here, whereas Red5 passes the mode of the client's
			// publish call, such as live or append.
			if( ! security.isPublishAllowed( scope, name, "record" ) )
			{
				say( c.id + " may not publish " + name );
				return;
			}
		}
		String file = generator.generateFilename( scope, name, ".flv", GenerationType.RECORD );
		if( c.publishing != null )
		{
			c.publishing.close();
		}
		c.publishing = new ClientBroadcastStream( c, file, s -> as( c, () -> {
			live.remove( name, s );
			c.publishing = c.publishing == s ? null : c.publishing;
			app.streamBroadcastClose( s );
		} ) );
		live.put( name, c.publishing );
		say( c.id + " publishing " + file );
		app.streamBroadcastStart( c.publishing );
	}

	private void play( Client c, String name )
		throws Exception
	{
		for( IStreamPlaybackSecurity security : app.getStreamPlaybackSecurity() )
		{
			// Start, length and flush are fixed at 0, -1 and false here, whereas Red5 passes the
			// values of the client's play call.
			if( ! security.isPlaybackAllowed( scope, name, 0, -1, false ) )
			{
				say( c.id + " may not play " + name );
				return;
			}
		}
		ClientBroadcastStream stream = live.get( name );
		if( stream == null && ! new File( generator.generateFilename( scope, name, ".flv", GenerationType.PLAYBACK ) ).exists() )
		{
			say( c.id + " finds no recording " + name );
			return;
		}
		if( c.playing != null )
		{
			c.playing.stop();
		}
		IPlayItem item = () -> name;
		c.playing = new PlaylistSubscriberStream( c, item, s -> as( c, () -> {
			if( stream != null )
			{
				stream.viewers.remove( c );
			}
			c.playing = c.playing == s ? null : c.playing;
			app.streamPlaylistItemStop( s, item );
		} ) );
		if( stream != null )
		{
			stream.viewers.add( c );
		}
		say( c.id + " playing " + name + ( stream != null ? " live" : "" ) );
		app.streamPlaylistItemPlay( c.playing, item, stream != null );
	}

	/** Runs work on behalf of a client, as Red5 does for its callbacks. */
	private void as( IConnection conn, Runnable work )
	{
		IConnection caller = Red5.getConnectionLocal();
		Red5.setConnectionLocal( conn );
		try
		{
			work.run();
		}
		finally
		{
			Red5.setConnectionLocal( caller );
		}
	}

	private void say( String s )
	{
		out.println( s );
	}

	private static class Scope implements IScope
	{
		private final String path, name;
		private final Map<String,Object> handlers = new HashMap<String,Object>();

		private Scope( String path, String name )
		{
			this.path = path;
			this.name = name;
		}

		public String getPath()
		{
			return path;
		}

		public String getName()
		{
			return name;
		}

		public void registerServiceHandler( String name, Object handler )
		{
			handlers.put( name, handler );
		}
	}

	/** A Flash client: connect ID ADDRESS PORT SWFURL TCURL, "-" leaving a connect parameter out. */
	private class Client implements IServiceCapableConnection, IStreamCapableConnection
	{
		private final String id, address;
		private final int port;
		private final Map<String,Object> attributes = new ConcurrentHashMap<String,Object>();
		private final Map<String,Object> params = new HashMap<String,Object>();
		private volatile boolean connected = true;
		private ClientBroadcastStream publishing;
		private PlaylistSubscriberStream playing;

		private Client( String[] w )
		{
			id = w[1];
			address = w[2];
			port = Integer.parseInt( w[3] );
			if( ! w[4].equals( "-" ) )
			{
				params.put( "swfUrl", w[4] );
			}
			if( ! w[5].equals( "-" ) )
			{
				params.put( "tcUrl", w[5] );
			}
		}

		public Object getAttribute( String name )
		{
			return attributes.get( name );
		}

		public void setAttribute( String name, Object value )
		{
			attributes.put( name, value );
		}

		public Boolean getBoolAttribute( String name )
		{
			return (Boolean)attributes.get( name );
		}

		public Map<String,Object> getConnectParams()
		{
			return params;
		}

		public String getRemoteAddress()
		{
			return address;
		}

		public int getRemotePort()
		{
			return port;
		}

		public String getPath()
		{
			return scope.getName();
		}

		public boolean isConnected()
		{
			return connected;
		}

		/** What the client would see. */
		public void invoke( String method, Object[] params )
		{
			say( id + " <- " + method + "(" + Arrays.stream( params ).map( String::valueOf ).collect( Collectors.joining( ", " ) ) + ")" );
		}

		/** Ends the client's streams, then appDisconnect. */
		public void close()
		{
			if( ! connected )
			{
				return;
			}
			connected = false;
			if( publishing != null )
			{
				publishing.close();
			}
			if( playing != null )
			{
				playing.stop();
			}
			try
			{
				as( this, () -> app.appDisconnect( this ) );
			}
			finally
			{
				clients.remove( id );
				say( id + " disconnected" );
			}
		}
	}
}
