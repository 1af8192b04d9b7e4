package app.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.mediarouter's RouteListingPreference.Builder, whose private mItems and
 * mUseSystemOrdering RouteListingData copies.
 */
public final class AppSettings {
    public List items = new ArrayList();
    public boolean useSystemOrdering = true;
}
