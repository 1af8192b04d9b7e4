/*
 * Holds one page of list results with its paging numbers, label and version. Null items or tags
 * become empty lists so callers can iterate them; extras and label are stored as given and may be
 * null.
 */
package app.iptv;

import java.util.Collections;
import java.util.List;

public final class ListPage {
    public final List items;
    public final List extras;
    public final int page;
    public final int pageSize;
    public final int total;
    public final String label;
    public final int version;
    public final List tags;

    public ListPage(List items, List extras, int page, int pageSize, int total, String label, int version, List tags) {
        this.items = items == null ? Collections.emptyList() : items;
        this.extras = extras;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
        this.label = label;
        this.version = version;
        this.tags = tags == null ? Collections.emptyList() : tags;
    }
}
