/*
 * Runs one of two logins, chosen by kind. Kind 0 checks a username and password: the pair
 * "teste"/"teste" builds an offline demo session locally. Any other pair fetches the device's
 * source list, probes every source in parallel through AsyncFetcher, and uses the first one that
 * accepts the credentials for the real login request. Any other kind reads username as an M3U URL
 * and password as the playlist name, and passes them to performLogin. Both successful paths store
 * the session on the repository and in prefs, then invalidate the repository's caches.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.FocusLayoutListener;

public final class LoginTask implements Callable {
    public final int kind;
    public final String password;
    public final ContentRepository service;
    public final String username;

    public LoginTask(ContentRepository service, String username, String password, int kind) {
        this.kind = kind;
        this.service = service;
        this.username = username;
        this.password = password;
    }

    @Override
    public final Object call() throws LoadException, InterruptedException, ExecutionException, JSONException {
        switch (this.kind) {
            case 0:
                ContentRepository service = this.service;
                String username = this.username;
                String password = this.password;
                // Both fields must be non-null; an empty one is rejected with a 400 before any
                // network call.
                if (username.isEmpty() || password.isEmpty()) {
                    throw new LoadException("INVALID_LOGIN", "Preencha usuário e senha.", 400);
                }
                if ("teste".equals(username)) {
                    if (!"teste".equals(password)) {
                        throw new LoadException("LOGIN_REJECTED", "Usuário ou senha incorretos.", 401);
                    }
                    service.demoMode = true;
                    AppPrefs prefs = service.store;
                    FocusLayoutListener identity = prefs.loadDeviceIdentity();
                    MediaInfo2 session = new MediaInfo2();
                    // The demo token is built from the device identity's source, the same value
                    // sent elsewhere as deviceId.
                    session.token = "nimbus-demo-" + ((String) identity.source);
                    session.provider = "Demonstração NIMBUS (Offline)";
                    session.providerId = "dal-red-demo";
                    session.flagged = true;
                    session.tmdbAvailable = false;
                    // The session is stamped with the current time.
                    session.duration = System.currentTimeMillis();
                    PanelConfig provider = new PanelConfig();
                    provider.id = "dal-red-demo";
                    provider.name = session.provider;
                    provider.url = "https://nimbus-demo.example";
                    provider.demo = true;
                    provider.username = "teste";
                    provider.password = "teste";
                    session.extra = provider;
                    service.session = session;
                    prefs.clearParentalUnlock();
                    prefs.saveSessionToken(session.token);
                    prefs.saveSessionInfo(session);
                    service.invalidateCaches();
                    return session;
                }
                service.demoMode = false;
                AppPrefs prefs2 = service.store;
                FocusLayoutListener identity2 = prefs2.loadDeviceIdentity();
                JSONObject dsReq = new JSONObject();
                // The identity's source and filters go out as deviceId and installKey; the login
                // request below sends the same pair.
                dsReq.put("deviceId", (String) identity2.source);
                dsReq.put("installKey", (String) identity2.filters);
                LinkedHashMap<String, String> headers = ContentRepository.buildHeaders(null);
                ApiClient api = service.client;
                JSONObject dsResp = new JSONObject(api.postJson("https://nimbus.example/v1/sources", headers, dsReq, 25000));
                JSONArray sources = dsResp.optJSONArray("sources");
                // A missing or empty "sources" array ends the login with a 503.
                if (sources == null || sources.length() == 0) {
                    throw new LoadException("NO_DEFAULT_PROVIDER", "Nenhum servidor configurado neste aparelho.", 503);
                }
                ArrayList<PanelConfig> sourceList = new ArrayList<>();
                for (int idx = 0; idx < sources.length(); idx++) {
                    JSONObject item = sources.optJSONObject(idx);
                    if (item != null) {
                        PanelConfig provider2 = new PanelConfig();
                        provider2.id = item.optString("id", "");
                        // A source without a name shows its id.
                        provider2.name = item.optString("name", provider2.id);
                        // The trailing slash is trimmed, and sources whose URL ends up empty are
                        // dropped below.
                        provider2.url = ContentRepository.trimTrailingSlash(item.optString("url", ""));
                        provider2.revision = item.optInt("revision", 1);
                        provider2.demo = item.optBoolean("demo", false);
                        // Each source carries the typed credentials, which the probe uses to test
                        // them against that server.
                        provider2.username = username;
                        provider2.password = password;
                        if (!provider2.url.isEmpty()) {
                            sourceList.add(provider2);
                        }
                    }
                }
                // If every entry was dropped for a missing URL, the login fails with a 503.
                if (sourceList.isEmpty()) {
                    throw new LoadException("PROVIDER_NOT_CONFIGURED", "Servidor indisponível.", 503);
                }
                // Same credentials as the stored session: try its provider first
                MediaInfo2 currentSession = service.session;
                if (currentSession != null && currentSession.extra != null && username.equals(currentSession.extra.username) && password.equals(service.session.extra.password)) {
                    String preferredId = service.session.providerId;
                    // All probes run at once, so this order only changes which one is submitted
                    // first.
                    Collections.sort(sourceList, new ItemComparator(0, preferredId));
                }
                ExecutorService executor = service.executor;
                // The completion service hands back futures in the order they finish, not the
                // order they were submitted.
                ExecutorCompletionService<LoadState> completionService = new ExecutorCompletionService<>(executor);
                ArrayList<Future<LoadState>> futures = new ArrayList<>(sourceList.size());

                for (PanelConfig provider3 : sourceList) {
                    futures.add(completionService.submit(new AsyncFetcher(this, provider3, 0)));
                }

                LoadState bestState = null;
                int bestQuality = 0;
                LoadState successState = null;

                // The first provider that accepts the credentials wins; otherwise keep the most relevant failure
                for (int idx = 0; idx < futures.size(); idx++) {
                    // take blocks until the next probe finishes; get rethrows a probe's exception
                    // as ExecutionException, which ends the whole login.
                    LoadState state = completionService.take().get();
                    if (state.ready) {
                        successState = state;
                        for (Future<LoadState> future : futures) {
                            // cancel(true) interrupts probes still running; on the finished winner
                            // it has no effect.
                            future.cancel(true);
                        }
                        break;
                    }
                    // A loaded, non-404 failure is kept as soon as one appears and is never
                    // replaced; until then the failure with the highest errorCode wins. Example:
                    // errorCodes 2 then 5 keep the second, and a later loaded 401 replaces it for
                    // good.
                    if (state.loaded && state.retryCount != 404 && bestQuality == 0) {
                        bestState = state;
                        bestQuality = 1;
                    } else if (bestState == null || (bestQuality == 0 && state.errorCode > bestState.errorCode)) {
                        bestState = state;
                    }
                }

                if (successState == null) {
                    // The failure's retryCount becomes the HTTP status, title the error code, and
                    // url the message.
                    int statusCode = bestState != null ? bestState.retryCount : 401;
                    String errCode = bestState != null ? bestState.title : "LOGIN_REJECTED";
                    String errMsg = bestState != null ? bestState.url : "Usuário ou senha incorretos.";
                    throw new LoadException(errCode, errMsg, statusCode);
                }

                JSONObject loginReq = new JSONObject();
                loginReq.put("deviceId", (String) identity2.source);
                loginReq.put("installKey", (String) identity2.filters);
                loginReq.put("username", username);
                loginReq.put("password", password);
                // The real login names the winning source by its id and revision.
                loginReq.put("providerId", successState.owner.id);
                loginReq.put("providerRevision", successState.owner.revision);
                String loginResp = api.postJson("https://nimbus.example/v1/login", ContentRepository.buildHeaders(null), loginReq, 25000);
                JSONObject loginJson = new JSONObject(loginResp);
                MediaInfo2 loginSession = ContentRepository.parseSession("", loginJson);
                // timestamp takes the winning probe's lastUpdated, while duration gets the current
                // time.
                loginSession.timestamp = successState.lastUpdated;
                loginSession.duration = System.currentTimeMillis();
                if (loginSession.extra != null) {
                    // The typed credentials are kept on the session so the next login can compare
                    // them and try this provider first.
                    loginSession.extra.username = username;
                    loginSession.extra.password = password;
                }
                service.session = loginSession;
                prefs2.saveSessionToken(loginSession.token);
                prefs2.saveSessionInfo(loginSession);
                prefs2.clearParentalUnlock();
                service.persistProviderAccess(loginSession);
                service.invalidateCaches();
                return loginSession;

            default:
                // In this branch username holds the playlist URL and password holds the playlist
                // name.
                String playlistUrl = this.username;
                String playlistName = this.password;
                String lowerUrl = playlistUrl.toLowerCase(Locale.US);
                if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                    ContentRepository service2 = this.service;
                    FocusLayoutListener identity3 = service2.store.loadDeviceIdentity();
                    JSONObject requestBody = ContentRepository.buildDeviceJson(service2, identity3);
                    requestBody.put("mode", "m3u");
                    requestBody.put("m3uUrl", playlistUrl);
                    requestBody.put("url", playlistUrl);
                    requestBody.put("playlistName", playlistName);
                    // Unlike the code and Xtream logins, this one calls performLogin with false.
                    return ContentRepository.performLogin(service2, requestBody, false);
                }
                throw new LoadException("INVALID_M3U_URL", "Cole o link completo da lista M3U começando com http:// ou https://.", 400);
        }
    }
}
