package app.io;

/** Stand-in for the data-source argument of media3's ParsingLoadable (first slot of MultiRoleHolder kind 6). */
public interface Source {
}
