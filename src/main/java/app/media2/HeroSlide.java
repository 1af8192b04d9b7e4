/*
 * Validates a media source description and computes output dimensions for a chosen resize mode.
 * The constructor checks the URL with validateUrl, reduces the headers to an unmodifiable
 * lowercase map of a few permitted names, and stores the redirect flags and a non-negative start
 * position. Episode also calls validateUrl for each request URL and redirect target.
 * computeOutputSize validates the mode, fits the size to an aspect ratio, then applies per-axis
 * scales bounded by clampScale.
 */
package app.media2;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Fonte de mídia validada e cálculo do tamanho de saída conforme a proporção. */
public final class HeroSlide {
    private static final int MAX_URL_LENGTH = 8192, MAX_HEADER_VALUE_LENGTH = 4096, MAX_HEADERS = 8;

    public final String url;
    public final Map headers;
    /**
     * crossProtocolRedirectsAllowed is true only when directHttps and equivalentHttpHttps are both
     * true.
     */
    public final boolean crossProtocolRedirects, crossProtocolRedirectsAllowed, enabled;
    public final long startPosition;

    /**
     * A null headers map throws NullPointerException, and a map with more than eight entries is
     * refused before any entry is examined.
     */
    public HeroSlide(String url, HashMap headers, boolean directHttps, boolean equivalentHttpHttps, long startPositionMs, boolean enabled) {
        validateUrl(url);
        if (headers.size() > MAX_HEADERS) throw new IllegalArgumentException("Cabeçalhos inválidos.");
        final LinkedHashMap sanitized = new LinkedHashMap();
        final Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String name = (String) entry.getKey(), value = (String) entry.getValue();
            if (name == null || value == null || value.length() > MAX_HEADER_VALUE_LENGTH ||
                value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0)
                throw new IllegalArgumentException("Cabeçalho inválido.");
            final String key = name.toLowerCase(Locale.US);
            // Only authorization, user-agent, referer, origin and accept pass. Two keys that
            // differ only in case collide, so at most five headers survive.
            if (!key.matches("authorization|user-agent|referer|origin|accept") || sanitized.containsKey(key))
                throw new IllegalArgumentException("Cabeçalho não permitido.");
            sanitized.put(key, value);
        }
        this.url = url;
        this.headers = Collections.unmodifiableMap(sanitized);
        this.crossProtocolRedirects = directHttps;
        this.crossProtocolRedirectsAllowed = directHttps && equivalentHttpHttps;
        // A negative start becomes 0.
        this.startPosition = Math.max(0, startPositionMs);
        this.enabled = enabled;
    }

    /**
     * Accepts only http or https URIs that have a parseable host, no user info, no fragment, and a
     * port that is absent or in 1..65535. Any failure, including a URISyntaxException, comes out
     * as one IllegalArgumentException.
     */
    public static void validateUrl(String candidate) {
        try {
            if (candidate == null || candidate.length() > MAX_URL_LENGTH || candidate.indexOf('\r') >= 0 ||
                candidate.indexOf('\n') >= 0 || candidate.indexOf('\\') >= 0) throw new IllegalArgumentException();
            final URI uri = new URI(candidate);
            final String scheme = uri.getScheme();
            if ((!"http".equals(scheme) && !"https".equals(scheme)) || uri.getHost() == null ||
                uri.getRawUserInfo() != null || uri.getFragment() != null ||
                uri.getPort() == 0 || uri.getPort() > 65535) throw new IllegalArgumentException();
        } catch (Exception exception) {
            throw new IllegalArgumentException("Endereço de mídia inválido.");
        }
    }

    public static void validateResizeMode(String mode) {
        if (!"contain".equals(mode) && !"cover".equals(mode) && !"fill".equals(mode) &&
            !"16:9".equals(mode) && !"4:3".equals(mode) && !"21:9".equals(mode))
            throw new IllegalArgumentException("Proporção inválida.");
    }

    /**
     * NaN or infinite scales become 1, and all others are clamped to 0.7..1.5, so 2.0 gives 1.5
     * and 0.5 gives 0.7.
     */
    public static float clampScale(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) ? 1f : Math.max(0.7f, Math.min(1.5f, value));
    }

    /**
     * Returns {width, height}, or {0, 0} when either input side is below 1. For contain and cover
     * the ratio is pixelRatio, falling back to 16:9 if it is not positive and finite; fill keeps
     * the input size. With 1920x1080 and mode 4:3, the input is wider than the ratio, so width
     * becomes 1440. With cover and pixelRatio 4/3, height becomes 1440 instead.
     */
    public static int[] computeOutputSize(int width, int height, float pixelRatio, String mode, float horizontalScale, float verticalScale) {
        validateResizeMode(mode);
        if (width < 1 || height < 1) return new int[2];
        final double fallback = "16:9".equals(mode) ? 16d / 9d : "4:3".equals(mode) ? 4d / 3d :
            "21:9".equals(mode) ? 21d / 9d : pixelRatio;
        final double aspect = Double.isNaN(fallback) || Double.isInfinite(fallback) || fallback <= 0 ? 16d / 9d : fallback;
        if (!"fill".equals(mode)) {
            final boolean wider = width / (double) height > aspect;
            if ("cover".equals(mode) ? wider : !wider)
                height = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(width / aspect)));
            else width = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(height * aspect)));
        }
        // Each scaled side is rounded and kept at least 1.
        return new int[] {
            Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(width * clampScale(horizontalScale)))),
            Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(height * clampScale(verticalScale))))
        };
    }

}
