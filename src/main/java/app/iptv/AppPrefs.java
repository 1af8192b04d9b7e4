/*
 * Persists the app's local state in one private SharedPreferences file: settings and the parental
 * PIN, a per-install identity, the login session, metadata and hero caches, playback progress,
 * series choices, saved logins, subtitle style and video transform. Most values are stored as JSON
 * strings under versioned keys and read back with opt* defaults, and parse or write failures are
 * caught and fall back to defaults or empty results. The identity is derived by hashing a device
 * id, or generated at random, and is cached under install_v1. Its install key signs local state
 * keys, and together with its device id it derives the AES-GCM key and associated data for saved
 * logins. Synchronized methods share the instance monitor and guard the in-memory caches of
 * settings, progress maps, series selection and subtitle style.
 */
package app.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.FocusLayoutListener;
import shop.narutoonline.red.android.MainActivity;

public final class AppPrefs {
    /**
     * Application context, so holding it does not keep the activity passed to the constructor
     * alive.
     */
    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Maps a preference key to its loaded progress map (keyed "kind:id" to WatchEntry).
     * loadPlayProgress fills it and savePlayProgress replaces the entry, so each key is parsed
     * from prefs at most once per instance.
     */
    public final HashMap progressCache = new HashMap<>();

    /**
     * Order matters: prefs must be assigned before getSettingsJson runs, because that call writes
     * default settings on first launch.
     */
    public AppPrefs(MainActivity activity) {
        context = activity.getApplicationContext();
        prefs = context.getSharedPreferences("dalred_native_v1", Context.MODE_PRIVATE);
        // Seeds settings_v1 with defaults, including a default PIN record, when nothing valid is
        // stored yet.
        getSettingsJson();
        parentalUnlockedUntil = 0L;
        // Removes any persisted unlock expiry, so an unlock written by extendParentalUnlock never
        // carries over to a new instance and the PIN is required again.
        if (prefs.contains("parental_unlocked_until_v1")) prefs.edit().remove("parental_unlocked_until_v1").apply();
    }

    /**
     * Shared source for PIN salts, GCM IVs, random identity values and generated access ids.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Lazily filled by getSubtitleStyle and replaced by saveSubtitleStyle; callers only ever
     * receive copies.
     */
    public OverlayStyle subtitleStyle;
    /**
     * Null until the first getPlayerSettings or savePlayerSettings call; holds the normalized
     * settings that later copies are made from.
     */
    public PlayerSettings playerSettings;
    /**
     * Epoch milliseconds until which the parental lock stays open; 0 means locked.
     */
    public long parentalUnlockedUntil;
    /**
     * Lazily parsed from series_selection_v1 and mutated in place by saveSeriesSelection.
     */
    public JSONObject seriesSelection;

    /**
     * Hashes the UTF-8 bytes of value, giving 32 bytes; the checked exception is left to the
     * caller.
     */
    public static byte[] sha256Bytes(String value) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Masks each byte with 0xff so negative bytes format as 128..255 (for example -1 becomes 255)
     * before passing through the pattern chosen by upper; the builder is sized for two characters
     * per byte.
     */
    public static String toHex(byte[] bytes, boolean upper) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        String pattern = upper ? "" : "";
        for (byte item : bytes) sb.append(String.format(Locale.US, pattern, item & 0xff));
        return sb.toString();
    }

    /**
     * Splits each byte into its high and low nibble and emits one alphabet character for each, so
     * the output is always two characters per input byte. Example: 0xA7 is 167, giving alphabet
     * indexes 10 and 7.
     */
    public static String encodeBytes(byte[] bytes, boolean upper) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        String alphabet = upper ? "" : "";
        for (byte item : bytes) {
            int value = item & 0xff;
            sb.append(alphabet.charAt(value >>> 4));
            sb.append(alphabet.charAt(value & 15));
        }
        return sb.toString();
    }

    /**
     * Returns a device-bound id, or "" when none can be read. It tries the Android ID first and
     * then the DRM device unique id. Every Throwable is swallowed so identity setup never fails
     * here, and buildIdentity treats "" as no id.
     */
    public String readDeviceId() {
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (value != null) {
                value = value.trim().toLowerCase(Locale.US);
                // A value made only of zeros, such as 0000, is treated as missing just like an
                // empty one, and the DRM fallback is tried instead.
                if (!value.isEmpty() && !"".equals(value) && !value.matches("^0+$")) {
                    return "" + value;
                }
            }
        } catch (Throwable ignored) {
        }
        // Widevine DRM scheme
        UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        // Kept outside the try so the finally block can release it even when the property read
        // throws.
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(widevineUuid);
            byte[] value = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // The raw id bytes go through encodeBytes, giving two characters per byte.
            if (value != null && value.length > 0) return "" + encodeBytes(value, false);
        } catch (Throwable ignored) {
        } finally {
            try {
                // Releases the DRM object whether the read succeeded or threw; an error during
                // release is ignored as well.
                if (drm != null) drm.release();
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Derives every identity field from a separate SHA-256 of the device id under its own label
     * prefix. The same id therefore always yields the same identity, and no two fields share hash
     * output. Returns null for a null or empty id, or on any failure, so loadDeviceIdentity can
     * fall back to random values.
     */
    public static FocusLayoutListener buildIdentity(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        try {
            byte[] deviceDigest = sha256Bytes("dalred:v1:dev:" + deviceId);
            byte[] instance0Digest = sha256Bytes("dalred:v1:inst0:" + deviceId);
            byte[] instance1Digest = sha256Bytes("dalred:v1:inst1:" + deviceId);
            byte[] deviceKeyDigest = sha256Bytes("dalred:v1:key:" + deviceId);
            byte[] macDigest = sha256Bytes("dalred:v1:mac:" + deviceId);
            // The 32-byte install key is built from the first 16 bytes of two separate digests;
            // encodeBytes turns it into 64 characters, the length loadDeviceIdentity requires.
            byte[] instanceBytes = new byte[32];
            System.arraycopy(instance0Digest, 0, instanceBytes, 0, 16);
            System.arraycopy(instance1Digest, 0, instanceBytes, 16, 16);
            // Six bytes form the MAC. Example for the first-byte adjustment below: 0x41 & 0xfe is
            // 0x40, and 0x40 | 0x02 is 0x42.
            byte[] mac = Arrays.copyOfRange(macDigest, 0, 6);
            // locally administered, unicast address
            mac[0] = (byte) ((mac[0] & 0xfe) | 0x02);
            FocusLayoutListener identity = new FocusLayoutListener(3);
            // 16 bytes encode to 32 characters and the 6 bytes of buffer to 12, matching the
            // length checks in loadDeviceIdentity.
            identity.source = encodeBytes(Arrays.copyOfRange(deviceDigest, 0, 16), false);
            identity.filters = encodeBytes(instanceBytes, false);
            identity.buffer = encodeBytes(Arrays.copyOfRange(deviceKeyDigest, 0, 6), true);
            // Formats the six adjusted bytes, each masked to 0..255.
            identity.cache = String.format(Locale.US, "", mac[0] & 0xff, mac[1] & 0xff, mac[2] & 0xff, mac[3] & 0xff, mac[4] & 0xff, mac[5] & 0xff);
            // Same selected and metadata values as the random fallback in loadDeviceIdentity.
            identity.selected = "app";
            identity.metadata = "android";
            return identity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns a freshly parsed object on every call, so callers can change it and write it back
     * without touching shared state. A missing or unparseable value is replaced with defaults that
     * are also saved, which includes a new default PIN. An empty object is returned, and not
     * saved, only if building the defaults fails. It locks the same monitor as the synchronized
     * methods.
     */
    public JSONObject getSettingsJson() {
        synchronized (AppPrefs.this) {
            String raw = prefs.getString("settings_v1", "");
            try {
                if (raw != null && !raw.isEmpty()) return new JSONObject(raw);
            } catch (Exception ignored) {
            }
            try {
                JSONObject json = new JSONObject();
                json.put("version", 1);
                json.put("initialized", true);
                JSONObject preferences = new JSONObject();
                preferences.put("engine", "auto");
                preferences.put("format", "auto");
                preferences.put("aspect", "contain");
                preferences.put("language", "");
                preferences.put("timezone", "device");
                preferences.put("clock24", true);
                preferences.put("epgOffset", 0);
                preferences.put("", true);
                preferences.put("footballMode", false);
                preferences.put("parentalEnabled", true);
                preferences.put("playerBrightness", 100);
                preferences.put("preferredAudioLang", "");
                preferences.put("preferredTextLang", "");
                preferences.put("hiddenCategories", new JSONArray());
                preferences.put("blockedCategories", new JSONArray());
                json.put("preferences", preferences);
                // Default PIN "0000", flagged so isDefaultPin reports true until another record is
                // stored. The random salt makes the stored hash differ on each install.
                json.put("pin", buildPinRecord("0000", true));
                // The lockout counters start cleared, so verifyPin allows five tries before the
                // first lock.
                json.put("failedAttempts", 0);
                json.put("lockedUntil", 0L);
                prefs.edit().putString("settings_v1", json.toString()).apply();
                return json;
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }
    }

    /**
     * Hashes pin with a fresh random 16-byte salt and 20000 rounds. The iteration count is stored
     * in the record, so verifyPin reads it back instead of assuming a value.
     */
    public JSONObject buildPinRecord(String pin, boolean defaultPin) throws JSONException {
        String salt = randomEncoded(16, false);
        JSONObject json = new JSONObject();
        json.put("algorithm", "");
        json.put("salt", salt);
        json.put("iterations", 20000);
        json.put("hash", pbkdf2Hmac(pin, salt, 20000));
        json.put("defaultPin", defaultPin);
        json.put("legacyCustomPin", false);
        return json;
    }

    // PBKDF2 with HMAC-SHA256, first output block only
    public static String pbkdf2Hmac(String pin, String salt, int iterations) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes("UTF-8"), "HmacSHA256"));
            mac.update(salt.getBytes("UTF-8"));
            mac.update(new byte[]{0, 0, 0, 1});
            byte[] u = mac.doFinal();
            byte[] out = new byte[u.length];
            System.arraycopy(u, 0, out, 0, u.length);
            for (int i = 1; i < iterations; i += 1) {
                // doFinal resets the Mac but keeps its key, so every round reuses the PIN key.
                u = mac.doFinal(u);
                for (int j = 0; j < out.length; j += 1) out[j] = (byte) (out[j] ^ u[j]);
            }
            return toHex(out, false);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts exactly four ASCII digits; anything else throws with status 400 before any attempt
     * is counted. Returns true and opens the parental lock on a match. A mismatch returns false
     * and counts toward the lockout.
     */
    public synchronized boolean verifyPin(String pin) throws LoadException {
        if (pin == null || !pin.matches("[0-9]{4}")) throw new LoadException("INVALID_PIN", "Digite um PIN de 4 n\u00fameros.", 400);
        JSONObject json = getSettingsJson();
        long lockedUntil = json.optLong("lockedUntil", 0L);
        long now = System.currentTimeMillis();
        if (lockedUntil > now) {
            // Remaining seconds are rounded up, with a minimum of 1. Example: 1500 ms left gives
            // (1500 + 999) / 1000 = 2.
            long seconds = Math.max(1L, (lockedUntil - now + 999) / 1000);
            throw new LoadException("PIN_LOCKED", "Muitas tentativas. Aguarde " + seconds + "", 429);
        }
        JSONObject pinRecord = json.optJSONObject("pin");
        String salt = pinRecord == null ? "" : pinRecord.optString("salt", "");
        String expected = pinRecord == null ? "" : pinRecord.optString("hash", "");
        // Without a stored record, salt and expected hash are "" and the check below fails, so no
        // PIN is accepted.
        int iterations = pinRecord == null ? 20000 : pinRecord.optInt("iterations", 20000);
        String actual = pbkdf2Hmac(pin, salt, iterations);
        // Equal, non-empty lengths are required first, so charAt below stays in range and an empty
        // or failed hash never matches.
        boolean valid = expected != null && actual != null && expected.length() == actual.length() && !expected.isEmpty();
        if (valid) {
            int diff = 0;
            // Accumulates the XOR of every character pair instead of returning at the first
            // mismatch.
            for (int i = 0; i < expected.length(); i += 1) diff |= expected.charAt(i) ^ actual.charAt(i);
            valid = diff == 0;
        }
        try {
            if (valid) {
                // A correct PIN clears the failure count and any lock, saves that, and then grants
                // a 10-minute unlock.
                json.put("failedAttempts", 0);
                json.put("lockedUntil", 0L);
                prefs.edit().putString("settings_v1", json.toString()).apply();
                extendParentalUnlock();
                return true;
            }
            int attempts = json.optInt("failedAttempts", 0) + 1;
            // The fifth consecutive failure locks further tries for 60 s and resets the count, so
            // another five tries are allowed after the lock ends. Example: stored 4, attempts 5,
            // lockedUntil now + 60000.
            if (attempts >= 5) {
                json.put("failedAttempts", 0);
                json.put("lockedUntil", now + 60000L);
            } else {
                json.put("failedAttempts", attempts);
            }
            // Write errors are swallowed, and the result is still false.
            prefs.edit().putString("settings_v1", json.toString()).apply();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Derives a per-install storage key as HMAC-SHA256, keyed by the install key, over a JSON
     * array of a label, scope and owner. The array encoding keeps the boundaries between parts, so
     * ("a", "bc") and ("ab", "c") differ. Null parts count as "". A different identity gives
     * different keys. On any failure it returns a fixed key built from scope alone.
     */
    public synchronized String localStateKey(String scope, String owner) {
        FocusLayoutListener identity = loadDeviceIdentity();
        try {
            JSONArray parts = new JSONArray();
            parts.put("DAL RED local state v1");
            parts.put(scope == null ? "" : scope);
            parts.put(owner == null ? "" : owner);
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key bytes are the UTF-8 text of the install key, not decoded bytes;
            // loadDeviceIdentity never returns null here.
            mac.init(new SecretKeySpec(((String) identity.filters).getBytes("UTF-8"), "HmacSHA256"));
            return "" + toHex(mac.doFinal(parts.toString().getBytes("UTF-8")), false);
        } catch (Exception ignored) {
            return "lib_v1_" + (scope == null ? "default" : scope);
        }
    }

    public synchronized boolean isDefaultPin() {
        JSONObject pinRecord = getSettingsJson().optJSONObject("pin");
        // A missing record or a missing flag both count as the default PIN.
        return pinRecord == null || pinRecord.optBoolean("defaultPin", true);
    }

    /**
     * Reports whether the 10-minute window is still open. When the window has just expired, it
     * clears the in-memory and stored expiry once, and later calls find 0 and skip the write.
     */
    public synchronized boolean isParentalUnlocked() {
        long now = System.currentTimeMillis();
        if (parentalUnlockedUntil > now) return true;
        if (parentalUnlockedUntil > 0L) {
            parentalUnlockedUntil = 0L;
            prefs.edit().remove("parental_unlocked_until_v1").apply();
        }
        return false;
    }

    public synchronized void extendParentalUnlock() {
        // Sliding window: each call sets the expiry to now + 600000 ms, not to the old expiry + 10
        // minutes.
        parentalUnlockedUntil = System.currentTimeMillis() + 10L * 60L * 1000L;
        prefs.edit().putLong("parental_unlocked_until_v1", parentalUnlockedUntil).apply();
    }

    public synchronized void clearParentalUnlock() {
        parentalUnlockedUntil = 0L;
        prefs.edit().remove("parental_unlocked_until_v1").apply();
    }

    /**
     * Returns the stored identity only when it is complete: 32, 64 and 12 characters, as
     * encodeBytes produces for 16, 32 and 6 bytes, plus a non-empty MAC. Otherwise it derives one
     * from the device id or makes a random one, and saves it. If the identity changes, the
     * saved-login key changes too, so the old ciphertext no longer decrypts and loadSavedAccesses
     * returns an empty list.
     */
    public synchronized FocusLayoutListener loadDeviceIdentity() {
        String raw = prefs.getString("install_v1", "");
        try {
            if (raw != null && !raw.isEmpty()) {
                JSONObject json = new JSONObject(raw);
                String deviceId = json.optString("deviceId", "");
                String installKey = json.optString("installKey", "");
                String deviceKey = json.optString("deviceKey", "");
                String macAddress = json.optString("mac", "");
                if (deviceId.length() == 32 && installKey.length() == 64 && deviceKey.length() == 12 && !macAddress.isEmpty()) {
                    FocusLayoutListener cached = new FocusLayoutListener(3);
                    cached.source = deviceId;
                    cached.filters = installKey;
                    cached.buffer = deviceKey;
                    cached.cache = macAddress;
                    cached.selected = json.optString("macSource", "app");
                    String platform = json.optString("platform", "android");
                    // A stored platform of "browser" or "" is reported as "android".
                    cached.metadata = "browser".equals(platform) || platform.isEmpty() ? "android" : platform;
                    return cached;
                }
            }
        } catch (Exception ignored) {
        }
        // Used only when the cache is absent, malformed or fails the length checks.
        FocusLayoutListener identity = buildIdentity(readDeviceId());
        if (identity == null) {
            identity = new FocusLayoutListener(3);
            identity.source = randomEncoded(16, false);
            identity.filters = randomEncoded(32, false);
            identity.buffer = randomEncoded(6, true);
            identity.cache = randomMacAddress();
            identity.selected = "app";
            identity.metadata = "android";
        }
        // Saving here makes later calls return the same values instead of drawing new random ones.
        saveDeviceIdentity(identity);
        return identity;
    }

    /**
     * Draws byteCount random bytes and formats them through toHex.
     */
    public String randomEncoded(int byteCount, boolean upper) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return toHex(bytes, upper);
    }

    /**
     * Builds six random bytes, with the first adjusted the same way as in buildIdentity, and joins
     * them with colons. 17 characters fit six two-character parts plus five separators.
     */
    public String randomMacAddress() {
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        bytes[0] = (byte) (((bytes[0] & 0xfe) | 0x02));
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i += 1) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    public synchronized void saveDeviceIdentity(FocusLayoutListener identity) {
        try {
            JSONObject json = new JSONObject();
            // Field-to-key mapping must stay in step with loadDeviceIdentity, which reads the same
            // keys back.
            json.put("deviceId", identity.source);
            json.put("installKey", identity.filters);
            json.put("deviceKey", identity.buffer);
            json.put("mac", identity.cache);
            json.put("macSource", identity.selected);
            json.put("platform", identity.metadata);
            prefs.edit().putString("install_v1", json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public synchronized String loadSessionToken() {
        // Returns "" when no token is stored.
        return prefs.getString("session_token_v1", "");
    }

    public synchronized void saveSessionToken(String token) {
        // A null or empty token deletes the key instead of storing "".
        if (token == null || token.isEmpty()) prefs.edit().remove("session_token_v1").apply();
        else prefs.edit().putString("session_token_v1", token).apply();
    }

    /**
     * Rebuilds the saved session and its source panel. A missing token falls back to the
     * separately stored one, and source fields default to the session-level values. Returns null
     * when parsing fails or the session is unusable.
     */
    public synchronized MediaInfo2 loadSessionInfo() {
        String raw = prefs.getString("session_info_v1", "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(raw);
            MediaInfo2 session = new MediaInfo2();
            session.token = json.optString("token", loadSessionToken());
            session.provider = json.optString("provider", "");
            session.providerId = json.optString("providerId", "");
            session.revision = json.optInt("revision", 1);
            session.routingRevision = json.optInt("routingRevision", 1);
            // expiresAt is applied only when present, not JSON null and positive; otherwise
            // timestamp keeps its default.
            if (!json.isNull("expiresAt") && json.optLong("expiresAt", 0L) > 0L) session.timestamp = json.optLong("expiresAt");
            session.flagged = json.optBoolean("demo", false);
            session.tmdbAvailable = json.optBoolean("tmdbAvailable", true);
            session.duration = json.optLong("verifiedAtMs", 0L);
            JSONObject source = json.optJSONObject("source");
            if (source != null) {
                PanelConfig info = new PanelConfig();
                info.id = source.optString("", session.providerId);
                info.name = source.optString("name", session.provider);
                info.url = source.optString("url", "");
                info.revision = source.optInt("revision", session.revision);
                info.demo = source.optBoolean("demo", session.flagged);
                info.username = source.optString("username", "");
                info.password = source.optString("password", "");
                info.type = source.optString("mode", "panel");
                info.m3uUrl = source.optString("", "");
                info.partnerCode = source.optString("partnerCode", "");
                info.playlistName = source.optString("playlistName", "");
                session.extra = info;
            }
            // && binds tighter than ||, so the last clause rejects a source whose url and m3uUrl
            // are both empty. A session needs a token, a source and at least one of those two
            // addresses.
            if (session.token == null || session.token.isEmpty() || session.extra == null || session.extra.url.isEmpty() && session.extra.m3uUrl.isEmpty()) return null;
            return session;
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized void saveSessionInfo(MediaInfo2 session) {
        // Null clears the stored session.
        if (session == null) {
            prefs.edit().remove("session_info_v1").apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("token", session.token);
            json.put("provider", session.provider);
            json.put("providerId", session.providerId);
            json.put("revision", session.revision);
            json.put("routingRevision", session.routingRevision);
            // expiresAt is omitted when timestamp is null, which matches the presence check in
            // loadSessionInfo.
            if (session.timestamp != null) json.put("expiresAt", session.timestamp.longValue());
            json.put("demo", session.flagged);
            json.put("tmdbAvailable", session.tmdbAvailable);
            json.put("verifiedAtMs", session.duration);
            if (session.extra != null) {
                JSONObject source = new JSONObject();
                source.put("", session.extra.id);
                source.put("name", session.extra.name);
                source.put("url", session.extra.url);
                source.put("revision", session.extra.revision);
                source.put("demo", session.extra.demo);
                source.put("username", session.extra.username);
                source.put("password", session.extra.password);
                source.put("mode", session.extra.type);
                source.put("", session.extra.m3uUrl);
                source.put("partnerCode", session.extra.partnerCode);
                source.put("playlistName", session.extra.playlistName);
                json.put("source", source);
            }
            prefs.edit().putString("session_info_v1", json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the cached data only while its expiry lies in the future. Expired entries stay
     * stored but read as null. An entry saved for null data holds JSON null, which optJSONObject
     * also reports as null, so a cached miss looks the same as no entry.
     */
    public synchronized JSONObject getCachedMetadata(String key) {
        try {
            JSONObject cache = new JSONObject(prefs.getString("tmdb_meta_cache_v1", "{}"));
            JSONObject entry = cache.optJSONObject(key);
            if (entry != null && entry.optLong("until", 0L) > System.currentTimeMillis()) return entry.optJSONObject("data");
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Stores data under key with a 1-hour expiry when data is null and 7 days otherwise (3600000
     * ms vs 604800000 ms).
     */
    public synchronized void cacheMetadata(String key, JSONObject data) {
        try {
            JSONObject cache = new JSONObject(prefs.getString("tmdb_meta_cache_v1", "{}"));
            while (cache.length() >= 300) cache.remove((String) cache.keys().next());
            JSONObject entry = new JSONObject();
            entry.put("until", System.currentTimeMillis() + (data == null ? 60L * 60L * 1000L : 7L * 24L * 60L * 60L * 1000L));
            entry.put("data", data == null ? JSONObject.NULL : data);
            cache.put(key, entry);
            prefs.edit().putString("tmdb_meta_cache_v1", cache.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty list returns early and keeps the existing cache. Elements must be MovieMeta; a
     * ClassCastException is caught, so nothing is saved. Slides expire after 2 hours.
     */
    public synchronized void saveHeroCache(ArrayList items) {
        if (items.isEmpty()) return;
        try {
            JSONArray array = new JSONArray();
            for (MovieMeta item : (ArrayList<MovieMeta>) items) {
                JSONObject json = new JSONObject();
                json.put("kind", item.type);
                json.put("title", item.title);
                json.put("searchTitle", item.searchTitle);
                json.put("plot", item.plot);
                json.put("rating", item.rating);
                json.put("year", item.year);
                json.put("genres", item.genres);
                json.put("poster", item.posterUrl);
                json.put("backdrop", item.backdropUrl);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("until", System.currentTimeMillis() + 2L * 60L * 60L * 1000L);
            root.put("slides", array);
            prefs.edit().putString("tmdb_hero_cache_v1", root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public synchronized PlayerSettings getPlayerSettings() {
        // Returns a copy, so callers cannot change the cached settings.
        if (playerSettings != null) return playerSettings.copy();
        JSONObject settings = getSettingsJson().optJSONObject("preferences");
        // A missing preferences object caches plain defaults.
        if (settings == null) {
            playerSettings = new PlayerSettings();
            return playerSettings.copy();
        }
        PlayerSettings result = new PlayerSettings();
        // Stored JSON keys map to differently named fields, such as engine to quality and format
        // to audioTrack; savePlayerSettings writes the same mapping back.
        result.quality = settings.optString("engine", "auto");
        result.audioTrack = settings.optString("format", "auto");
        result.fitMode = normalizeAspect(settings.optString("aspect", "contain"));
        result.locale = settings.optString("language", "");
        result.deviceType = settings.optString("timezone", "device");
        result.showControls = settings.optBoolean("clock24", true);
        // epgOffset is clamped to -12..12 before it goes into volume. Example: 20 becomes 12.
        result.volume = Math.max(-12, Math.min(12, settings.optInt("epgOffset", 0)));
        result.showSubtitles = settings.optBoolean("", true);
        result.showTimeline = settings.optBoolean("tmdbBackdrop", true);
        result.showNextButton = settings.optBoolean("autoNextEpisode", true);
        result.autoplay = settings.optBoolean("footballMode", false);
        result.keepScreenOn = settings.optBoolean("parentalEnabled", true);
        result.brightness = clampBrightness(settings.optInt("playerBrightness", 100));
        result.userAgent = settings.optString("preferredAudioLang", "");
        result.referer = settings.optString("preferredTextLang", "");
        // Hidden and blocked categories fill the two sets, capped at 1000 entries each.
        collectStrings(settings.optJSONArray("hiddenCategories"), result.favoriteIds);
        collectStrings(settings.optJSONArray("blockedCategories"), result.recentIds);
        playerSettings = result;
        return playerSettings.copy();
    }

    /**
     * Normalizes fitMode and brightness on the caller's object itself, then caches a copy before
     * the write. A failed write therefore still changes the in-memory settings.
     */
    public synchronized void savePlayerSettings(PlayerSettings next) {
        if (next != null) {
            next.fitMode = normalizeAspect(next.fitMode);
            next.brightness = clampBrightness(next.brightness);
            playerSettings = next.copy();
        }
        // Reads the whole settings document so that pin and lockout fields are kept when
        // preferences is replaced.
        JSONObject json = getSettingsJson();
        try {
            // A new preferences object is built, so any stored preference key not written below is
            // dropped.
            JSONObject settings = new JSONObject();
            settings.put("engine", next.quality);
            settings.put("format", next.audioTrack);
            settings.put("aspect", normalizeAspect(next.fitMode));
            settings.put("language", next.locale);
            settings.put("timezone", next.deviceType);
            settings.put("clock24", next.showControls);
            settings.put("epgOffset", Math.max(-12, Math.min(12, next.volume)));
            settings.put("", next.showSubtitles);
            settings.put("tmdbBackdrop", next.showTimeline);
            settings.put("autoNextEpisode", next.showNextButton);
            settings.put("footballMode", next.autoplay);
            settings.put("parentalEnabled", next.keepScreenOn);
            settings.put("playerBrightness", clampBrightness(next.brightness));
            settings.put("preferredAudioLang", next.userAgent == null ? "" : next.userAgent);
            settings.put("preferredTextLang", next.referer == null ? "" : next.referer);
            // The sets are converted to JSON arrays, keeping their iteration order.
            settings.put("hiddenCategories", new JSONArray(next.favoriteIds));
            settings.put("blockedCategories", new JSONArray(next.recentIds));
            json.put("preferences", settings);
            prefs.edit().putString("settings_v1", json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: 5 becomes 10, 150 becomes 100, 60 stays 60.
     */
    public static int clampBrightness(int value) {
        return Math.max(10, Math.min(100, value));
    }

    public static String normalizeAspect(String aspect) {
        // Only five named aspects pass; null or anything else becomes "contain".
        return "cover".equals(aspect) || "fill".equals(aspect) || "16:9".equals(aspect) || "4:3".equals(aspect) || "21:9".equals(aspect) ? aspect : "contain";
    }

    /**
     * Returns a new map over the same WatchEntry objects. Adding or removing keys leaves the cache
     * intact, but changing an entry changes the cached one too.
     */
    public synchronized LinkedHashMap snapshotPlayProgress(String key) {
        return new LinkedHashMap<String, WatchEntry>(loadPlayProgress(key));
    }

    /**
     * Returns the cached map itself, not a copy, so edits should go through snapshotPlayProgress
     * and savePlayProgress. Even an empty or failed parse is cached, so prefs are read again for
     * this key only after a save replaces the entry.
     */
    public synchronized Map loadPlayProgress(String key) {
        Map cached = (Map) progressCache.get(key);
        if (cached != null) return cached;
        Map result = new LinkedHashMap<String, WatchEntry>();
        String raw = prefs.getString(key, "");
        try {
            if (raw != null && !raw.isEmpty()) {
                JSONObject root = new JSONObject(raw);
                JSONArray items = root.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i += 1) {
                        JSONObject json = items.optJSONObject(i);
                        if (json == null) continue;
                        WatchEntry entry = new WatchEntry();
                        entry.providerId = json.optString("providerId", "");
                        entry.kind = json.optString("kind", "");
                        entry.id = json.optString("", "");
                        entry.parentId = json.optString("seriesId", "");
                        entry.categoryId = json.optString("categoryId", "");
                        entry.restricted = json.optBoolean("protectedItem", false);
                        entry.favorite = json.optBoolean("favorite", false);
                        // Position and duration are clamped to 0..86400 seconds, one day.
                        entry.positionSeconds = Math.max(0.0, Math.min(86400.0, json.optDouble("position", 0.0)));
                        entry.durationSeconds = Math.max(0.0, Math.min(86400.0, json.optDouble("duration", 0.0)));
                        entry.updatedAt = json.optLong("watchedAt", 0);
                        // Entries without kind or id are dropped, and a later duplicate "kind:id"
                        // replaces the earlier one.
                        if (!entry.kind.isEmpty() && !entry.id.isEmpty()) result.put(entry.kind + ":" + entry.id, entry);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        progressCache.put(key, result);
        return result;
    }

    /**
     * Sorts entries with EpisodeOrderComparator, drops entries that are not favorites and have
     * neither a watch time nor a position, and writes at most the first 500 kept. The in-memory
     * map keeps every kept entry, so after a reload only the written 500 remain.
     */
    public synchronized void savePlayProgress(String key, LinkedHashMap progress) {
        try {
            ArrayList<WatchEntry> entries = new ArrayList<WatchEntry>(progress.values());
            Collections.sort(entries, new EpisodeOrderComparator(9));
            Map normalized = new LinkedHashMap<String, WatchEntry>();
            JSONArray items = new JSONArray();
            int count = 0;
            for (WatchEntry entry : entries) {
                if ((!entry.favorite && entry.updatedAt <= 0L && entry.positionSeconds <= 0.0)) continue;
                String itemKey = (entry.kind == null ? "" : entry.kind) + ":" + (entry.id == null ? "" : entry.id);
                // The key ":" means both kind and id are missing; such an entry stays out of the
                // cache but is still written.
                if (!":".equals(itemKey)) normalized.put(itemKey, entry);
                // The post-increment counts the entry before testing, so entries 0..499 are
                // written and the 501st kept entry is not.
                if (count++ < 500) {
                    JSONObject json = new JSONObject();
                    json.put("providerId", entry.providerId);
                    json.put("kind", entry.kind);
                    json.put("", entry.id);
                    json.put("seriesId", entry.parentId);
                    json.put("categoryId", entry.categoryId == null ? "" : entry.categoryId);
                    json.put("protectedItem", entry.restricted);
                    json.put("favorite", entry.favorite);
                    json.put("position", Math.max(0.0, Math.min(86400.0, entry.positionSeconds)));
                    json.put("duration", Math.max(0.0, Math.min(86400.0, entry.durationSeconds)));
                    json.put("watchedAt", entry.updatedAt);
                    items.put(json);
                }
            }
            progressCache.put(key, normalized);
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", items);
            prefs.edit().putString(key, root.toString()).apply();
        } catch (Exception ignored) {
            // On failure the cache takes a copy of the input, so memory reflects the request even
            // though prefs were not updated.
            progressCache.put(key, new LinkedHashMap<String, WatchEntry>(progress));
        }
    }

    /**
     * Looks up the entry under "providerId:seriesId", with a null provider taken as "", and
     * returns {season, episodeId}, or null when no entry exists.
     */
    public synchronized String[] loadSeriesEpisode(String providerId, String seriesId) {
        try {
            JSONObject entry = getSeriesSelection().optJSONObject((providerId == null ? "" : providerId) + ":" + seriesId);
            if (entry != null) return new String[]{entry.optString("season", ""), entry.optString("episodeId", "")};
        } catch (Exception ignored) {
        }
        return null;
    }

    public synchronized void saveSeriesSelection(String providerId, String seriesId, String season, String episodeId) {
        // A null or empty seriesId is ignored.
        if (seriesId == null || seriesId.isEmpty()) return;
        try {
            JSONObject selection = getSeriesSelection();
            JSONObject entry = new JSONObject();
            entry.put("season", season);
            entry.put("episodeId", episodeId);
            entry.put("", System.currentTimeMillis());
            selection.put((providerId == null ? "" : providerId) + ":" + seriesId, entry);
            // Above 100 entries, sorts keys with ItemComparator over the selection and removes the
            // first length - 100. Example: 101 entries removes one key. The cached object is
            // trimmed in place before the write.
            if (selection.length() > 100) {
                ArrayList keys = new ArrayList<String>();
                Iterator iterator = selection.keys();
                while (iterator.hasNext()) keys.add((String) iterator.next());
                Collections.sort(keys, new ItemComparator(2, selection));
                int remove = selection.length() - 100;
                for (int i = 0; i < remove && i < keys.size(); i += 1) selection.remove((String) keys.get(i));
            }
            prefs.edit().putString("series_selection_v1", selection.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the live cached object, so changes made by callers affect later reads.
     */
    public synchronized JSONObject getSeriesSelection() {
        if (seriesSelection != null) return seriesSelection;
        try {
            seriesSelection = new JSONObject(prefs.getString("series_selection_v1", "{}"));
        } catch (Exception ignored) {
            seriesSelection = new JSONObject();
        }
        return seriesSelection;
    }

    /**
     * activeIdOut, when non-null and non-empty, receives the active id in slot 0 and is set to ""
     * first. The envelope is decrypted with AES-GCM under SHA-256 of a label plus the install key,
     * giving a 256-bit key. The additional data is a label plus the device id, and the tag is 128
     * bits. Any failure, including a changed identity or altered ciphertext, returns an empty
     * list.
     */
    public synchronized ArrayList loadSavedAccesses(String[] activeIdOut) {
        ArrayList result = new ArrayList<SavedAccess>();
        if (activeIdOut != null && activeIdOut.length > 0) activeIdOut[0] = "";
        String raw = prefs.getString("saved_accesses_v1", "");
        if (raw == null || raw.isEmpty()) return result;
        try {
            FocusLayoutListener identity = loadDeviceIdentity();
            JSONObject envelope = new JSONObject(raw);
            byte[] iv = Base64.decode(envelope.getString(""), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP);
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(("DAL RED|saved-accesses-key|v1|" + identity.filters).getBytes("UTF-8")), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // The additional data must match the bytes used in saveSavedAccesses exactly, or
            // doFinal fails its tag check.
            cipher.updateAAD(("DAL RED|saved-accesses|v1|" + identity.source).getBytes("UTF-8"));
            JSONObject data = new JSONObject(new String(cipher.doFinal(encrypted), "UTF-8"));
            if (activeIdOut != null && activeIdOut.length > 0) activeIdOut[0] = data.optString("activeId", "");
            JSONArray entries = data.optJSONArray("entries");
            if (entries != null) {
                for (int index = 0; index < entries.length(); index += 1) {
                    JSONObject item = entries.optJSONObject(index);
                    if (item == null) continue;
                    SavedAccess access = new SavedAccess();
                    access.id = item.optString("", "");
                    access.username = item.optString("username", "");
                    access.password = item.optString("password", "");
                    access.providerId = item.optString("providerId", "");
                    access.displayName = item.optString("provider", "");
                    access.mode = item.optString("mode", "panel");
                    access.host = item.optString("dns", "");
                    access.code = item.optString("partnerCode", "");
                    access.m3uUrl = item.optString("", "");
                    // expiresAt is applied only when present, not JSON null and positive.
                    if (!item.isNull("expiresAt") && item.optLong("expiresAt", 0L) > 0L) access.expiresAt = item.optLong("expiresAt");
                    result.add(access);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Encrypts the whole list in one envelope under a fresh 12-byte IV drawn on every save. An
     * access without an id gets a random 12-byte id, and a missing mode becomes "panel".
     */
    public synchronized void saveSavedAccesses(String activeId, ArrayList accesses) {
        try {
            FocusLayoutListener identity = loadDeviceIdentity();
            JSONArray entries = new JSONArray();
            for (Iterator<SavedAccess> iterator = accesses.iterator(); iterator.hasNext();) {
                SavedAccess access = (SavedAccess) iterator.next();
                JSONObject item = new JSONObject();
                item.put("", access.id == null || access.id.isEmpty() ? randomEncoded(12, false) : access.id);
                item.put("username", access.username);
                item.put("password", access.password);
                item.put("providerId", access.providerId);
                item.put("provider", access.displayName);
                item.put("mode", access.mode == null || access.mode.isEmpty() ? "panel" : access.mode);
                item.put("dns", access.host == null ? "" : access.host);
                item.put("partnerCode", access.code == null ? "" : access.code);
                item.put("", access.m3uUrl == null ? "" : access.m3uUrl);
                if (access.expiresAt != null) item.put("expiresAt", access.expiresAt.longValue());
                entries.put(item);
            }
            JSONObject data = new JSONObject();
            data.put("version", 1);
            data.put("activeId", activeId == null ? "" : activeId);
            data.put("entries", entries);
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            // Key derivation and additional data must match loadSavedAccesses exactly. The
            // deviceId written into the envelope is not read back; loading uses the current
            // identity.
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(("DAL RED|saved-accesses-key|v1|" + identity.filters).getBytes("UTF-8")), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(("DAL RED|saved-accesses|v1|" + identity.source).getBytes("UTF-8"));
            byte[] encrypted = cipher.doFinal(data.toString().getBytes("UTF-8"));
            JSONObject envelope = new JSONObject();
            envelope.put("version", 1);
            envelope.put("algorithm", "AES-256-GCM");
            envelope.put("deviceId", identity.source);
            envelope.put("", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            prefs.edit().putString("saved_accesses_v1", envelope.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the style once, clamping size to 12..60 into alpha and offset to -15..15 into opacity;
     * colors default to the OverlayStyle defaults. A parse error keeps the fields set before it.
     * Callers always get a copy.
     */
    public synchronized OverlayStyle getSubtitleStyle() {
        if (subtitleStyle == null) {
            OverlayStyle style = new OverlayStyle();
            String raw = prefs.getString("subtitle_style_v1", "");
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(raw);
                    style.alpha = Math.max(12, Math.min(60, json.optInt("size", 22)));
                    style.textColor = json.optInt("color", style.textColor);
                    style.backgroundColor = json.optInt("background", style.backgroundColor);
                    style.opacity = Math.max(-15.0, Math.min(15.0, json.optDouble("offset", 0.0)));
                } catch (Exception ignored) {
                }
            }
            subtitleStyle = style;
        }
        OverlayStyle copy = new OverlayStyle();
        copy.alpha = subtitleStyle.alpha;
        copy.textColor = subtitleStyle.textColor;
        copy.backgroundColor = subtitleStyle.backgroundColor;
        copy.opacity = subtitleStyle.opacity;
        return copy;
    }

    /**
     * Caches a copy and stores the values unclamped. The cached copy keeps any out-of-range value,
     * and clamping happens only when a later instance loads it.
     */
    public synchronized void saveSubtitleStyle(OverlayStyle style) {
        OverlayStyle copy = new OverlayStyle();
        copy.alpha = style.alpha;
        copy.textColor = style.textColor;
        copy.backgroundColor = style.backgroundColor;
        copy.opacity = style.opacity;
        subtitleStyle = copy;
        try {
            JSONObject json = new JSONObject();
            json.put("size", style.alpha);
            json.put("color", style.textColor);
            json.put("background", style.backgroundColor);
            json.put("offset", style.opacity);
            prefs.edit().putString("subtitle_style_v1", json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Defaults are scale 1.0 and offset 0. Stored scales become 1.0 when NaN or infinite and are
     * otherwise clamped to 0.70..1.50; offsetYDp is clamped to -80..80 into density. Example:
     * scaleX 2.0 reads as 1.5.
     */
    public synchronized Dimensions getVideoTransform() {
        Dimensions value = new Dimensions();
        value.width = 1.0f;
        value.height = 1.0f;
        value.density = 0;
        String raw = prefs.getString("dal_video_transform_v1", "");
        if (raw == null || raw.trim().isEmpty()) return value;
        try {
            JSONObject objeto = new JSONObject(raw);
            float larguraLida = (float) objeto.optDouble("scaleX", 1.0);
            float alturaLida = (float) objeto.optDouble("scaleY", 1.0);
            int deslocamentoLido = objeto.optInt("offsetYDp", 0);
            value.width = Float.isNaN(larguraLida) || Float.isInfinite(larguraLida) ? 1.0f : Math.max(0.70f, Math.min(1.50f, larguraLida));
            value.height = Float.isNaN(alturaLida) || Float.isInfinite(alturaLida) ? 1.0f : Math.max(0.70f, Math.min(1.50f, alturaLida));
            value.density = Math.max(-80, Math.min(80, deslocamentoLido));
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * A null array does nothing. Values are read as strings, and empty ones are skipped. Reading
     * stops once output holds 1000 items, and duplicates collapse in the set without counting
     * toward that limit.
     */
    public static void collectStrings(JSONArray array, LinkedHashSet output) {
        if (array == null) return;
        for (int i = 0; i < array.length() && output.size() < 1000; i += 1) {
            String value = array.optString(i, "");
            if (!value.isEmpty()) output.add(value);
        }
    }
}
