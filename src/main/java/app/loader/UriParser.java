/*
 * Callback that turns an opened data stream and its URI into a result object.
 */
package app.loader;

import android.net.Uri;

import java.io.IOException;

import androidx.media3.datasource.DataSourceInputStream;

public interface UriParser {
    Object parse(Uri uri, DataSourceInputStream inputStream) throws IOException;
}
