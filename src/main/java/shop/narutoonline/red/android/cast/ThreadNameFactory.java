/*
 * Creates daemon threads whose name depends on kind, so pool threads do not keep the process alive
 * and can be told apart in thread dumps. Kind 0 names relay request threads, and kinds 1, 2 and
 * any other value name DNS timer, close and query threads.
 */
package shop.narutoonline.red.android.cast;

import android.os.Handler;

import java.util.concurrent.ThreadFactory;

import shop.narutoonline.red.android.dns.TurboDnsVpnService;

public final class ThreadNameFactory implements ThreadFactory {
    public final int kind;

    public ThreadNameFactory(int kind) {
        this.kind = kind;
    }

    @Override public Thread newThread(Runnable task) {
        // Any value other than 0, 1 or 2 falls through to the default branch.
        switch (kind) {
            case 0: {
                Thread thread = new Thread(task, "DALRED-relay-request");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(task, "dalred-dns-timer");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(task, "dalred-dns-close");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Handler handler = TurboDnsVpnService.mainHandler;
                Thread thread = new Thread(task, "dalred-dns-query");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
