/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api.stream;

import org.red5.server.api.IScope;

public interface IStreamFilenameGenerator
{
	enum GenerationType { PLAYBACK, RECORD }

	String generateFilename( IScope scope, String name, String extension, GenerationType type );
}
