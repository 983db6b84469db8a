/*
 * Contract for parsers that read a CustomInputStream into Content items, which getItems returns
 * and close releases.
 */
package com.peldedex.android.videos.util;

import com.peldedex.android.videos.model.Content;

import java.util.ArrayList;

public interface ResultParser {
    void parse(CustomInputStream inputStream) throws OutOfMemoryError, Exception;

    ArrayList<Content> getItems();

    void close() throws Exception;
}
