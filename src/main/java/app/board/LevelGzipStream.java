/*
 * GZIP output stream whose deflater level can be changed after construction.
 */
package app.board;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class LevelGzipStream extends GZIPOutputStream {

	public LevelGzipStream(OutputStream out) throws IOException {
		super(out);
	}
	public void setCompressionLevel(int level) {
		// def is the Deflater that DeflaterOutputStream exposes to subclasses.
		def.setLevel(level);
	}
}
