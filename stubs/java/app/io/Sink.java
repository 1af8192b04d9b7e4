package app.io;

/** Stand-in for the data-spec argument of media3's ParsingLoadable (second slot of MultiRoleHolder kind 6). */
public interface Sink {
}
