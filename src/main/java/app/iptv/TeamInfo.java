/*
 * Public mutable fields. aliases is final, so callers add to this same list instead of replacing
 * it.
 */
package app.iptv;

import java.util.ArrayList;

/**
 * Um time (nome, abreviações, divisão, escudo e apelidos). aliases is never null.
 */
public final class TeamInfo {
    public String id = "";
    public String name = "";
    public String shortName = "";
    public String abbr = "";
    public String division = "";
    public String logo = "";
    public final ArrayList aliases = new ArrayList();
}
