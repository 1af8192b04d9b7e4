package app.filter;

/** Stand-in for media3's package-private DeleteTextSpan: marks text that is removed before display. */
public final class StrippedSpan {
}
