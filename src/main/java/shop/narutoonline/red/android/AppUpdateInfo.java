/*
 * An immutable update descriptor: latest version, store name and release notes, plus the two
 * flags, all set once by the constructor and read directly as public fields.
 */
package shop.narutoonline.red.android;

/**
 * Descritor de atualização do app. available comes from the server's "enabled" flag; fireOs says
 * whether the Amazon Appstore is the store.
 */
public final class AppUpdateInfo {
    public final String latestVersion;
    public final String store;
    public final String notes;
    public final boolean available;
    public final boolean fireOs;

    public AppUpdateInfo(String latestVersion, String store, String notes, boolean available, boolean fireOs) {
        this.latestVersion = latestVersion;
        this.store = store;
        this.notes = notes;
        this.available = available;
        this.fireOs = fireOs;
    }
}
