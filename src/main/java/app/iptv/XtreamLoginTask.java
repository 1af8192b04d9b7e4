package app.iptv;

import android.content.Context;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.framework.CastContext;

import app.ui2.FocusLayoutListener;

/**
 * The fields are untyped because kind gives them different meanings. Kind 0 reads owner as a
 * ContentRepository and the rest as strings for an Xtream login. Any other kind reads owner as a
 * Context and returns the shared CastContext.
 */
public final class XtreamLoginTask implements Callable {
    public final int kind;
    public final Object owner;
    public final Object dns;
    public final Object username;
    public final Object password;
    public final Object playlistName;

    public XtreamLoginTask(Object owner, Object dns, Object username, Object password, Object playlistName, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dns = dns;
        this.username = username;
        this.password = password;
        this.playlistName = playlistName;
    }

    @Override
    public final Object call() throws LoadException, JSONException {
        switch (this.kind) {
            case 0:
                String string = (String) this.dns;
                // DNS, username and password must all be non-empty, otherwise the login fails with
                // status 400. The playlist name is not checked.
                if (!string.isEmpty()) {
                    String username = (String) this.username;
                    if (!username.isEmpty()) {
                        String password = (String) this.password;
                        if (!password.isEmpty()) {
                            ContentRepository client = (ContentRepository) this.owner;
                            FocusLayoutListener identity = client.store.loadDeviceIdentity();
                            JSONObject requestBody = ContentRepository.buildDeviceJson(client, identity);
                            requestBody.put("mode", "xc");
                            // The DNS is sent under both keys.
                            requestBody.put("dns", string);
                            requestBody.put("dnsUrl", string);
                            requestBody.put("username", username);
                            requestBody.put("password", password);
                            requestBody.put("playlistName", (String) this.playlistName);
                            return ContentRepository.performLogin(client, requestBody, true);
                        }
                    }
                }
                throw new LoadException("INVALID_LOGIN", "Preencha DNS, usuário e senha.", 400);

            default:
                Context context = (Context) this.owner;
                // Lazily creates the shared cast instance once. The framework's public
                // getSharedInstance does this under its own lock, with the options provider named
                // in the manifest, so the other fields (options, router helper, session providers,
                // core bridge) are not needed here. Later calls get the existing instance.
                return CastContext.getSharedInstance(context);
        }
    }
}
