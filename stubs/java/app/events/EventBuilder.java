package app.events;

import com.google.android.gms.internal.cast.Y0_2;
import com.google.android.gms.internal.cast.z0;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for a play-services-cast-framework internal completion listener (an R8 lambda class,
 * kind 6) that reports a finished request to the cast context with its analytics event. The
 * reporting is framework-internal, so completion is only recorded here.
 */
public final class EventBuilder implements OnCompleteListener {
    public final int generation;
    public final int kind;
    public final z0 owner;
    public final Y0_2 event;
    public boolean completed;

    public EventBuilder(int generation, int kind, z0 owner, Y0_2 event) {
        this.generation = generation;
        this.kind = kind;
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void onComplete(Task task) {
        completed = true;
    }
}
