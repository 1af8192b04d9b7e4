/*
 * Immutable caption style. The constructor accepts text sizes from 12 to 60 inclusive and throws
 * IllegalArgumentException for NaN or any size outside that range. outlined is always true and
 * lineSpacing is always 0.08.
 */
package app.media2;

/**
 * Estilo visual das legendas.
 */
public final class CaptionStyle {
    public final float textSize;
    public final int color;
    public final int backgroundColor;
    public final boolean outlined;
    public final float lineSpacing;

    public CaptionStyle(float textSize, int color, int backgroundColor) {
        float lineSpacing = 0.08f;
        // Both bounds are inclusive: 12 and 60 pass, while 11.9 and 60.5 throw.
        if (Float.isNaN(textSize) || textSize < 12f || textSize > 60f
                || Float.isNaN(lineSpacing)) {
            throw new IllegalArgumentException("Estilo de legenda inválido.");
        }
        this.textSize = textSize;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.outlined = true;
        this.lineSpacing = lineSpacing;
    }
}
