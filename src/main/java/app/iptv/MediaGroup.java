/*
 * Groups one CatalogItem with episode and related lists that start empty.
 */
package app.iptv;

import java.util.ArrayList;

public final class MediaGroup {
    public CatalogItem mediaItem;
    public final ArrayList episodes = new ArrayList();
    public final ArrayList related = new ArrayList();
}
