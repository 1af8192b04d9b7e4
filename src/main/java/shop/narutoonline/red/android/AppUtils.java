/*
 * Static helpers used around the main activity: starting an update check, reading the installed
 * version name, deciding whether a URL is an accepted Amazon or Google Play store link, detecting
 * Fire OS devices, and small activity helpers for toasts, liveness and opening URIs.
 * requestUpdateCheck ties several of these together: it detects the OS, reads the current version,
 * builds the update query and hands an ApiCallTask plus an UpdateChecker callback to the
 * ApiClient. The volatile updateInProgress flag is the shared state consulted there, and it is
 * only read in this class.
 */
package shop.narutoonline.red.android;

import app.iptv.ApiCallTask;
import app.iptv.ApiClient;
import app.update.UpdateChecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AppUtils {

	public static void requestUpdateCheck(MainActivity activity, ApiClient apiClient, boolean manual) {
		// Nothing is submitted unless both an activity and a client are given.
		if (activity == null || apiClient == null) return;
		// Automatic checks are skipped while another update check is in flight.
		if (!manual && updateInProgress) return;

		final Context app = activity.getApplicationContext();

		final boolean fireOs = isFireOsDevice(app);
		// The os query value is "fireos" or "android", and the same fireOs flag is also passed to
		// ApiCallTask.
		final String os = fireOs ? "fireos" : "android";
		final String currentVersion = getAppVersion(app);
		// Both query values are percent-encoded with Uri.encode before being appended to the
		// request URL.
		final String encodedApp = Uri.encode("YOUR_APP_ID");
		final String encodedOs = Uri.encode(os);
		final String url = "https://updates.example/v1/app-update?app=" + encodedApp + "&os=" + encodedOs;

		final ApiCallTask task = new ApiCallTask(1, apiClient, url, fireOs);
		// The callback receives the manual flag and the current version string, which is the value
		// an update is compared against.
		apiClient.submitTask(task, new UpdateChecker(activity, manual, currentVersion, app));
	}

	/**
	 * Returns the trimmed versionName of this package, so " 2.1 " gives "2.1"; a null context, a
	 * null or blank name, or any thrown lookup gives "0".
	 */
	public static String getAppVersion(Context context) {
		try {
			if (context == null) return "0";
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null
					&& packageInfo.versionName != null
					&& !packageInfo.versionName.trim().isEmpty()) {
				return packageInfo.versionName.trim();
			}
		} catch (Throwable ignored) {
			// fallback
		}
		return "0";
	}

	/**
	 * With amazon set, accepts only an https Amazon link on amazon.com or amazon.com.br (with or
	 * without www) whose raw path starts with a product prefix or equals the Android download
	 * path. Otherwise it accepts only an https Google Play details link for this app. In both
	 * branches the port must be absent or 443 and a fragment is rejected.
	 */
	public static boolean isStoreLink(Context context, String url, boolean amazon) {
		if (context == null) return false;
		if (url == null || url.trim().isEmpty()) return false;
		final String sourceUrl = url.trim();
		if (amazon) {
			URI uri = MatchAlarmHelper.parseSafeUri(sourceUrl);
			// A null result from parseSafeUri rejects the URL, and user info is rejected as well.
			if (uri == null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) return false;
			if (!"https".equals(uri.getScheme())) return false;
			final int port = uri.getPort();
			if (port != -1 && port != 443) return false;
			final String host = uri.getHost();
			if (host == null) return false;
			final String normalizedHost = host.toLowerCase(Locale.ROOT);
			final boolean validHost = "amazon.com".equals(normalizedHost)
					|| "www.amazon.com".equals(normalizedHost)
					|| "amazon.com.br".equals(normalizedHost)
					|| "www.amazon.com.br".equals(normalizedHost);
			if (!validHost) return false;
			final String path = uri.getRawPath();
			return path != null
					&& (path.startsWith("/dp/")
					|| path.startsWith("/gp/product/")
					|| path.startsWith("/gp/aw/d/")
					|| "/gp/mas/dl/android".equals(path));
		}
		final String packageName = context.getPackageName();
		URI uri = MatchAlarmHelper.parseSafeUri(sourceUrl);
		if (uri == null
				|| packageName == null
				|| !packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")
				|| uri.getRawFragment() != null) return false;
		// The whole raw query must equal id=<package>: "?id=com.x.y" matches, but
		// "?id=com.x.y&hl=en" or another package does not.
		final String expectedQuery = "id=" + packageName;
		return expectedQuery.equals(uri.getRawQuery())
				&& "https".equals(uri.getScheme())
				&& "play.google.com".equals(uri.getHost())
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& "/store/apps/details".equals(uri.getRawPath());
	}

	/**
	 * Checks three signals in order and returns true on the first hit: Fire TV or Fire OS system
	 * features, then installation by com.amazon.venezia, then an Amazon manufacturer or a model
	 * starting with AFT or KF. Errors in the first two checks are swallowed so the next signal is
	 * still tried.
	 */
	public static boolean isFireOsDevice(Context context) {
		if (context == null) return false;

		final PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				if (packageManager.hasSystemFeature("amazon.hardware.fire_tv")
						|| packageManager.hasSystemFeature("com.amazon.software.fireos")) {
					return true;
				}
			} catch (Throwable ignored) {
				// Continue with other signals.
			}

			try {
				final String packageName = context.getPackageName();
				final String installer;
				// API 30 and above read the installer from InstallSourceInfo; older levels use
				// getInstallerPackageName.
				if (Build.VERSION.SDK_INT >= 30) {
					InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
					installer = installSourceInfo != null ? installSourceInfo.getInstallingPackageName() : null;
				} else {
					installer = packageManager.getInstallerPackageName(packageName);
				}
				if ("com.amazon.venezia".equalsIgnoreCase(installer)) {
					return true;
				}
			} catch (Throwable ignored) {
			}
		}

		// Null build fields become empty strings, and the case is normalised before matching, so
		// "Amazon" and a model "kfabwi" both match.
		final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
		final String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
		return manufacturer.contains("amazon")
				|| model.startsWith("AFT")
				|| model.startsWith("KF");
	}

	/**
	 * A null, finishing or destroyed activity all count as gone.
	 */
	public static boolean isActivityGone(MainActivity activity) {
		if (activity == null || activity.isFinishing()) {
			return true;
		}

		if (activity.isDestroyed()) {
			return true;
		}

		return false;
	}

	public static void showToast(final Activity activity, final String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Any Throwable is caught, so a URI that no activity can handle, or a null activity, gives
	 * false instead of an exception.
	 */
	public static boolean openUri(MainActivity activity, Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Being volatile, a value written on another thread is seen by the check in
	 * requestUpdateCheck.
	 */
	public static volatile boolean updateInProgress = false;

	/**
	 * Captures a 10-character alphanumeric ID after /dp/, /gp/product/ or /gp/aw/d/ when it is
	 * followed by /, ?, # or the end; "/dp/B0ABCDEFGH?ref=x" yields "B0ABCDEFGH".
	 */
	public static final Pattern storeLinkPattern = Pattern.compile("/(?:dp|gp/product|gp/aw/d)/([A-Za-z0-9]{10})(?:[/?#]|$)");

	public static WeakReference activityRef = null;
}
