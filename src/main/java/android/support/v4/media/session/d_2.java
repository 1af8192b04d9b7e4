/*
 * Declares the operations of a binder-backed session interface, since it extends IInterface and so
 * must expose asBinder. Implementations such as c_2 supply the methods. The b_2 parameters take
 * callback objects like a_2, which forward playback state over their own binder. Parameters use
 * framework and compat parcelable types, so every argument and result must be transferable across
 * processes.
 */
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

public interface d_2 extends IInterface {
    void A(Bundle args, String command);
    void B(Uri uri, Bundle extras);
    void C();
    void D(long pos);
    void E(int direction, int flags);
    ParcelableVolumeInfo F();
    PlaybackStateCompat G();
    void H();
    Bundle I();
    void L(Uri uri, Bundle extras);
    void M(MediaDescriptionCompat description);
    boolean O();
    void P(MediaDescriptionCompat description);
    PendingIntent Q();
    void S();
    void T(long id);
    void V(int repeatMode);
    void Y(int enabled);
    void Z();
    void b0();
    long c();
    void d(float speed);
    String d0();
    void e(int type);
    void f0();
    void g();
    void g0(Bundle extras, String mediaId);
    CharSequence i();
    void i0();
    void j(Bundle extras, String query);
    void j0(Bundle extras, String action);
    void k();
    /**
     * The result receiver wrapper lets the receiving side send a result back for the command.
     */
    void k0(String command, Bundle params, MediaSessionCompat.ResultReceiverWrapper wrapper);
    /**
     * In c_2 this method, like n, throws instead of registering the callback.
     */
    void l(b_2 callback);
    void l0();
    void m(RatingCompat rating, Bundle extras);
    MediaMetadataCompat n();
    void n0(int value, int flags);
    void next();
    Bundle o();
    void p(b_2 callback);
    /**
     * Returns a boolean for the key event, so callers can tell the outcome of the dispatch.
     */
    boolean p0(KeyEvent keyEvent);
    void previous();
    void r(MediaDescriptionCompat description, int index);
    void stop();
    void t(Bundle msg, String action);
    String v();
    void x(boolean enabled);
    void y(RatingCompat rating);
}
