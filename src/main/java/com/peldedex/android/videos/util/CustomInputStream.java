package com.peldedex.android.videos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class CustomInputStream {
    private InputStreamReader stream;

    /**
     * Constructs a character stream given an inputStream
     *
     * @param out the byte stream to decode as UTF-8
     */
    public CustomInputStream(
            InputStream out) throws UnsupportedEncodingException {

        stream = new InputStreamReader(out, "UTF-8");
    }

    /**
     * Reads a single character.
     *
     * @return Return an int number that is a representation of the character.
     * If the end of the stream is reached, return a -1
     * @throws IOException if reading from the stream fails
     */
    public int read() throws IOException, Exception {
        return stream.read();
    }

    public void close() throws IOException {
        if (stream != null) stream.close();
    }
}
