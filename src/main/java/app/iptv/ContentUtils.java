/*
 * Static helpers for filtering and matching catalog content. normalize strips accents, lower-cases
 * and trims text, and every text comparison here goes through it, so matching ignores case and
 * diacritics. Adult detection checks category names, JSON flags, rating fields and title text in
 * turn, and updateVisibility marks items hidden or PIN-gated from player settings.
 * matchChannelScore ranks a channel name against a query of alternative names, favouring higher
 * quality feeds.
 */
package app.iptv;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentUtils {
    /**
     * Matches "+18" or "18+" with optional spaces, e.g. "filmes +18".
     */
    public static final Pattern ADULT_MARKER_PATTERN = Pattern.compile("(?:\\+\\s*18|18\\s*\\+)");
    /**
     * Must match the whole normalized rating, so "nc-17" or "r18" match but "pg-13" or "18 anos"
     * do not.
     */
    public static final Pattern ADULT_RATING_PATTERN = Pattern.compile("^(18|18\\+|r18|xxx|nc-17|adult)$");
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE.
     */
    public static final Pattern ADULT_SWIM_PATTERN = Pattern.compile("adult\\s+swim", 2);
    /**
     * Each word must be bounded by the text's start or end or by a separator, so "adulto" or
     * "porno" match while "sexta" does not.
     */
    public static final Pattern ADULT_WORD_PATTERN = Pattern.compile("(?:^|[\\s|(),;\\[\\]_.:+/-])(?:adult(?:os|o|s)?|porn(?:o|ografia)?|xxx|sex(?:o|ual)?|erotic[oa]s?)(?=$|[\\s|(),;\\[\\]_.:+/-])");
    /**
     * Removes the combining marks that NFD decomposition splits off accented letters.
     */
    public static final Pattern DIACRITICS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * The item is restricted (hidden) when its key is in recentIds, or when keepScreenOn is set
     * and the item is locked or flagged. adult (PIN needed now) is set only for restricted items,
     * and only when marquee (the parental unlock) is false.
     */
    public static void updateVisibility(CatalogItem item, PlayerSettings settings, boolean marquee) {
        String kind = item.kind;
        // Episodes are keyed as "series", so an entry for a series also hides its episodes.
        String key = "episode".equals(kind) ? "series" : kind;
        String prefId = buildKey(item.providerId, key, item.categoryId);
        boolean isRecent = settings.recentIds.contains(prefId);
        boolean isHide = false;
        // Example: key absent, keepScreenOn true, item locked gives hidden = true; key absent with
        // keepScreenOn false gives hidden = false whatever the item's flags.
        if (!isRecent && (!settings.keepScreenOn || (!item.locked && !item.flagged))) {
            item.hidden = false;
        } else {
            isHide = true;
            item.hidden = true;
        }
        item.adult = isHide && !marquee;
    }

    /**
     * Null parts become empty, so the key always has two colons, e.g. buildKey(null, "live", "7")
     * gives ":live:7".
     */
    public static String buildKey(String id, String kind, String value) {
        String safeId = id == null ? "" : id;
        String safeKind = kind == null ? "" : kind;
        if (value == null) {
            value = "";
        }
        return safeId + ":" + safeKind + ":" + value;
    }

    /**
     * Example: " Ação " decomposes into base letters plus marks, the marks are dropped, and the
     * result is "acao".
     */
    public static String normalize(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        String normalized = DIACRITICS_PATTERN.matcher(Normalizer.normalize(str, Normalizer.Form.NFD)).replaceAll("");
        // Locale.ROOT keeps lower-casing the same whatever the device language.
        return normalized.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Checks run from cheapest to broadest and the first hit returns true: category name, boolean
     * flags, rating fields, joined text fields, then the nested "info" object.
     */
    public static boolean isAdultContent(String categoryName, JSONObject item) {
        // The category name goes in as the prefix with empty text, so it is tested alone.
        if (categoryName != null && matchesAdultText("", categoryName)) {
            return true;
        }
        String[] boolKeys = {"is_adult", "adult", "tvg-adult", "parental"};
        for (String key : boolKeys) {
            if (isTruthy(item.opt(key))) {
                return true;
            }
        }
        String[] ratingKeys = {"age_rating", "content_rating", "tvg-rating", "parental-rating"};
        for (String key2 : ratingKeys) {
            // Ratings are normalized first, so "XXX " or "Adult" still match the anchored rating
            // pattern.
            String rating = normalize(item.optString(key2, ""));
            if (!rating.isEmpty() && ADULT_RATING_PATTERN.matcher(rating).matches()) {
                return true;
            }
        }
        // Fields are joined with spaces so the word pattern sees a boundary between them, and a
        // word split across two fields does not match.
        StringBuilder combined = new StringBuilder();
        combined.append(item.optString("group", "")).append(" ");
        combined.append(item.optString("group-title", "")).append(" ");
        combined.append(item.optString("category_name", "")).append(" ");
        combined.append(item.optString("name", "")).append(" ");
        combined.append(item.optString("title", ""));
        if (matchesAdultText(combined.toString(), null)) {
            return true;
        }
        JSONObject info = item.optJSONObject("info");
        // Recurses with no category into "info", so flags or ratings nested there count as well.
        return info != null && isAdultContent(null, info);
    }

    public static boolean matchesAdultText(String text, String prefix) {
        String effectiveText;
        if (prefix != null) {
            effectiveText = prefix + " ";
        } else {
            effectiveText = "";
        }
        String str = text != null ? text : "";
        // A non-null prefix is placed before the text with a space, so both are scanned as one
        // string.
        String combined = effectiveText + str;
        String normalizedTitle = normalize(combined);
        if (normalizedTitle.isEmpty()) {
            return false;
        }
        // "adult swim" is a regular channel name, not adult content
        String replaced = ADULT_SWIM_PATTERN.matcher(normalizedTitle).replaceAll(" ");
        // Either an adult word or an 18+ marker is enough.
        return ADULT_WORD_PATTERN.matcher(replaced).find() || ADULT_MARKER_PATTERN.matcher(replaced).find();
    }

    public static boolean isPlaceholderImage(String url) {
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        String normalized = url.trim().toLowerCase(Locale.US);
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return true;
        }
        return normalized.contains("placeholder") || normalized.contains("no-image") || normalized.contains("no_image") || normalized.contains("no-poster") || normalized.contains("no_poster") || normalized.contains("default-poster") || normalized.contains("default_image");
    }

    /**
     * Only Boolean true, a number whose int value is 1, an array holding any truthy element, or
     * the strings "1", "true", "yes", "sim" count; e.g. 2 is false and 1.7 is true because
     * intValue truncates.
     */
    public static boolean isTruthy(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return number.intValue() == 1;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object valueAt = array.opt(i);
                if (isTruthy(valueAt)) {
                    return true;
                }
            }
            return false;
        }
        String text = normalize(String.valueOf(value));
        return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "sim".equals(text);
    }

    /**
     * Returns 1 for a blank query, -1 when no part matches, otherwise the best quality score
     * across the parts.
     */
    public static int matchChannelScore(String name, String query) {
        if (query == null || query.trim().isEmpty()) {
            return 1;
        }
        String normalizedName = normalize(name);
        // Splits on runs of comma, pipe or semicolon, so "sportv,,premiere" gives two parts.
        String[] parts = query.split("[,|;]+");
        int bestScore = -1;
        for (String part : parts) {
            String dependency = normalize(part);
            if (!dependency.isEmpty()) {
                boolean dependencyMet = false;
                // Premiere and PFC parts take the other branch: the name must contain either word
                // and must not contain "telecine".
                if (!dependency.contains("premiere") && !"pfc".equals(dependency)) {
                    if (dependency.contains("sportv")) {
                        if (normalizedName.contains("sportv") || normalizedName.contains("spor tv")) {
                            dependencyMet = true;
                        }
                    } else if (dependency.contains("espn") || dependency.contains("disney")) {
                        if (normalizedName.contains("espn") || normalizedName.contains("disney")) {
                            dependencyMet = true;
                        }
                    } else if (dependency.contains("caze")) {
                        dependencyMet = normalizedName.contains("caze");
                    } else if (dependency.contains("globo")) {
                        dependencyMet = normalizedName.contains("globo") && !normalizedName.contains("news") && !normalizedName.contains("novela") && !normalizedName.contains("rural");
                    } else if (dependency.contains("record")) {
                        dependencyMet = normalizedName.contains("record") && !normalizedName.contains("news");
                    } else if ("sbt".equals(dependency)) {
                        dependencyMet = normalizedName.contains("sbt") && !normalizedName.contains("news");
                    } else if ("band".equals(dependency)) {
                        dependencyMet = (normalizedName.contains("band") && !normalizedName.contains("news") && !normalizedName.contains("bandsports")) || normalizedName.contains("bandeirantes");
                    } else if (dependency.contains("tnt") || "max".equals(dependency) || dependency.contains("hbo max")) {
                        dependencyMet = (normalizedName.contains("tnt") || normalizedName.contains("max")) && !normalizedName.contains("cinemax") && !normalizedName.contains("novela") && !normalizedName.contains("series");
                    } else if (dependency.contains("paramount")) {
                        dependencyMet = normalizedName.contains("paramount");
                    } else if (dependency.contains("prime video") || "amazon".equals(dependency)) {
                        dependencyMet = normalizedName.contains("prime") || normalizedName.contains("amazon");
                    } else if (dependency.contains("combate") || dependency.contains("ufc")) {
                        dependencyMet = normalizedName.contains("combate") || normalizedName.contains("ufc");
                    } else if (dependency.contains("bandsports")) {
                        dependencyMet = normalizedName.contains("bandsports") || normalizedName.contains("band sports");
                    } else if (dependency.contains("goat")) {
                        dependencyMet = normalizedName.contains("goat");
                    } else if (dependency.contains("nosso futebol")) {
                        dependencyMet = normalizedName.contains("nosso futebol");
                    } else if (dependency.contains("dazn")) {
                        dependencyMet = normalizedName.contains("dazn");
                    } else {
                        // Any name not covered above falls back to a plain substring test on the
                        // normalized name.
                        dependencyMet = normalizedName.contains(dependency);
                    }
                } else if (normalizedName.contains("premiere") || normalizedName.contains("pfc")) {
                    dependencyMet = !normalizedName.contains("telecine");
                }
                if (dependencyMet) {
                    // Higher quality variants score higher; backup feeds are penalized
                    int localScore = normalizedName.contains("fhd") || normalizedName.contains("1080") ? 42 : normalizedName.contains("4k") || normalizedName.contains("uhd") ? 38 : normalizedName.contains("hevc") || normalizedName.contains("h265") || normalizedName.contains("h.265") ? 35 : normalizedName.contains("hd") || normalizedName.contains("720") ? 30 : normalizedName.contains("sd") || normalizedName.contains("480") ? 6 : 20;
                    if (normalizedName.contains("alternativo") || normalizedName.contains("backup") || normalizedName.contains("alt")) {
                        localScore -= 6;
                    }
                    // A name that matches several parts keeps its highest score rather than a sum.
                    if (localScore > bestScore) {
                        bestScore = localScore;
                    }
                }
            }
        }
        return bestScore;
    }
}
