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
}
