/*
 * Thin wrappers over MediaRoute2Info and MediaRouter2, plus a converter that turns the app's route
 * listing data into a platform RouteListingPreference, which setRouteListingPreference then
 * applies to a router.
 */
package app.media;

import android.media.MediaRoute2Info;
import android.media.MediaRouter2;
import android.media.RouteListingPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public abstract class RouteApi {
    public static Set getDeduplicationIds(MediaRoute2Info mediaRoute2Info) {
        return mediaRoute2Info.getDeduplicationIds();
    }

    public static int getType(MediaRoute2Info mediaRoute2Info) {
        return mediaRoute2Info.getType();
    }

    public static RouteListingPreference toPlatformPreference(RouteListingData routeListingData) {
        ArrayList arrayList = new ArrayList();
        Iterator it = routeListingData.items.iterator();
        while (it.hasNext()) {
            RouteListingItem routeListingItem = (RouteListingItem) it.next();
            // Each item keeps only its route id and selection behavior; flags and subtext are
            // fixed at 0 and the custom subtext message is null.
            arrayList.add(new RouteListingPreference.Item.Builder(routeListingItem.routeId).setFlags(0).setSubText(0).setCustomSubtextMessage(null).setSelectionBehavior(routeListingItem.selectionBehavior).build());
        }
        // Items keep the input list order, no linked component is set, and system ordering follows
        // the data's flag.
        return new RouteListingPreference.Builder().setItems(arrayList).setLinkedItemComponentName(null).setUseSystemOrdering(routeListingData.useSystemOrdering).build();
    }

    public static void setRouteListingPreference(MediaRouter2 mediaRouter2, RouteListingPreference routeListingPreference) {
        mediaRouter2.setRouteListingPreference(routeListingPreference);
    }
}
