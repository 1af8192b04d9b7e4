package api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for play-services-base's GoogleApiManager connection callback of one client (an
 * obfuscated internal): the manager's client records by key, the client, and the account
 * accessor and scopes handed over by sign-in. onFailure fails the client's record.
 */
public final class ConnectRequest {
    public Manager manager;
    public Object key;
    public boolean connecting;
    public Api.Client client;
    public IAccountAccessor accessor;
    public Set scopes;

    public void onFailure(ConnectionResult result) {
        ClientRecord record = (ClientRecord) manager.clients.get(key);
        if (record != null) {
            record.notifyFailed(result, null);
        }
    }

    /** Stand-in for GoogleApiManager itself: its client records by API key. */
    public static final class Manager {
        public final Map clients = new HashMap();
    }
}
