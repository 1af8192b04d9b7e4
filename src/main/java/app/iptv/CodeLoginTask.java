/*
 * Logs in with a server code by building a device request and passing it to
 * ContentRepository.performLogin with true. An empty code is rejected with a 400 LoadException
 * before any request is made. Username and password are optional and are added only when
 * non-empty.
 */
package app.iptv;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.FocusLayoutListener;

public final class CodeLoginTask implements Callable {
    public final ContentRepository client;
    public final String code;
    public final String password;
    public final String username;

    public CodeLoginTask(ContentRepository client, String code, String username, String password) {
        this.client = client;
        this.code = code;
        this.username = username;
        this.password = password;
    }

    @Override
    public final Object call() throws LoadException, JSONException {
        // code, username and password must be non-null, since isEmpty is called on each of them.
        String string = code;
        if (string.isEmpty()) {
            throw new LoadException("INVALID_CODE", "Informe o código do servidor.", 400);
        }
        ContentRepository client = this.client;
        FocusLayoutListener identity = client.store.loadDeviceIdentity();
        JSONObject requestBody = ContentRepository.buildDeviceJson(client, identity);
        requestBody.put("mode", "code");
        // The same code is sent under both "code" and "partnerCode".
        requestBody.put("code", string);
        requestBody.put("partnerCode", string);
        String username = this.username;
        // Empty credentials are left out of the body rather than sent as empty strings.
        if (!username.isEmpty()) {
            requestBody.put("username", username);
        }
        String password = this.password;
        if (!password.isEmpty()) {
            requestBody.put("password", password);
        }
        return ContentRepository.performLogin(client, requestBody, true);
    }
}
