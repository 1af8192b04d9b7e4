package app.compare;

import app.loader.Sample;

import java.util.Comparator;

/**
 * Stand-in for media3 SlidingPercentile's two private comparators: kind 13 orders samples by
 * insertion index, kind 14 by value.
 */
public final class SampleComparator implements Comparator<Object> {
    public final int kind;

    public SampleComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        Sample first = (Sample) a;
        Sample second = (Sample) b;
        return kind == 13 ? Integer.compare(first.index, second.index) : Float.compare(first.value, second.value);
    }
}
