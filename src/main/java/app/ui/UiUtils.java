/*
 * Static helpers for an Android app, grouped by purpose: device and screen checks, and dp-to-pixel
 * sizing from the current configuration. They also build drawables and views for buttons and
 * fields, decode and rotate images, and do checked integer arithmetic and parsing. Other helpers
 * handle file and stream copying, turn audio descriptors into channel masks, and look up parent
 * activities. Most methods are independent and read only their arguments and the platform.
 * Device-feature results and the shared preferences object are cached in static fields after the
 * first call, so later calls ignore the context they are given.
 */
package app.ui;

import app.services.ContextServices;

import app.iptv.TaskCallable;

import app.episodes.FocusHandler;
import app.episodes.KeyNavigationListener;
import app.episodes.EditorActionHandler;
import app.episodes.CutoutPaddingListener;
import app.episodes.IconDrawable;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioDescriptor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Util;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.primitives.DigitTable;
import app.primitives.IntArrayView;

import app.sorting.ChannelOrder;

/**
 * Abstract with only static members, so it serves as a namespace rather than something to
 * instantiate or extend.
 */
public abstract class UiUtils {
    public static Context appContext;
    public static SharedPreferences preferences;
    /**
     * Lazily filled caches of system-feature lookups; null means not yet queried, and once set
     * they are never refreshed.
     */
    public static Boolean isWatch;
    public static Boolean hasCnGoogleFeature;
    public static Boolean featureCache;
    public static Boolean deviceTypeCache;
    public static Boolean platformCache;

    /**
     * The result is true for a watch below API 24. Otherwise it needs the "cn.google" feature and
     * an SDK outside 26 to 29, since isAtLeastO means API 26 or later. Both feature flags are
     * cached on first use, so the first caller's package manager decides them for the whole
     * process.
     */
    public static boolean isSupportedDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        if (UiUtils.isWatch == null) {
            UiUtils.isWatch = pm.hasSystemFeature("android.hardware.type.watch");
        }
        if (UiUtils.isWatch) {
            if (Build.VERSION.SDK_INT < 24) {
                return true;
            }
        }
        if (UiUtils.hasCnGoogleFeature == null) {
            UiUtils.hasCnGoogleFeature = context.getPackageManager().hasSystemFeature("cn.google");
        }
        return UiUtils.hasCnGoogleFeature && !(PlatformVersion.isAtLeastO() && Build.VERSION.SDK_INT < 30);
    }

    /**
     * Converts density-independent pixels with the display metrics and rounds to the nearest
     * pixel; at density 2.0, 7.3dp gives 14.6 and rounds to 15.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Any one of three signals counts: the current UI mode, the leanback feature or the television
     * hardware feature.
     */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean isUiModeTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pm = context.getPackageManager();
        return isUiModeTv || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature("android.hardware.type.television");
    }

    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The width-over-height test also catches layouts that are wider than tall while the
        // reported orientation is undefined or square.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.screenWidthDp > config.screenHeightDp;
    }

    public static boolean isNarrowScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 520;
    }

    /**
     * Television returns 0 so no space is reserved. Otherwise the system dimension is used, or
     * 24dp when it is missing, and the result is clamped to 0..48dp. At density 2.0 the fallback
     * is 48px and the cap is 96px.
     */
    public static int getStatusBarHeight(Context context) {
        if (isTelevision(context)) {
            return 0;
        }
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : dpToPx(context, 24.0f);
        int maxHeight = dpToPx(context, 48.0f);
        return Math.min(maxHeight, Math.max(0, height));
    }

    /**
     * On television the size is raised to at least 48dp for remote-control focus; at density 2.0 a
     * 32dp request becomes 96px there but 64px elsewhere.
     */
    public static int toTouchTargetPx(Context context, float dp) {
        return dpToPx(context, isTelevision(context) ? Math.max(48.0f, dp) : dp);
    }

    public static int toCompactTouchPx(Context context, float dp) {
        return dpToPx(context, isTelevision(context) ? Math.max(27.0f, dp) : dp);
    }

    /**
     * The breakpoints are half-open: below 480 gives 130, 480 to 599 gives 148, 600 to 839 gives
     * 180, and 840 or more gives 225. The result is not passed through dpToPx.
     */
    public static int getPanelWidth(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        if (widthDp < 480) {
            return 130;
        } else if (widthDp < 600) {
            return 148;
        } else {
            if (widthDp < 840) {
                return 180;
            }
            return 225;
        }
    }

    /**
     * A maxSize of -1 skips scaling and decodes at full size with null options. Otherwise the
     * bounds pass finds the larger side and the sample size doubles until that side fits. For a
     * 4000px side and maxSize 1024: 4000 to 2000 (size 2), then 1000 (size 4), so the decoder
     * returns about 1000px.
     */
    public static Bitmap decodeScaledBitmap(byte[] srcImg, int imgLen, int maxSize) throws IOException {
        BitmapFactory.Options options = null;
        if (maxSize != -1) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(srcImg, 0, imgLen, options);
            int max = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (max > maxSize) {
                options.inSampleSize *= 2;
                max /= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(srcImg, 0, imgLen, options);
        if (options != null) {
            options.inSampleSize = 1;
        }
        // A null result means BitmapFactory could not decode the bytes; it is reported as a
        // malformed-container parser error.
        if (bitmap == null) {
            throw ParserException.createForMalformedContainer("Could not decode image data", new IllegalStateException());
        }
        ExifInterface exif;
        // EXIF is read from the whole array, not just the first imgLen bytes that were decoded.
        try (ByteArrayInputStream stream = new ByteArrayInputStream(srcImg)) {
            exif = new ExifInterface(stream);
        }
        // A missing or unreadable orientation leaves the default of 1, which means no rotation.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        // EXIF orientation values mapped to clockwise rotation
        int rotation;
        // Only a rotation is applied; orientation 2 falls to the default of 0, and 4, 5 and 7
        // share the angle of 3, 8 and 6.
        switch (orientation) {
            case 3:
            case 4:
                rotation = 180;
                break;
            case 5:
            case 8:
                rotation = 270;
                break;
            case 6:
            case 7:
                rotation = 90;
                break;
            default:
                rotation = 0;
                break;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Filtering is off because a right-angle rotation maps pixels exactly.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            return rotated;
        }
        return bitmap;
    }

    public static GradientDrawable createRoundedFill(Context context, int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, 6));
        // A stroke color of 0 leaves the shape without a border.
        if (strokeColor != 0) {
            drawable.setStroke(dpToPx(context, 1), strokeColor);
        }
        return drawable;
    }

    public static GradientDrawable createCardBackground(Context context, float cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-350937293, -234155488});
        drawable.setCornerRadius(dpToPx(context, cornerRadiusDp));
        drawable.setStroke(dpToPx(context, 1), -1939964754);
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so focused and hovered must be
     * added before pressed. The empty state set goes last because it matches everything. isFocused
     * selects the stronger focus gradient and a 3dp instead of 2.5dp white border.
     */
    public static StateListDrawable createStateBackground(Context context, int normalColor1, int normalColor2, int pressedStrokeColor, float cornerRadiusDp, boolean isFocused) {
        StateListDrawable states = new StateListDrawable();
        int radius = dpToPx(context, cornerRadiusDp);
        int focusColor1 = isFocused ? -2024120 : -348960658;
        int focusColor2 = isFocused ? -6743269 : -266326713;
        GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{focusColor1, focusColor2});
        focused.setCornerRadius(radius);
        focused.setStroke(dpToPx(context, isFocused ? 3 : 2.5f), Color.WHITE);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_hovered}, focused);
        // ORing 0x22000000 sets those bits in each alpha byte, so a fully transparent color (alpha
        // 0x00) becomes alpha 0x22 while opaque colors stay unchanged.
        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{normalColor1 | 0x22000000, normalColor2 | 0x22000000});
        pressed.setCornerRadius(radius);
        pressed.setStroke(dpToPx(context, 2), Color.WHITE);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{normalColor1, normalColor2});
        normal.setCornerRadius(radius);
        normal.setStroke(dpToPx(context, 1), pressedStrokeColor);
        states.addState(new int[0], normal);
        return states;
    }

    /**
     * Both states share the fill and 12dp radius; focus only swaps the 1dp border for a 2dp white
     * one.
     */
    public static StateListDrawable createTextFieldBackground(Context context) {
        StateListDrawable states = new StateListDrawable();
        int radius = dpToPx(context, 12);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(-15919835);
        focused.setCornerRadius(radius);
        focused.setStroke(dpToPx(context, 2), -1);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(-15919835);
        normal.setCornerRadius(radius);
        normal.setStroke(dpToPx(context, 1), -11639155);
        states.addState(new int[0], normal);
        return states;
    }

    public static StateListDrawable createButtonBackground(Context context, boolean highlight) {
        // The 999dp radius is far beyond half of any button height, so the shape draws with fully
        // rounded ends.
        return createStateBackground(context, highlight ? -2024120 : -618384304, highlight ? -51624 : -434625476, highlight ? -33644 : -1721465676, 999.0f, highlight);
    }

    /**
     * focusableInTouchMode is false, so a tap clicks without leaving the button focused while
     * D-pad focus still works. The icon is 48% of size with a 15dp floor: size 40 gives 19.2dp,
     * size 28 would give 13.44 and is raised to 15.
     */
    public static LinearLayout createIconButton(Context context, int iconColor, String contentDescription, int size) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setContentDescription(contentDescription);
        button.setBackground(createStateBackground(context, -618384304, -434625476, -1721465676, 999.0f, false));
        int buttonSize = dpToPx(context, size);
        button.setMinimumWidth(buttonSize);
        button.setMinimumHeight(buttonSize);
        ImageView icon = new ImageView(context);
        int iconSize = dpToPx(context, Math.max(15.0f, size * 0.48f));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(new IconDrawable(iconColor, iconSize, -460036));
        button.addView(icon);
        return button;
    }

    public static LinearLayout createLabeledButton(Context context, int iconColor, String label, boolean highlight) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setBackground(createButtonBackground(context, highlight));
        // isNarrowScreen is read on each line, so every dimension follows the same screenWidthDp
        // threshold of 520.
        int paddingH = dpToPx(context, isNarrowScreen(context) ? 11 : 15);
        int paddingV = dpToPx(context, isNarrowScreen(context) ? 7 : 9);
        button.setPadding(paddingH, paddingV, paddingH, paddingV);
        button.setMinimumHeight(dpToPx(context, isNarrowScreen(context) ? 36 : 40));
        // An iconColor of 0 means no icon child is added, and setIconAndText later finds no
        // ImageView to update.
        if (iconColor != 0) {
            ImageView icon = new ImageView(context);
            int iconSize = dpToPx(context, isNarrowScreen(context) ? 16 : 18);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            // The gap is added only when a label follows, so an icon-only button stays centred.
            iconParams.rightMargin = label != null && !label.isEmpty() ? dpToPx(context, 7) : 0;
            icon.setLayoutParams(iconParams);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(new IconDrawable(iconColor, iconSize, -460036));
            button.addView(icon);
        }
        if (label != null && !label.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextColor(-460036);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, isNarrowScreen(context) ? 12.5f : 13.5f);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            button.addView(text);
        }
        return button;
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * The base padding is set at once so it applies on every API level. On API 28 and later the
     * listener gets the same values plus an 8dp figure. requestApplyInsets makes the listener run
     * without waiting for the next inset change.
     */
    public static void applyPaddingWithInsets(LinearLayout container, int left, int top, int right, int bottom) {
        if (container == null) return;
        container.setPadding(left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= 28) {
            int insetsLeft = dpToPx(container.getContext(), 8);
            if (Build.VERSION.SDK_INT >= 28) {
                container.setOnApplyWindowInsetsListener(new CutoutPaddingListener(left, insetsLeft, top, right, bottom));
                container.requestApplyInsets();
            }
        }
    }

    /**
     * Existing children are updated in place, not re-created. An iconResource of 0 leaves the
     * image untouched and a null text leaves the label untouched. iconResource fills the same
     * constructor slot that the other builders use for a color.
     */
    public static void setIconAndText(LinearLayout button, int iconResource, String text) {
        if (button == null) return;
        Context context = button.getContext();
        int iconSize = dpToPx(context, isNarrowScreen(context) ? 16 : 18);
        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);
            if (child instanceof ImageView && iconResource != 0) {
                ((ImageView) child).setImageDrawable(new IconDrawable(iconResource, iconSize, -460036));
            } else if (child instanceof TextView && text != null) {
                ((TextView) child).setText(text);
            }
        }
    }

    public static void setupSearchField(LinearLayout panel, EditText searchInput, Runnable onSearch, Runnable onCollapse) {
        if (panel == null || searchInput == null) return;
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen extract editor,
        // typically in landscape, so the panel stays visible.
        searchInput.setImeOptions(searchInput.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchInput.setOnFocusChangeListener(new FocusHandler(searchInput, 0));
        searchInput.setOnKeyListener(new KeyNavigationListener(onCollapse, panel, 0));
        searchInput.setOnEditorActionListener(new EditorActionHandler(onCollapse, panel, onSearch));
    }

    /**
     * Locking on the SharedPreferences class object makes the lazy creation happen once across
     * threads. If ContextServices.call throws, the field stays null and the next call tries again.
     */
    public static SharedPreferences getPreferences(Context context) throws Exception {
        synchronized (SharedPreferences.class) {
            if (preferences == null) {
                preferences = (SharedPreferences) ContextServices.call(new TaskCallable(5, context));
            }
            return preferences;
        }
    }

    /**
     * Only IOException is swallowed; runtime exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
        } else {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Truncating division gives div, and remainder has the dividend's sign. sign is -1 when the
     * operands' signs differ and +1 otherwise, so div + sign steps away from zero. Example: -7 / 2
     * gives div -3, remainder -1 and sign -1; FLOOR returns -4 and CEILING returns -3.
     */
    public static int divideRounded(int dividend, int divisor, RoundingMode mode) {
        Objects.requireNonNull(mode);
        if (divisor == 0) {
            throw new ArithmeticException("/ by zero");
        }
        int div = dividend / divisor;
        int remainder = dividend - (divisor * div);
        if (remainder == 0) {
            return div;
        }
        int sign = ((dividend ^ divisor) >> 31) | 1;
        switch (mode) {
            case UNNECESSARY:
                // remainder is non-zero here, so the check always receives false; if it returns,
                // control falls through to DOWN.
                ContextServices.checkRoundingUnnecessary(remainder == 0);
            case DOWN:
                return div;
            case FLOOR:
                if (sign < 0) {
                    return div + sign;
                } else {
                    return div;
                }
            case UP:
                return div + sign;
            case CEILING:
                if (sign > 0) {
                    return div + sign;
                } else {
                    return div;
                }
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                int absRemainder = Math.abs(remainder);
                // The remainder's distance minus the distance still left to the next multiple;
                // zero marks an exact half. For 7 / 2: 1 - (2 - 1) = 0, and HALF_EVEN rounds the
                // odd 3 up to 4, while 5 / 2 keeps the even 2.
                int cmpResult = absRemainder - (Math.abs(divisor) - absRemainder);
                if (cmpResult == 0) {
                    boolean increase = mode == RoundingMode.HALF_UP ||
                            (mode == RoundingMode.HALF_EVEN && (div & 1) != 0);
                    return increase ? div + sign : div;
                } else if (cmpResult > 0) {
                    return div + sign;
                } else {
                    return div;
                }
            default:
                throw new AssertionError();
        }
    }

    /**
     * Searches start inclusive to end exclusive and returns the first match or -1; indices outside
     * the array throw.
     */
    public static int indexOfInRange(int target, int start, int end, int[] array) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sum is formed in long, so it cannot wrap. Casting back and comparing shows whether it
     * fits: MAX_VALUE + 1 gives 2147483648, which casts to MIN_VALUE, so the method throws.
     */
    public static int checkedAdd2(int a, int b) {
        long result = (long) a + b;
        int truncated = (int) result;
        boolean fits = result == truncated;
        if (fits) {
            return truncated;
        }
        throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
    }

    public static int toIntChecked(long value) {
        int truncated = (int) value;
        // A value outside int range changes when truncated, so checkArgument throws
        // IllegalArgumentException with the value in its message.
        Preconditions.checkArgument(truncated == value, "Out of range: %s", value);
        return truncated;
    }

    /**
     * An IntArrayView is copied straight from its backing range. Any other collection is unboxed
     * element by element: a null element throws NullPointerException, and a non-Number throws
     * ClassCastException.
     */
    public static int[] toIntArray(AbstractCollection collection) {
        if (collection instanceof IntArrayView) {
            IntArrayView src = (IntArrayView) collection;
            return Arrays.copyOfRange(src.array, src.start, src.end);
        }
        Object[] values = collection.toArray();
        int len = values.length;
        int[] ints = new int[len];
        for (int i = 0; i < len; i++) {
            Number val = (Number) values[i];
            Objects.requireNonNull(val);
            ints[i] = val.intValue();
        }
        return ints;
    }

    /**
     * Returns null for empty input, a lone '-', any non-decimal character or a value outside int
     * range. Digit values come from DigitTable for characters below 0x80, and any other character
     * counts as -1. Example: "2147483648" builds -2147483648, whose negation does not fit an int,
     * so the result is null; "-2147483648" returns Integer.MIN_VALUE.
     */
    public static Integer parseIntOrNull(String str) {
        Objects.requireNonNull(str);
        Long parsed = null;
        if (!str.isEmpty()) {
            int start = str.charAt(0) == '-' ? 1 : 0;
            if (start != str.length()) {
                int index = start;
                char first = str.charAt(index++);
                int digit = first < '\u0080' ? DigitTable.values[first] : -1;
                if (digit >= 0 && digit < 10) {
                    // Accumulate negatively so that Long.MIN_VALUE fits
                    long accum = -digit;
                    long cap = Long.MIN_VALUE / 10;
                    boolean valid = true;
                    while (index < str.length()) {
                        char c = str.charAt(index++);
                        int next = c < '\u0080' ? DigitTable.values[c] : -1;
                        // If accum is already below MIN_VALUE / 10, multiplying by ten would
                        // overflow long, so parsing stops as invalid.
                        if (next < 0 || next >= 10 || accum < cap) {
                            valid = false;
                            break;
                        }
                        accum *= 10;
                        // Checks that subtracting the next digit stays at or above Long.MIN_VALUE
                        // before doing it.
                        if (accum < next + Long.MIN_VALUE) {
                            valid = false;
                            break;
                        }
                        accum -= next;
                    }
                    if (valid) {
                        if (start != 0) {
                            parsed = accum;
                        } else if (accum != Long.MIN_VALUE) {
                            parsed = -accum;
                        }
                    }
                }
            }
        }
        if (parsed == null || parsed != (long) parsed.intValue()) {
            return null;
        }
        return parsed.intValue();
    }

    /**
     * Zero arguments give the shared immutable empty list; otherwise the array is wrapped as a
     * list of its ints.
     */
    public static List intArrayAsList(int... arr) {
        if (arr.length == 0) {
            return Collections.emptyList();
        }
        return new IntArrayView(0, arr.length, arr);
    }

    /**
     * Each %s is filled in order and the template text around it is kept. Placeholders left
     * without an argument stay literal. Arguments left without a placeholder go in a bracketed
     * tail: ("a %s b", 1, 2) gives "a 1 b [2]". A null format becomes the text "null".
     */
    public static String formatMessage(String format, Object... args) {
        String template = String.valueOf(format);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String str;
            if (arg == null) {
                str = "null";
            } else {
                try {
                    str = arg.toString();
                } catch (Exception e) {
                    String className = arg.getClass().getName();
                    String hashCode = Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING, "Exception during lenientFormat for " + className + "@" + hashCode, e);
                    str = "<" + className + "@" + hashCode + " threw " + e.getClass().getName() + ">";
                }
            }
            // The caller's args array is overwritten with the string forms, so a varargs array
            // passed in explicitly is changed.
            args[i] = str;
        }
        // The capacity guesses 16 characters per argument; StringBuilder grows if that is short.
        StringBuilder sb = new StringBuilder(template.length() + (16 * args.length));
        int index = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            int placeholderStart = template.indexOf("%s", index);
            if (placeholderStart == -1) {
                break;
            }
            sb.append(template, index, placeholderStart);
            sb.append(args[argIndex]);
            index = placeholderStart + 2;
            argIndex++;
        }
        sb.append(template, index, template.length());
        if (argIndex < args.length) {
            sb.append(" [");
            sb.append(args[argIndex]);
            argIndex++;
            while (argIndex < args.length) {
                sb.append(", ");
                sb.append(args[argIndex]);
                argIndex++;
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * The argument order sets byte significance, with a highest. Masking with 0xFF stops sign
     * extension: byte 0xFF would otherwise fill all upper bits. (0x12, 0x34, 0x56, 0x78) gives
     * 0x12345678.
     */
    public static int packBytesToInt(byte a, byte b, byte c, byte d) {
        return (d & 0xFF) |
                ((a & 0xFF) << 24) |
                ((b & 0xFF) << 16) |
                ((c & 0xFF) << 8);
    }

    /**
     * The floor is 31 minus the leading-zero count. The ceiling counts the leading zeros of x - 1,
     * so exact powers of two do not round up. For x = 5: DOWN gives 31 - 29 = 2, UP gives 32 - 29
     * = 3, and for x = 8 both give 3.
     */
    public static int log2(int x, RoundingMode mode) {
        if (x <= 0) {
            throw new IllegalArgumentException("x (" + x + ") must be > 0");
        }
        boolean exact;
        switch (mode) {
            case UNNECESSARY:
                // Check if already power of 2
                exact = (x > 0) & ((x & (x - 1)) == 0);
                ContextServices.checkRoundingUnnecessary(exact);
                return 31 - Integer.numberOfLeadingZeros(x);
            case DOWN:
            case FLOOR:
                return 31 - Integer.numberOfLeadingZeros(x);
            case UP:
            case CEILING:
                return 32 - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                // Round up when x lies above sqrt(2) times the power of two below it
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                int sqrt2Ceil = -1257966797 >>> leadingZeros; // sqrt(2) * 2^31, shifted to the magnitude of x
                // The unsigned shift of the difference isolates its sign bit, which is 1 exactly
                // when x is larger than the threshold. That adds one without a branch.
                boolean rounded = (sqrt2Ceil - x) >>> 31 == 1;
                return (31 - leadingZeros) + (rounded ? 1 : 0);
            default:
                throw new AssertionError();
        }
    }

    /**
     * Clamps to the int range instead of wrapping, so 3000000000L gives Integer.MAX_VALUE.
     */
    public static int saturatedToInt(long l) {
        if (l > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (l < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) l;
    }

    /**
     * The caller keeps ownership of input, which is not closed here; dest is truncated, not
     * appended. Disk writes are allowed on this thread, and the previous StrictMode policy is
     * restored on every path. An IOException is logged and yields false. Any other throwable
     * closes the output, restores the policy and is rethrown.
     */
    public static boolean copyStreamToFile(File dest, InputStream input) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream output = null;
        try {
            try {
                output = new FileOutputStream(dest, false);
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = input.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    output.write(buffer, 0, len);
                }
                closeQuietly(output);
                StrictMode.setThreadPolicy(oldPolicy);
                return true;
            } catch (IOException e) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
                closeQuietly(output);
                StrictMode.setThreadPolicy(oldPolicy);
                return false;
            }
        } catch (Throwable th) {
            closeQuietly(output);
            StrictMode.setThreadPolicy(oldPolicy);
            throw th;
        }
    }

    /**
     * Names combine the process id, thread id and a counter from 0 to 99, so threads do not
     * collide. createNewFile returns false for an existing file and the next index is tried. Null
     * means no cache directory or all 100 names failed.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();
        String prefix = ".font" + pid + "-" + tid + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Unlike copyStreamToFile, this owns the resource stream it opens and closes it even when the
     * copy throws.
     */
    public static boolean copyResourceToFile(File dest, Resources res, int resId) {
        InputStream input = null;
        try {
            input = res.openRawResource(resId);
            return copyStreamToFile(dest, input);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * The TreeSet removes duplicate channel masks and keeps them in the reverse of ChannelOrder's
     * ordering; the immutable list copies that order.
     */
    public static ImmutableList buildChannelSet(List descriptors) {
        if (Build.VERSION.SDK_INT >= 31 && descriptors != null) {
            TreeSet<Integer> channels = new TreeSet(Comparator.comparing(new ChannelOrder()).reversed());
            Iterator iterator = descriptors.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    return ImmutableList.copyOf(channels);
                }
                AudioDescriptor descriptor = (AudioDescriptor) iterator.next();
                if (descriptor.getStandard() == android.media.AudioDescriptor.STANDARD_EDID) {
                    byte[] sad = descriptor.getDescriptor();
                    // Each EDID short audio descriptor must be exactly three bytes; other lengths
                    // are logged and skipped.
                    if (sad.length != 3) {
                        androidx.media3.common.util.Log.w("AudioDescriptorUtil", "Invalid SAD length: " + sad.length);
                    } else {
                        byte header = sad[0];
                        // The header's low three bits hold channels minus one, and bits 3 to 6
                        // hold the format code. Header 0x0F gives 7 + 1 = 8 channels and format
                        // (15 >> 3) & 0x0F = 1.
                        int numChannels = (header & 0x07) + 1;
                        int format = (header >> 3) & 0x0F;
                        // Audio format code 1 is linear PCM
                        if (format == 1) {
                            channels.add(Util.getAudioTrackChannelConfig(numChannels));
                        }
                    }
                }
            }
        } else {
            // Below API 31, or when descriptors is null, the result is always the empty list.
            // Descriptors in a standard other than EDID are skipped.
            return ImmutableList.of();
        }
    }

    /**
     * Returns elapsedRealtimeUs * 8000000 / mediaTimeUs, rounded half up. Example: 1000 and 8000
     * give 1000000. A non-positive input, or a result outside 1..Integer.MAX_VALUE, returns the
     * -2147483647 default instead.
     */
    public static int computeSampleRate(long elapsedRealtimeUs, long mediaTimeUs) {
        int rate = -2147483647;
        if (elapsedRealtimeUs > 0 && mediaTimeUs > 0) {
            long result = Util.scaleLargeValue(elapsedRealtimeUs, 8000000L, mediaTimeUs, RoundingMode.HALF_UP);
            if (result > 0 && result <= 2147483647L) {
                rate = (int) result;
            }
        }
        return rate;
    }

    /**
     * If the parent has no parent of its own, the intent is a main-launcher intent for it;
     * otherwise it only names the component. Null means componentName has no parent, and an
     * unknown component throws NameNotFoundException.
     */
    public static Intent getParentActivityIntent(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentName = getParentActivityName(context, componentName);
        if (parentName == null) {
            return null;
        }
        ComponentName parentComponent = new ComponentName(componentName.getPackageName(), parentName);
        String grandParentName = getParentActivityName(context, parentComponent);
        if (grandParentName == null) {
            return Intent.makeMainActivity(parentComponent);
        }
        return new Intent().setComponent(parentComponent);
    }

    /**
     * The manifest's parentActivityName takes precedence over the PARENT_ACTIVITY meta-data key.
     */
    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Component lookup flags differ by platform version
        int componentFlags = Build.VERSION.SDK_INT >= 29 ? 269222528 : Build.VERSION.SDK_INT >= 24 ? 787072 : 640;
        ActivityInfo info = pm.getActivityInfo(componentName, componentFlags);
        String parentName = info.parentActivityName;
        if (parentName != null) {
            return parentName;
        }
        BaseBundle metaData = info.metaData;
        if (metaData == null) {
            return null;
        }
        String metaParent = metaData.getString("android.support.PARENT_ACTIVITY");
        if (metaParent == null) {
            return null;
        }
        // A leading dot marks a name relative to this context's package: with package "p", ".Home"
        // becomes "p.Home".
        return metaParent.charAt(0) == '.' ? context.getPackageName() + metaParent : metaParent;
    }

    /**
     * The whole file is mapped read-only. A mapping stays valid after its channel and descriptor
     * are closed, so the buffer outlives both. Null means the resolver gave no descriptor or an
     * IOException occurred.
     */
    public static MappedByteBuffer readUriToByteBuffer(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "r", null);
            if (pfd == null) {
                if (pfd != null) {
                    pfd.close();
                }
                return null;
            }
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            try {
                FileChannel channel = fis.getChannel();
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
                fis.close();
                pfd.close();
                return buffer;
            } finally {
                try {
                    fis.close();
                } catch (Throwable th) {
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e2) {
            }
        }
    }
}
