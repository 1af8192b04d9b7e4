package subtitle;

/**
 * Stand-in for a media3 type that only UpdateChecker's fourth constructor names (its role in the
 * copied library code is unknown; nothing reads it).
 */
public final class SubtitleFilter {
}
