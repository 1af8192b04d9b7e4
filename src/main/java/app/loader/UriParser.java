package app.loader;

import android.net.Uri;

import java.io.IOException;

import app.datasource.SourceStream;

/**
 * Parses an opened stream; uri is the source's URI after opening.
 */
public interface UriParser {
    Object parse(Uri uri, SourceStream inputStream) throws IOException;
}
