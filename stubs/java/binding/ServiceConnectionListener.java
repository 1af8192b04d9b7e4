package binding;

import android.content.ServiceConnection;

/**
 * Stand-in for Play services basement's internal ServiceConnection type that its connection tracker
 * binds and unbinds; the copied ConnectionTracker also calls it BindingListener.
 */
public interface ServiceConnectionListener extends ServiceConnection {
}
