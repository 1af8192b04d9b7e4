package app.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the cast client's GoogleApi and its non-public call entry (doRead/doWrite by
 * method number). Without Google Play services nothing can run the call, so the task fails with
 * API_NOT_CONNECTED.
 */
public class ServiceApi {
    public Task execute(int method, TaskApiCall call) {
        // The call is never run, unlike GoogleApi, which hands it to Google Play services.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
