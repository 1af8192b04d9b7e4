/*
 * Orders values in one of three ways picked by order, with argument supplying that mode's input.
 * The inputs are panel configs against an id, catalog items by a named sort key, or JSON keys by a
 * timestamp stored in the argument.
 */
package app.iptv;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemComparator implements Comparator {
    public final int order;
    public final Object argument;

    public ItemComparator(int order, Object target) {
        this.order = order;
        this.argument = target;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.order) {
        case 0: {
            PanelConfig first = (PanelConfig) left;
            PanelConfig second = (PanelConfig) right;
            String input = (String) this.argument;
            boolean expected = first.id.equals(input);
            boolean actual = second.id.equals(input);
            // Only a match on the argument id counts, so the matching panel sorts first and all
            // other pairs compare equal. With argument b, ids a,b,c become b,a,c under a stable
            // sort.
            return expected == actual ? 0 : expected ? -1 : 1;
        }
        case 1: {
            CatalogItem first = (CatalogItem) left;
            CatalogItem second = (CatalogItem) right;
            String target = (String) this.argument;
            int diff;
            if ("name".equals(target)) {
                diff = first.name.compareToIgnoreCase(second.name);
            } else if ("name_desc".equals(target)) {
                diff = second.name.compareToIgnoreCase(first.name);
            } else if ("rating".equals(target)) {
                diff = Double.compare(ContentRepository.parseDecimal(second.rating), ContentRepository.parseDecimal(first.rating));
                if (diff == 0) {
                    diff = first.name.compareToIgnoreCase(second.name);
                }
            } else {
                // For keys other than name, name_desc and rating, items with addedAt of 0 or less
                // go after dated ones. Dated pairs sort newest first for added and oldest first
                // for added_asc, and compare equal for any other key.
                boolean noAdded = first.addedAt <= 0L;
                boolean noAdded2 = second.addedAt <= 0L;
                diff = noAdded != noAdded2 ? (noAdded ? 1 : -1) : ("added".equals(target) ? Long.compare(second.addedAt, first.addedAt) : ("added_asc".equals(target) ? Long.compare(first.addedAt, second.addedAt) : 0));
            }
            return diff;
        }
        default: {
            JSONObject input = (JSONObject) this.argument;
            JSONObject data = input.optJSONObject((String) left);
            JSONObject data2 = input.optJSONObject((String) right);
            // Keys lacking an object or a ts field count as 0, so {a:{ts:5}, b:{}} puts b before
            // a.
            long firstTs = data != null ? data.optLong("ts", 0L) : 0L;
            long secondTs = data2 != null ? data2.optLong("ts", 0L) : 0L;
            return Long.compare(firstTs, secondTs);
        }
        }
    }
}
