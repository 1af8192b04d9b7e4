package shop.narutoonline.red.android;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.regex.Matcher;

public final class StoreLinkClickListener implements DialogInterface.OnClickListener {

    public final AppUpdateInfo storeLink;
    public final MainActivity activity;

    public StoreLinkClickListener(MainActivity activity, AppUpdateInfo storeLink) {
        this.activity = activity;
        this.storeLink = storeLink;
    }

    /**
     * Abre o link de atualização na loja oficial (Amazon ou Google Play), com o link original como alternativa.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String url = storeLink.store;
        final MainActivity activity = this.activity;
        // Does nothing once the activity is gone, so no toast or intent is raised on a dead
        // screen.
        if (AppUtils.isActivityGone(activity)) return;

        final Context appContext = activity.getApplicationContext();
        final boolean amazon = storeLink.fireOs;
        // AppUtils.isStoreLink decides whether the link is accepted for this store kind.
        if (!AppUtils.isStoreLink(appContext, url, amazon)) {
            AppUtils.showToast(activity, "Link de atualização incompatível com este sistema.");
            return;
        }

        final String trimmed = url.trim();
        final String packageName = appContext.getPackageName();

        if (amazon) {
            Uri amazonUri = null;
            try {
                Uri uri = Uri.parse(trimmed);
                String asin = uri.getQueryParameter("asin");
                // Tries, in order: a ten-character alphanumeric asin query value, a package-name p
                // value, an asin taken from the path by storeLinkPattern, and this app's own
                // package name.
                if (asin != null && asin.matches("[A-Za-z0-9]{10}")) {
                    amazonUri = Uri.parse("amzn://apps/android?asin=" + Uri.encode(asin));
                } else {
                    String queryPackage = uri.getQueryParameter("p");
                    // Requires at least two dot-separated segments, each starting with a letter:
                    // "com.example.app" passes, while "app" or "1x.y" do not.
                    if (queryPackage != null && queryPackage.matches(
                            "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+"
                    )) {
                        amazonUri = Uri.parse("amzn://apps/android?p=" + Uri.encode(queryPackage));
                    } else {
                        String path = uri.getPath();
                        Matcher matcher;
                        if (path != null
                                && (matcher = AppUtils.storeLinkPattern.matcher(path)).find()) {
                            amazonUri = Uri.parse(
                                    "amzn://apps/android?asin=" + Uri.encode(matcher.group(1))
                            );
                        } else if (packageName != null && !packageName.isEmpty()) {
                            amazonUri = Uri.parse("amzn://apps/android?p=" + Uri.encode(packageName));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Returns only when the deep link actually opened; otherwise the raw URL below is
            // tried.
            if (amazonUri != null && AppUtils.openUri(activity, amazonUri)) return;
        } else {
            Uri playUri = null;
            try {
                Uri uri = Uri.parse(trimmed);
                String idae = uri.getQueryParameter("id");
                if (idae != null && idae.matches(
                        "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+"
                )) {
                    playUri = Uri.parse("market://details?id=" + Uri.encode(idae));
                }
            } catch (Throwable ignored) {
            }

            if (playUri != null && AppUtils.openUri(activity, playUri)) return;
        }

        // The trimmed original link is the final fallback for both stores; the toast shows only
        // when this also fails.
        if (!AppUtils.openUri(activity, Uri.parse(trimmed))) {
            AppUtils.showToast(activity, "Não foi possível abrir a loja oficial neste aparelho.");
        }
    }

}
