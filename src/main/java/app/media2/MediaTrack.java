/*
 * Immutable: all six fields are final and set once in the constructor, so a changed selection
 * needs a new MediaTrack instead of an update.
 */
package app.media2;

/** Faixa de áudio (tipo 1) ou legenda (tipo 2) listada pelo player. */
public final class MediaTrack {
    public final String id;
    public final String label;
    public final String language;
    public final int type;
    public final boolean selected;
    public final boolean supported;

    public MediaTrack(String id, String label, String language, int type, boolean selected, boolean supported) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.type = type;
        this.selected = selected;
        this.supported = supported;
    }
}
