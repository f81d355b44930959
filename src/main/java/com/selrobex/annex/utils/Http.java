/*
 * Reads HTTP entity bodies as text. getStringContent passes the body through getUnzippedStream,
 * which inflates gzip-encoded content. streamToString then decodes it with the charset from the
 * entity's Content-Type and closes the stream.
 */
package com.selrobex.annex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

/**
 * <p>Miscellaneous utilities for working with HTTP services
 * </p>
 * 
 */
public final class Http {
	
	/**
	 * Throwing here stops even reflective calls from making an instance of this static-only class.
	 */
	private Http() {
		throw new AssertionError();
	}

    public static InputStream getUnzippedStream(HttpEntity theEntity) throws IOException {
        // The Content-Encoding header is matched by a case-insensitive substring, so values such
        // as "GZIP" or "x-gzip" also select decompression; with no header the raw content is
        // returned.
        boolean isGzip = theEntity.getContentEncoding() != null &&
                         theEntity.getContentEncoding().getValue().toLowerCase().contains("gzip");
        return isGzip ? new GZIPInputStream(theEntity.getContent())
                      : theEntity.getContent();
    }

    public static String getStringContent(HttpEntity theEntity) throws IOException {
        return streamToString(getUnzippedStream(theEntity), ContentType.getOrDefault(theEntity).getCharset());
    }

    public static String streamToString(InputStream theStream, Charset theCharset) throws IOException {
        StringWriter aWriter = new StringWriter();
        try {
            // A null charset, as when the Content-Type names none, falls back to HttpCore's
            // default content charset.
            if (theCharset == null) {
                theCharset = HTTP.DEF_CONTENT_CHARSET;
            }
            Reader aReader = new InputStreamReader(theStream, theCharset);
            try {
                IOUtils.copy(aReader, aWriter);
            }
            catch (ConnectionClosedException ignore) {
                // a closed connection ends the copy; what was read so far is kept
            }
        }
        finally {
            // Closing in finally means the caller's stream is closed even when decoding fails.
            theStream.close();
            aWriter.close();
        }
        return aWriter.toString();
    }

}
