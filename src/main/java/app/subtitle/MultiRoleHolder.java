/*
 * Multi-purpose holder whose four untyped slots take on a different meaning per `kind`, fixed by
 * the constructor that ran. The slots can back a route-descriptor builder, an audio-routing
 * listener registration, a provider that assembles a `Session`, load callbacks that update a
 * dialog, or a bitmap-subtitle decoder. Every method casts the slots to the types its role
 * expects, so each method is only valid on an instance built for that role. The decoder role in
 * `encodeTo` keeps its scratch buffers, inflater and composition state in the slots across calls.
 */
package app.subtitle;

import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.PlaceholderDataSource;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.mediarouter.media.MediaRouteDescriptor;

import app.update.CodecHelper;
import app.update.Encoder;

import app.filter.PlayerOverlayMenus;

import app.audio.RoutingListener;

import app.iptv.ContentRepository;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.MediaInfo2;
import app.iptv.PanelConfig;
import app.iptv.SourceOption;

import app.episodes.ListItemAdapter;

import app.scheduler.Session;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import app.di.ScopedProvider;

import app.lazy.Deferred;
import app.io.Sink;
import app.io.Source;
import app.loader.UriParser;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import javax.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.Inflater;

public final class MultiRoleHolder implements Encoder, LoadCallback, ScopedProvider {
    /**
     * Selects the role; `onSuccess` and `onError` treat 8 specially and every other value as the
     * overlay-status role.
     */
    public final int kind;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public MultiRoleHolder(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Kind 7 leaves every slot null; any other kind allocates the input buffer, inflate buffer and
     * `ItemPolicy` state that `encodeTo` requires, with `fourth` left for the lazily created
     * `Inflater`.
     */
    public MultiRoleHolder(int i) {
        this.kind = i;
        switch (i) {
            case 7:
                return;
            default:
                this.first = new ParsableByteArray();
                this.second = new ParsableByteArray();
                this.third = new ItemPolicy();
                return;
        }
    }

    /**
     * Route-descriptor builder: the bundle in `first` receives id and name now, while group
     * members (`second`), control filters (`third`) and allowed packages (`fourth`) are collected
     * and written only by `build`.
     */
    public MultiRoleHolder(String str, String str2) {
        this.kind = 4;
        this.second = new ArrayList();
        this.third = new ArrayList();
        this.fourth = new HashSet();
        this.first = new Bundle();
        if (str == null) {
            throw new NullPointerException("id must not be null");
        }
        ((Bundle) this.first).putString("id", str);
        if (str2 == null) {
            throw new NullPointerException("name must not be null");
        }
        ((Bundle) this.first).putString("name", str2);
    }

    /**
     * Starts from an existing descriptor, copying its bundle and each collection so that later
     * edits change only this builder.
     */
    public MultiRoleHolder(MediaRouteDescriptor mediaBundle) {
        this.kind = 4;
        this.second = new ArrayList();
        this.third = new ArrayList();
        this.fourth = new HashSet();
        this.first = new Bundle(mediaBundle.asBundle());
        this.second = new ArrayList(mediaBundle.getGroupMemberIds());
        this.third = new ArrayList(mediaBundle.getControlFilters());
        this.fourth = new HashSet(mediaBundle.getAllowedPackages());
    }

    public MultiRoleHolder(DataSource dataSource) {
        this.kind = 2;
        this.first = dataSource;
        this.second = null;
        this.third = PlaceholderDataSource.INSTANCE;
        this.fourth = null;
    }

    public MultiRoleHolder(Source source, Sink sink, UriParser uriParser) {
        this.kind = 6;
        this.first = source;
        this.second = sink;
        this.third = uriParser;
    }

    /**
     * The routing listener is registered on a handler for the constructing thread's looper, so
     * routing callbacks arrive on that thread.
     */
    public MultiRoleHolder(AudioTrack audioTrack, AudioCapabilitiesReceiver controller) {
        this.kind = 3;
        this.first = audioTrack;
        this.second = controller;
        this.third = Util.createHandlerForCurrentLooper();
        this.fourth = new RoutingListener(this);
        audioTrack.addOnRoutingChangedListener((RoutingListener) this.fourth, (Handler) this.third);
    }

    /**
     * Both new flag arrays have one entry per group in `format`, all false at first.
     */
    public MultiRoleHolder(TrackGroupArray format, boolean[] flags) {
        this.kind = 5;
        this.first = format;
        this.second = flags;
        this.third = new boolean[format.length];
        this.fourth = new boolean[format.length];
    }

    /**
     * A null list becomes an empty immutable list, so `first` is never null here.
     */
    public MultiRoleHolder(List absent, Deferred deferred, Deferred deferred2, Deferred deferred3) {
        this.kind = 1;
        ImmutableList immutableLists;
        if (absent != null) {
            immutableLists = ImmutableList.copyOf(absent);
        } else {
            UnmodifiableListIterator defaults = ImmutableList.of().listIterator();
            immutableLists = ImmutableList.of();
        }
        this.first = immutableLists;
        this.second = deferred;
        this.third = deferred2;
        this.fourth = deferred3;
    }

    @Override
    public Subtitle decodeBytes(byte[] bArr, int i, int i2) {
        // Delegates to `CodecHelper.decode`, passing this holder, the bytes and `i2`.
        return CodecHelper.decode(this, bArr, i2);
    }

    /**
     * Adds each non-null filter not already present, so repeated or null entries are skipped; an
     * empty list changes nothing.
     */
    public void addControlFilters(ArrayList list) {
        if (list == null) {
            throw new IllegalArgumentException("filters must not be null");
        }
        if (!list.isEmpty()) {
            for (IntentFilter filter : (ArrayList<IntentFilter>) list) {
                if (filter != null && !((ArrayList) this.third).contains(filter)) {
                    ((ArrayList) this.third).add(filter);
                }
            }
        }
    }

    /**
     * The lists are copied into the bundle on every call, so filters added after one `build` don't
     * change that descriptor's lists, and building again includes them.
     */
    public MediaRouteDescriptor build() {
        ArrayList arrayList = new ArrayList((ArrayList) this.third);
        ((Bundle) this.first).putParcelableArrayList("controlFilters", arrayList);
        ((Bundle) this.first).putStringArrayList("groupMemberIds", new ArrayList((ArrayList) this.second));
        ((Bundle) this.first).putStringArrayList("allowedPackages", new ArrayList((HashSet) this.fourth));
        return MediaRouteDescriptor.fromBundle((Bundle) this.first);
    }

    @Override
    public void flush() {
    }

    /**
     * Updates dialog views only while the dialog is still showing, so a result arriving after
     * dismissal is dropped.
     */
    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 8:
                // Kind 8: the result list replaces the adapter's backing list, and the label shows
                // either a not-found message or the count, e.g. three items give "3 legendas
                // encontradas".
                List list = (List) obj;
                if (((Dialog) this.first).isShowing()) {
                    ((ArrayList) this.second).clear();
                    if (list != null) {
                        ((ArrayList) this.second).addAll(list);
                    }
                    ((ListItemAdapter) this.third).notifyDataSetChanged();
                    String str = "Nenhuma legenda encontrada.";
                    if (!((ArrayList) this.second).isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(((ArrayList) this.second).size());
                        stringBuilder.append(" legendas encontradas");
                        str = stringBuilder.toString();
                    }
                    ((TextView) this.fourth).setText(str);
                    return;
                }
                return;
            default:
                // Default role: a null option or a closed dialog leaves the status label
                // untouched.
                SourceOption contentQuality = (SourceOption) obj;
                if (((Dialog) this.second).isShowing() && contentQuality != null) {
                    boolean blocked = "blocked".equalsIgnoreCase(contentQuality.url);
                    MediaInfo2 mediaInfo2 = (MediaInfo2) this.third;
                    // A partner code counts only when it is non-null and non-empty.
                    boolean hasSummary = mediaInfo2 != null && mediaInfo2.extra != null
                            && mediaInfo2.extra.partnerCode != null && !mediaInfo2.extra.partnerCode.isEmpty();
                    // The item has its own source when it isn't flagged and its type isn't "m3u",
                    // or it is "m3u" but carries a partner code.
                    boolean hasOwnSource = mediaInfo2 != null && mediaInfo2.extra != null && !mediaInfo2.flagged
                            && (!"m3u".equalsIgnoreCase(mediaInfo2.extra.type) || hasSummary);
                    // The expired message needs a subtitled option that is dubbed or has url
                    // "expired", that is neither default nor HD, and no usable source either on
                    // the item or in the repository.
                    boolean showExpired = contentQuality.isSubtitled
                            && (contentQuality.isDub || "expired".equalsIgnoreCase(contentQuality.url))
                            && !contentQuality.isDefault && !contentQuality.isHd && !hasOwnSource
                            && !((ContentRepository) ((PlayerOverlayMenus) this.first).source).hasUsableSource();
                    // A "blocked" url wins over the expired case and shows the option's `quality`
                    // text.
                    if (blocked) {
                        ((TextView) this.fourth).setText(contentQuality.quality);
                        ((TextView) this.fourth).setVisibility(View.VISIBLE);
                    } else if (showExpired) {
                        ((TextView) this.fourth).setText("Teste vencido \u00b7 Entre com Usu\u00e1rio e Senha");
                        ((TextView) this.fourth).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) this.fourth).setText("");
                        ((TextView) this.fourth).setVisibility(View.GONE);
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public Object get() {
        Executor executor = (Executor) ((Provider) this.first).get();
        EventStore settings2 = (EventStore) ((Provider) this.second).get();
        WorkScheduler options = (WorkScheduler) ((Provider) this.third).get();
        SynchronizationGuard config = (SynchronizationGuard) ((Provider) this.fourth).get();
        return new Session(executor, settings2, options, config);
    }

    @Override
    public void onError(LoadException loadException) {
        // Kind 8 shows the load error text; the other role hides the status label instead, in both
        // cases only while the dialog is showing.
        switch (this.kind) {
            case 8:
                if (((Dialog) this.first).isShowing()) {
                    ((TextView) this.fourth).setText(loadException.getMessage());
                    return;
                }
                return;
            default:
                if (((Dialog) this.second).isShowing()) {
                    ((TextView) this.fourth).setText("");
                    ((TextView) this.fourth).setVisibility(View.GONE);
                    return;
                }
                return;
        }
    }

    @Override
    public void encodeTo(byte[] bArr, int i, int i2, Consumer<CuesWithTiming> decodeCallback) {
        ParsableByteArray input = (ParsableByteArray) this.first;
        // Limits the buffer to `i + i2` and starts at `i`, so only the requested slice is parsed.
        input.reset(bArr, i + i2);
        input.setPosition(i);
        // The inflater is created on first use and kept in `fourth` for later calls.
        if ((Inflater) this.fourth == null) {
            this.fourth = new Inflater();
        }
        Inflater inflater = (Inflater) this.fourth;
        ParsableByteArray inflated = (ParsableByteArray) this.second;
        // Compressed input is inflated into the second buffer and parsing continues on that data;
        // otherwise the original bytes are read.
        if (Util.maybeInflate(input, inflated, inflater)) {
            input.reset(inflated.getData(), inflated.limit());
        }
        // Clears state left from an earlier call so a display set never spans two inputs.
        ItemPolicy itemPolicy = (ItemPolicy) this.third;
        itemPolicy.displayWidth = 0;
        itemPolicy.displayHeight = 0;
        itemPolicy.offsetX = 0;
        itemPolicy.offsetY = 0;
        itemPolicy.bitmapWidth = 0;
        itemPolicy.bitmapHeight = 0;
        ParsableByteArray bitmapData = itemPolicy.buffer;
        bitmapData.reset(0);
        itemPolicy.hasPalette = false;
        ArrayList arrayList = new ArrayList();
        // Three bytes is the smallest header; trailing bytes shorter than that are ignored.
        while (input.bytesLeft() >= 3) {
            int limit = input.limit();
            int segmentType = input.readUnsignedByte();
            int segmentLength = input.readUnsignedShort();
            int segmentEnd = input.getPosition() + segmentLength;
            Cue cue;
            // A segment claiming to run past the data ends the loop by jumping to the limit, and
            // yields no cue.
            if (segmentEnd > limit) {
                input.setPosition(limit);
                cue = null;
            } else {
                int[] palette = itemPolicy.palette;
                if (segmentType != 128) {
                    switch (segmentType) {
                        case 20: {
                            // Palette: two header bytes, then five bytes per entry, e.g. length 12
                            // gives 2 entries. Other lengths are skipped, and a new palette first
                            // zeroes every old entry.
                            if (segmentLength % 5 != 2) {
                                break;
                            }
                            input.skipBytes(2);
                            Arrays.fill(palette, 0);
                            int entryCount = segmentLength / 5;
                            for (int entry = 0; entry < entryCount; entry++) {
                                int index = input.readUnsignedByte();
                                int luma = input.readUnsignedByte();
                                int chromaRed = input.readUnsignedByte();
                                int chromaBlue = input.readUnsignedByte();
                                int alpha = input.readUnsignedByte();
                                double d = luma;
                                double d2 = chromaRed - 128;
                                double d3 = chromaBlue - 128;
                                // YCbCr palette entry with alpha, stored as ARGB
                                palette[index] = Util.constrainValue((int) (1.402 * d2 + d), 0, 255) << 16 | alpha << 24
                                        | Util.constrainValue((int) (d - 0.34414 * d3 - d2 * 0.71414), 0, 255) << 8
                                        | Util.constrainValue((int) (d3 * 1.772 + d), 0, 255);
                            }
                            itemPolicy.hasPalette = true;
                            break;
                        }
                        case 21: {
                            // Bitmap data: a flag byte after three skipped bytes marks the first
                            // section, which also carries a 24-bit total length and the bitmap
                            // width and height.
                            if (segmentLength < 4) {
                                break;
                            }
                            input.skipBytes(3);
                            boolean firstSection = (0x80 & input.readUnsignedByte()) != 0;
                            int remaining = segmentLength - 4;
                            if (firstSection) {
                                if (remaining < 7) {
                                    break;
                                }
                                int totalLength = input.readUnsignedInt24();
                                if (totalLength < 4 || totalLength > 0xFFFFFF) {
                                    break;
                                }
                                itemPolicy.bitmapWidth = input.readUnsignedShort();
                                itemPolicy.bitmapHeight = input.readUnsignedShort();
                                // The stored length includes the four width and height bytes, so
                                // the buffer holds `totalLength - 4` pixel bytes. For example, a
                                // first section of length 111 with total length 204 allocates 200
                                // bytes and copies 100; a later 104-byte section copies the
                                // remaining 100.
                                totalLength -= 4;
                                bitmapData.reset(totalLength);
                                remaining = segmentLength - 11;
                            }
                            int position = bitmapData.getPosition();
                            int dataLimit = bitmapData.limit();
                            if (position < dataLimit && remaining > 0) {
                                // Copies never exceed the space left in the buffer, so excess
                                // bytes are dropped and `input.setPosition(segmentEnd)` skips
                                // them.
                                int min = Math.min(remaining, dataLimit - position);
                                input.readBytes(bitmapData.getData(), position, min);
                                bitmapData.setPosition(position + min);
                            }
                            break;
                        }
                        case 22:
                            // Placement needs 19 bytes; only the display size and the offset after
                            // the 11 skipped bytes are kept.
                            if (segmentLength < 19) {
                                break;
                            }
                            itemPolicy.displayWidth = input.readUnsignedShort();
                            itemPolicy.displayHeight = input.readUnsignedShort();
                            input.skipBytes(11);
                            itemPolicy.offsetX = input.readUnsignedShort();
                            itemPolicy.offsetY = input.readUnsignedShort();
                            break;
                        default:
                            break;
                    }
                    cue = null;
                } else {
                    int dataLimit;
                    // A cue is built only when sizes, offsets' display, a palette and a completely
                    // filled bitmap buffer are all present; otherwise the end segment just
                    // discards the state.
                    if (itemPolicy.displayWidth != 0 && itemPolicy.displayHeight != 0 && itemPolicy.bitmapWidth != 0
                            && itemPolicy.bitmapHeight != 0 && (dataLimit = bitmapData.limit()) != 0
                            && bitmapData.getPosition() == dataLimit && itemPolicy.hasPalette) {
                        bitmapData.setPosition(0);
                        int pixelCount = itemPolicy.bitmapWidth * itemPolicy.bitmapHeight;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        // Run-length encoded palette indices
                        while (pixel < pixelCount) {
                            int colorIndex = bitmapData.readUnsignedByte();
                            int next;
                            // A nonzero byte paints one pixel with that palette entry.
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = palette[colorIndex];
                            } else {
                                int switchBits = bitmapData.readUnsignedByte();
                                // A zero after the zero escape marks a line end and consumes no
                                // pixels.
                                if (switchBits == 0) {
                                    continue;
                                }
                                // Bit 0x40 selects a 14-bit length using the next byte, bit 0x80
                                // an explicit colour byte, else entry 0 is used; e.g. 00 C1 2C 05
                                // paints 300 pixels with entry 5. Runs are clipped at the bitmap's
                                // end.
                                int runLength = (switchBits & 0x40) == 0 ? switchBits & 0x3f
                                        : (switchBits & 0x3f) << 8 | bitmapData.readUnsignedByte();
                                int color = (switchBits & 0x80) == 0 ? palette[0] : palette[bitmapData.readUnsignedByte()];
                                next = Math.min(runLength + pixel, pixelCount);
                                Arrays.fill(pixels, pixel, next, color);
                            }
                            pixel = next;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(pixels, itemPolicy.bitmapWidth, itemPolicy.bitmapHeight,
                                Bitmap.Config.ARGB_8888);
                        float offsetX = itemPolicy.offsetX;
                        float displayWidth = itemPolicy.displayWidth;
                        float offsetY = itemPolicy.offsetY;
                        float displayHeight = itemPolicy.displayHeight;
                        // Geometry is relative to the display, e.g. a 960x100 bitmap at (480, 900)
                        // on 1920x1080 gives position 0.25, line about 0.833, size 0.5 and bitmap
                        // height about 0.093.
                        float widthRatio = itemPolicy.bitmapWidth / displayWidth;
                        float heightRatio = itemPolicy.bitmapHeight / displayHeight;
                        cue = new Cue.Builder().setBitmap(bitmap).setLine(offsetY / displayHeight, 0).setLineAnchor(0)
                                .setPosition(offsetX / displayWidth).setPositionAnchor(0).setSize(widthRatio)
                                .setBitmapHeight(heightRatio).build();
                    } else {
                        cue = null;
                    }
                    // Clearing after each end segment makes the next display set start with no
                    // palette, bitmap or placement.
                    itemPolicy.displayWidth = 0;
                    itemPolicy.displayHeight = 0;
                    itemPolicy.offsetX = 0;
                    itemPolicy.offsetY = 0;
                    itemPolicy.bitmapWidth = 0;
                    itemPolicy.bitmapHeight = 0;
                    bitmapData.reset(0);
                    itemPolicy.hasPalette = false;
                }
                // Always continues from the declared segment end, whatever the handler consumed.
                input.setPosition(segmentEnd);
            }
            if (cue != null) {
                arrayList.add(cue);
            }
        }
        // Start and end times are both given as the large negative sentinel media3 uses for an
        // unset time.
        decodeCallback.accept(new CuesWithTiming(arrayList, -9223372036854775807L, -9223372036854775807L));
    }
}
