/*
 * Finishes a transport command on the handler for a still-current session. It clears
 * commandPending, calls resume on a restricted session unless the command was pause, and schedules
 * the next progress poll.
 */
package shop.narutoonline.red.android.cast;

public final class SeekDoneTask implements Runnable {
    public final PlayPauseSeekTask owner;
    public final int generation;
    public final int command;

    public SeekDoneTask(PlayPauseSeekTask owner, int generation, int command) {
        this.owner = owner;
        this.generation = generation;
        this.command = command;
    }

    @Override
    public void run() {
        if (!owner.session.closed && generation == owner.session.sessionId) {
            owner.session.commandPending = false;
            if (owner.session.restricted && command != 1) {
                owner.session.resume();
            }
            CastSession2.rescheduleProgress(owner.session);
        }
    }
}
