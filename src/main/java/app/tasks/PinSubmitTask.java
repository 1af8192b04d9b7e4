/*
 * As a Callable, its checks run wherever the caller executes it. It reaches AppPrefs through the
 * owner's holder, validates the new PIN's format, then the old PIN, and then rewrites the settings
 * record.
 */
package app.tasks;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import app.episodes.PinChangeListener;
import app.iptv.AppPrefs;
import app.iptv.ContentRepository;
import app.iptv.LoadException;

/**
 * Troca o PIN do controle parental (mode 4, from the change-PIN dialog). The old PIN must pass
 * AppPrefs.verifyPin, which also counts failed attempts; the new one replaces the stored PIN
 * record. A failure is thrown as a LoadException whose message the dialog shows.
 */
public final class PinSubmitTask implements Callable {
    public final int mode;
    public final PinChangeListener owner;
    public final String oldPin;
    public final String newPin;

    public PinSubmitTask(PinChangeListener owner, String oldPin, String newPin, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.oldPin = oldPin;
        this.newPin = newPin;
    }

    @Override
    public final Object call() throws Exception {
        AppPrefs store = ((ContentRepository) this.owner.holder.source).store;
        // The format is checked before the old PIN, so a malformed new PIN is rejected without a
        // verifyPin call. For example, "123" or "12a4" fails here with status 400.
        if (newPin == null || !newPin.matches("[0-9]{4}")) {
            throw new LoadException("INVALID_PIN", "O novo PIN deve ter 4 n\u00fameros.", 400);
        }
        if (!store.verifyPin(oldPin)) {
            throw new LoadException("INVALID_PIN", "PIN atual incorreto.", 403);
        }
        // Same lock and key as AppPrefs' own writes of the settings record.
        synchronized (store) {
            JSONObject json = store.getSettingsJson();
            json.put("pin", store.buildPinRecord(newPin, false));
            // The record is read, changed and written inside one lock, so another settings write
            // under the same lock cannot slip in between the get and the put.
            store.prefs.edit().putString("settings_v1", json.toString()).apply();
        }
        return Boolean.TRUE;
    }
}
