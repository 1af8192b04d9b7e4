/*
 * Runnable that calls owner.loadPlaylist(). Mode 0, mode 1 and every other mode take the same
 * path, so mode does not change what runs.
 */
package app.hls;

/**
 * Tarefas do loader de playlist.
 */
public final class PlaylistTask implements Runnable {
    public final int mode;
    public final HlsPlaylistLoader owner;

    public PlaylistTask(HlsPlaylistLoader owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                owner.loadPlaylist();
                break;
            case 1:
            default:
                owner.loadPlaylist();
                break;
        }
    }
}
