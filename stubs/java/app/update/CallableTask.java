package app.update;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for media3's CuesWithTimingSubtitle (package-private in media3-extractor), which the
 * copied parseToLegacySubtitle (CodecHelper.decode) returns: a Subtitle over a list of
 * CuesWithTiming, each list entry starting one event (an unset start counts as 0).
 */
public final class CallableTask implements Subtitle {
    public final ImmutableList<ImmutableList<Cue>> eventCues;
    public final long[] eventTimesUs;

    public CallableTask(List<CuesWithTiming> cuesWithTimingList) {
        if (cuesWithTimingList.size() == 1 && cuesWithTimingList.get(0).durationUs != C.TIME_UNSET) {
            // One timed entry: its cues start, then nothing once its duration is over.
            CuesWithTiming only = cuesWithTimingList.get(0);
            long startTimeUs = only.startTimeUs == C.TIME_UNSET ? 0 : only.startTimeUs;
            eventCues = ImmutableList.of(only.cues, ImmutableList.<Cue>of());
            eventTimesUs = new long[] {startTimeUs, startTimeUs + only.durationUs};
            return;
        }
        eventTimesUs = new long[cuesWithTimingList.size()];
        ImmutableList.Builder<ImmutableList<Cue>> cues = ImmutableList.builder();
        for (int i = 0; i < cuesWithTimingList.size(); i++) {
            CuesWithTiming entry = cuesWithTimingList.get(i);
            eventTimesUs[i] = entry.startTimeUs == C.TIME_UNSET ? 0 : entry.startTimeUs;
            cues.add(entry.cues);
        }
        eventCues = cues.build();
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        int index = Util.binarySearchCeil(eventTimesUs, timeUs, false, false);
        return index < eventCues.size() ? index : C.INDEX_UNSET;
    }

    @Override
    public int getEventTimeCount() {
        return eventCues.size();
    }

    @Override
    public long getEventTime(int index) {
        return eventTimesUs[index];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        int index = Util.binarySearchFloor(eventTimesUs, timeUs, true, false);
        return index == -1 ? ImmutableList.<Cue>of() : eventCues.get(index);
    }
}
