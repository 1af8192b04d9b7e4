/*
 * Holds one saved favourite team as plain mutable fields, with notify30 as the only flag, and
 * derives a display label from the three name fields.
 */
package app.teams;

/**
 * Time favorito salvo, com o aviso de 30 minutos antes do jogo. Strings start empty.
 */
public final class FavTeam {
    public String id = "";
    public String name = "";
    public String shortName = "";
    public String abbr = "";
    public String division = "";
    public String logo = "";
    public boolean notify30;

    /**
     * The name shown for the team: the trimmed name, else the short name, else the abbreviation
     * (which may be empty).
     */
    public String displayName() {
        // A null field counts as empty, so a null name with shortName "FLA" shows "FLA".
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) value = shortName == null ? "" : shortName.trim();
        if (value.isEmpty()) value = abbr == null ? "" : abbr.trim();
        return value;
    }
}
