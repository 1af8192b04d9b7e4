/*
 * Runs the steps that prepare a Chromecast load, chosen by mode. Mode 1 runs on a worker: it
 * builds a relay for the host in data, registers the source URL and posts a mode-0 LoadResultTask.
 * Any other nonzero mode reuses the relay passed in data, registers the URL and posts a mode-0
 * LoadTask, which reloads the media on the handler. Failures post a CastRunnable with code 3 or 4.
 * Every posted step carries the generation, so a newer session ignores it.
 */
package shop.narutoonline.red.android.cast;

public final class LoadTask implements Runnable {
    public final Object owner;
    public final Object data;
    public final CastMediaItem request;
    public final int generation;
    public final int mode;

    public LoadTask(Object owner, Object data, CastMediaItem request, int generation, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.request = request;
        this.generation = generation;
    }

    /**
     * Builds the mode-0 reload step; its owner is the relay-reusing task, whose owner is the
     * CastSession2, which the casts in mode 0 rely on.
     */
    public LoadTask(LoadTask owner, int generation, String url, CastMediaItem item) {
        this.mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.data = url;
        this.request = item;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (!((CastSession2) ((LoadTask) owner).owner).closed && generation == ((CastSession2) ((LoadTask) owner).owner).sessionId
                        && ((CastSession2) ((LoadTask) owner).owner).chromecast != null) {
                    // A restricted session ends with PARKED_ONLY and the failure flag unset,
                    // instead of reloading.
                    if (((CastSession2) ((LoadTask) owner).owner).restricted) {
                        ((CastSession2) ((LoadTask) owner).owner).finishWithError("PARKED_ONLY", false);
                    } else {
                        // Keep-alive starts before reloadMedia; runtime and linkage errors end the
                        // session with CAST_LOAD_FAILED and the failure flag set.
                        try {
                            ((CastSession2) ((LoadTask) owner).owner).startKeepAlive();
                            ((CastSession2) ((LoadTask) owner).owner).chromecast.reloadMedia((String) data, request);
                        } catch (RuntimeException | LinkageError e) {
                            ((CastSession2) ((LoadTask) owner).owner).finishWithError("CAST_LOAD_FAILED", true);
                        }
                    }
                }
                break;
            case 1: {
                CastMediaItem item = request;
                CastSessionCallback callback = (CastSessionCallback) owner;
                LocalHlsRelay relay = null;
                try {
                    relay = CastSession2.createRelay((CastSession2) callback.owner, (String) data, item);
                    String url = relay.registerUrl(item.source.url, item.contentType);
                    ((CastSession2) callback.owner).handler.post(new LoadResultTask(this, generation, relay, url, request));
                } catch (Exception e) {
                    // A relay built before the failure is closed here, since it never reaches the
                    // session.
                    if (relay != null) relay.close();
                    ((CastSession2) callback.owner).handler.post(new CastRunnable(generation, 3, this));
                }
                break;
            }
            default: {
                int generationSnapshot = generation;
                CastSession2 sessionSnapshot = (CastSession2) owner;
                CastMediaItem item = request;
                try {
                    // Here data is an existing relay, so only a new URL is registered and nothing
                    // is closed on failure.
                    String url = ((LocalHlsRelay) data).registerUrl(item.source.url, item.contentType);
                    sessionSnapshot.handler.post(new LoadTask(this, generationSnapshot, url, item));
                } catch (Exception e) {
                    sessionSnapshot.handler.post(new CastRunnable(generationSnapshot, 4, this));
                }
                break;
            }
        }
    }
}
