/*
 * Sends one transport command to the DLNA receiver on a worker and posts the outcome to the
 * session's handler. Command 0 plays, 1 pauses and any other value seeks to position. Success
 * posts a SeekDoneTask and any failure posts a CastRunnable with code 1.
 */
package shop.narutoonline.red.android.cast;

import java.io.IOException;

public final class PlayPauseSeekTask implements Runnable {
    public final CastSession2 session;
    public final int generation;
    public final PlaybackSession item;
    public final int command;
    public final long position;

    public PlayPauseSeekTask(CastSession2 session, PlaybackSession item, int command, long position, int generation) {
        this.session = session;
        this.item = item;
        this.command = command;
        this.position = position;
        this.generation = generation;
    }

    @Override
    public void run() {
        try {
            // Only act when the receiver still holds the item this session loaded
            boolean current;
            if (item != null && item == session.playback) {
                String expected = session.lastError;
                String actual = item.getRemoteStatus().url;
                current = expected != null && !expected.isEmpty() && expected.equals(actual);
            } else {
                current = false;
            }
            if (!current) {
                throw new IOException("Remote item changed");
            }
            if (command == 0) {
                // For a restricted session Play is skipped, yet the success path still runs.
                if (!session.restricted) item.sendAction("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
            } else if (command == 1) {
                item.sendAction("Pause", "<InstanceID>0</InstanceID>");
            } else {
                // The position field is passed unchanged to the item's seek.
                item.seek(position);
            }
            session.handler.post(new SeekDoneTask(this, generation, command));
        } catch (Exception e) {
            session.handler.post(new CastRunnable(generation, 1, this));
        }
    }
}
