/*
 * Static helpers that turn raw text data into usable values. decodeText picks a charset from a
 * byte-order mark or by trial, and decodeBase64IfPossible unwraps text that may be Base64.
 * parseWebVtt splits cue text into TimeRange entries, using parseVttTimestamp and its digit
 * helpers. parseTimestampValue and parseDateTime turn numbers or date strings into epoch
 * milliseconds and return 0 for anything they cannot read. No state is kept; the compiled patterns
 * are shared constants.
 */
package app.iptv;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public abstract class SubtitleParser {
    /**
     * Matches "start --> end" with optional hours of 1 to 3 digits, minutes of 1 or 2, two-digit
     * seconds and a 1 to 3 digit fraction after a dot or comma, e.g. "00:01.500 --> 00:03,250".
     */
    public static final Pattern TIMING_PATTERN = Pattern.compile("((?:\\d{1,3}:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s*-->\\s*((?:\\d{1,3}:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})");
    public static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Year-month-day, a space or T, hh:mm, optional :ss, an optional fraction that is matched but
     * dropped, then an optional Z or a ±hh[:]mm offset; groups 1 to 7 are shared with
     * COMPACT_DATE_PATTERN.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
    /**
     * Same groups without separators: yyyyMMddHHmm with optional seconds and an optional zone.
     */
    public static final Pattern COMPACT_DATE_PATTERN = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Null or empty input gives "". Text with a space, or not made only of Base64 or URL-safe
     * characters (4 or more), is returned unchanged. Otherwise it is decoded with default flags;
     * the UTF-8 result is kept only if it is non-empty after trimming and has no U+FFFD, which new
     * String puts in for malformed bytes. A plain word of four or more letters also matches, so it
     * survives only if its decoding fails those checks.
     */
    public static String decodeBase64IfPossible(String string) {
        String decoded;
        if (string == null || string.isEmpty()) {
            return "";
        }
        if (string.contains(" ") || !string.matches("^[A-Za-z0-9+/=_-]{4,}$")) {
            return string;
        }
        try {
            byte[] bytes = Base64.decode(string, 0);
            decoded = new String(bytes, "UTF-8").trim();
            if (decoded.isEmpty() || decoded.contains("\uFFFD")) {
                return string;
            }
        } catch (Exception exception) {
            return string;
        }
        string = decoded;
        return string;
    }

    /**
     * Null or empty gives "". A UTF-8 (EF BB BF), UTF-16BE (FE FF) or UTF-16LE (FF FE) byte-order
     * mark selects the charset, and the mark bytes are skipped. Otherwise a strict UTF-8 decoder
     * is tried, and any malformed input falls back to windows-1252, then to ISO-8859-1 if that
     * charset is unavailable.
     */
    public static String decodeText(byte[] byArray) {
        if (byArray == null || byArray.length == 0) {
            return "";
        }
        if (byArray.length >= 3 && (byArray[0] & 0xFF) == 239 && (byArray[1] & 0xFF) == 187 && (byArray[2] & 0xFF) == 191) {
            return new String(byArray, 3, byArray.length - 3, Charset.forName("UTF-8"));
        }
        if (byArray.length >= 2 && (byArray[0] & 0xFF) == 254 && (byArray[1] & 0xFF) == 255) {
            return new String(byArray, 2, byArray.length - 2, Charset.forName("UTF-16BE"));
        }
        if (byArray.length >= 2 && (byArray[0] & 0xFF) == 255 && (byArray[1] & 0xFF) == 254) {
            return new String(byArray, 2, byArray.length - 2, Charset.forName("UTF-16LE"));
        }
        try {
            return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(byArray)).toString();
        } catch (CharacterCodingException characterCodingException) {
            try {
                return new String(byArray, Charset.forName("windows-1252"));
            } catch (Exception exception) {
                return new String(byArray, Charset.forName("ISO-8859-1"));
            }
        }
    }

    /**
     * Normalizes line endings, drops a leading BOM and splits into blocks at blank lines, where
     * lines of only spaces or tabs count as blank. Header, NOTE, STYLE and REGION blocks are
     * skipped, and lines before the first timing line (such as cue ids) are ignored. Cues whose
     * end is not after the start, or that have no text left once tags are removed, are dropped.
     * Example: "1\n00:00:01.000 --> 00:00:02.500\n<i>Hi</i>" gives TimeRange(1000, 2500, "Hi").
     * Blank input returns the immutable Collections.emptyList().
     */
    public static List parseWebVtt(String cueText) {
        if (cueText == null || cueText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String normalized = cueText.replace("\r\n", "\n").replace('\r', '\n');
        String[] blocks = (normalized.startsWith("\uFEFF") ? normalized.substring(1) : normalized).split("\n(?:[ \\t]*\n)+");
        ArrayList arrayList = new ArrayList();
        for (String block : blocks) {
            String trimmed = block.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("WEBVTT") || trimmed.startsWith("NOTE") || trimmed.startsWith("STYLE") || trimmed.startsWith("REGION")) continue;
            String[] lines = trimmed.split("\n");
            int timingLine = -1;
            long start = 0L;
            long end = 0L;
            for (int index = 0; index < lines.length; index++) {
                Matcher matcher = TIMING_PATTERN.matcher(lines[index]);
                if (matcher.find()) {
                    timingLine = index;
                    start = SubtitleParser.parseVttTimestamp(matcher.group(1));
                    end = SubtitleParser.parseVttTimestamp(matcher.group(2));
                    break;
                }
            }
            if (timingLine >= 0 && end > start) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int index = timingLine + 1; index < lines.length; index++) {
                    String line = TAG_PATTERN.matcher(lines[index]).replaceAll("").trim();
                    if (!line.isEmpty()) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append('\n');
                        }
                        stringBuilder.append(line);
                    }
                }
                if (stringBuilder.length() > 0) {
                    arrayList.add(new TimeRange(start, end, stringBuilder.toString()));
                }
            }
        }
        // The result is sorted with EpisodeOrderComparator in mode 10.
        Collections.sort(arrayList, new EpisodeOrderComparator(10));
        return arrayList;
    }

    /**
     * Returns 0 for blank text, text matching neither pattern, years before 2000 or a parse
     * failure. The patterns are anchored at the start, so trailing text is ignored.
     */
    public static long parseDateTime(String text) {
        long time = 0L;
        if (text == null || text.trim().isEmpty()) {
            return time;
        }
        String trimmed = text.trim();
        Matcher matcher = DATE_PATTERN.matcher(trimmed);
        if (!matcher.find()) {
            matcher = COMPACT_DATE_PATTERN.matcher(trimmed);
            if (!matcher.find()) return 0L;
        }
        try {
            if (Integer.parseInt(matcher.group(1)) < 2000) return 0L;
            String dateText = new StringBuilder(String.valueOf(matcher.group(1))).append("-").append(matcher.group(2)).append("-").append(matcher.group(3)).append(" ").append(matcher.group(4)).append(":").append(matcher.group(5)).append(":").append(matcher.group(6) != null ? matcher.group(6) : "00").toString();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String zone = matcher.group(7);
            // Z means UTC and an offset like "+0530" or "+05:30" becomes "GMT+05:30"; with no zone
            // the format keeps the device's default time zone. SimpleDateFormat is lenient by
            // default, so out-of-range fields roll over instead of failing.
            if (zone != null && !zone.isEmpty()) {
                if ("Z".equalsIgnoreCase(zone)) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    String offset = zone.replace(":", "");
                    if (offset.length() == 5) {
                        format.setTimeZone(TimeZone.getTimeZone("GMT" + offset.substring(0, 3) + ":" + offset.substring(3)));
                    }
                }
            }
            Date date = format.parse(dateText);
            if (date != null) {
                time = date.getTime();
            }
        }
        catch (Exception exception) {
        }
        return time;
    }

    // Numbers below 1e11 are taken as seconds, larger ones as milliseconds; non-numbers are parsed as dates.
    public static long parseTimestampValue(Object object) {
        // Examples: "90" gives 90000 and "2e11" gives 200000000000. Zero, negative, NaN and
        // infinite values give 0, and anything Double.parseDouble rejects goes to parseDateTime.
        if (object == null) {
            return 0L;
        }
        String text = String.valueOf(object).trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            double d = Double.parseDouble(text);
            boolean valid = !Double.isInfinite(d) && !Double.isNaN(d);
            if (!valid) return 0L;
            if (d <= 0.0) return 0L;
            if (d < 1.0E11) {
                return Math.round(d * 1000.0);
            }
            return Math.round(d);
        }
        catch (Exception exception) {
            return SubtitleParser.parseDateTime(text);
        }
    }

    /**
     * Null (through the caught NullPointerException) and non-numeric text both give 0.
     */
    public static long parseLongOrZero(String string) {
        try {
            return Long.parseLong(string.trim());
        }
        catch (Exception exception) {
            return 0L;
        }
    }

    /**
     * Right-pads the fraction to three digits or cuts it to three: "5" gives 500, "25" gives 250
     * and "1234" gives 123; an empty string gives 0.
     */
    public static long parseMillisFraction(String string) {
        string = string.trim();
        if (string.length() == 1) {
            string = string + "00";
            return SubtitleParser.parseLongOrZero(string);
        } else if (string.length() == 2) {
            string = string + "0";
            return SubtitleParser.parseLongOrZero(string);
        } else {
            if (string.length() <= 3) return SubtitleParser.parseLongOrZero(string);
            string = string.substring(0, 3);
            return SubtitleParser.parseLongOrZero(string);
        }
    }

    /**
     * A comma is treated as a dot, then the text is split on colons: three parts read as h:m:s.f,
     * two as m:s.f, and anything else gives 0. Example: "01:02:03,5" gives
     * ((1*60+2)*60+3)*1000+500 = 3723500.
     */
    public static long parseVttTimestamp(String string) {
        String[] stringArray = string.trim().replace(',', '.').split(":");
        long hours = 0L;
        long minutes;
        long seconds;
        long millis;
        if (stringArray.length == 3) {
            hours = SubtitleParser.parseLongOrZero(stringArray[0]);
            minutes = SubtitleParser.parseLongOrZero(stringArray[1]);
            String[] secondParts = stringArray[2].split("\\.");
            seconds = SubtitleParser.parseLongOrZero(secondParts[0]);
            millis = secondParts.length > 1 ? SubtitleParser.parseMillisFraction(secondParts[1]) : 0L;
        } else if (stringArray.length == 2) {
            minutes = SubtitleParser.parseLongOrZero(stringArray[0]);
            String[] secondParts = stringArray[1].split("\\.");
            seconds = SubtitleParser.parseLongOrZero(secondParts[0]);
            millis = secondParts.length > 1 ? SubtitleParser.parseMillisFraction(secondParts[1]) : 0L;
        } else {
            minutes = 0L;
            seconds = 0L;
            millis = 0L;
        }
        return ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
    }
}
