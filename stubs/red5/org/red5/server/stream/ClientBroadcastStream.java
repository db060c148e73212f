/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.stream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.red5.server.api.IConnection;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamCapableConnection;

/** A client's live stream, recorded to its save file. */
public class ClientBroadcastStream implements IBroadcastStream
{
	/** The clients that play the stream live. */
	public final Set<IConnection> viewers = ConcurrentHashMap.newKeySet();
	private final IStreamCapableConnection conn;
	private final String saveFilename;
	private final Consumer<ClientBroadcastStream> onClose;
	private FileOutputStream file;

	/** Starts the recording with an FLV header; onClose runs once the stream closes. */
	public ClientBroadcastStream( IStreamCapableConnection conn, String saveFilename, Consumer<ClientBroadcastStream> onClose )
		throws IOException
	{
		this.conn = conn;
		this.saveFilename = saveFilename;
		this.onClose = onClose;
		file = new FileOutputStream( saveFilename );
		// Only the FLV header is written, never any tags, unlike Red5, which records the stream's
		// media after it.
		file.write( new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 } );
	}

	public IStreamCapableConnection getConnection()
	{
		return conn;
	}

	public String getSaveFilename()
	{
		return saveFilename;
	}

	/** The live viewers, and the recording, which Red5 counts as a subscriber too. */
	public int getActiveSubscribers()
	{
		return viewers.size() + 1;
	}

	public void stop()
	{
		close();
	}

	public synchronized void close()
	{
		if( file == null )
		{
			return;
		}
		try
		{
			file.close();
		}
		catch( IOException ioex ) {}
		file = null;
		onClose.accept( this );
	}
}
