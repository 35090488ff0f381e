/*
 * Streams one byte window of a file. The constructor stores the file, start offset and length, and
 * the JAX-RS runtime later calls write, which opens the file, skips to the start and copies at
 * most length bytes.
 */
package fr.fennelia.g2c.rest;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class MediaStreamer implements StreamingOutput {

    private final File file;
    private final long length;
    private final long from;

    public MediaStreamer(File file, long from, long length) {
        this.length = length;
        this.file = file;
        this.from = from;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // A new stream is opened on each write call and closed even if copying fails.
        try ( FileInputStream fis = new FileInputStream(file)) {
            fis.skip(from);
            InputStream limit = ByteStreams.limit(fis, length);
            ByteStreams.copy(limit, outputStream);
        }
    }
}
