/*
 * Keeps a weighted window of recent float samples capped at a total weight of 2000 and reports the
 * value at which cumulative weight reaches half the total. Samples live in one list that is
 * re-sorted on demand between two orders: INDEX_COMPARATOR when adding and trimming,
 * VALUE_COMPARATOR when reading. Up to 5 removed Sample objects are kept for reuse, which cuts
 * allocation.
 */
package app.loader;

import java.util.ArrayList;
import java.util.Collections;

import app.compare.SampleComparator;

public final class SlidingPercentile {
    public static final SampleComparator INDEX_COMPARATOR = new SampleComparator(13);
    public static final SampleComparator VALUE_COMPARATOR = new SampleComparator(14);
    public final Sample[] recycledSamples = new Sample[5];
    public int nextIndex;
    public int recycledCount;
    public final ArrayList samples = new ArrayList();
    /**
     * Tracks the list's current order: 1 after an index sort, 0 after a value sort and -1 before
     * any sort, so repeated calls of the same kind skip sorting.
     */
    public int sortOrder = -1;
    public int totalWeight;

    public final void addSample(int weight, float value) {
        if (this.sortOrder != 1) {
            Collections.sort(this.samples, INDEX_COMPARATOR);
            this.sortOrder = 1;
        }
        int recycled = this.recycledCount;
        Sample[] pools = this.recycledSamples;
        Sample sample;
        if (recycled > 0) {
            int last = recycled - 1;
            this.recycledCount = last;
            sample = pools[last];
        } else {
            sample = new Sample();
        }
        // Indexes grow with each add, so appended samples keep the list in index order and
        // consecutive adds need no re-sort.
        int nextIndex = this.nextIndex;
        this.nextIndex = nextIndex + 1;
        sample.index = nextIndex;
        sample.weight = weight;
        sample.value = value;
        this.samples.add(sample);
        this.totalWeight += weight;
        // Drop or shrink the oldest samples until the total weight is at most 2000.
        while (true) {
            int totalWeight = this.totalWeight;
            if (totalWeight > 2000) {
                int excess = totalWeight - 2000;
                Sample oldest = (Sample) this.samples.get(0);
                int oldestWeight = oldest.weight;
                // An oldest sample no heavier than the excess is removed whole; otherwise it
                // shrinks by the excess. E.g. a total of 2100 with an oldest weight of 300 leaves
                // that sample at 200, but an oldest weight of 80 is dropped, the total becomes
                // 2020, and the next oldest shrinks by 20.
                if (oldestWeight <= excess) {
                    this.totalWeight -= oldestWeight;
                    this.samples.remove(0);
                    int count = this.recycledCount;
                    // The pool holds at most 5 spare samples; any further removed ones are left
                    // for garbage collection.
                    if (count < 5) {
                        this.recycledCount = count + 1;
                        pools[count] = oldest;
                    }
                } else {
                    oldest.weight = oldestWeight - excess;
                    this.totalWeight -= excess;
                }
            } else {
                return;
            }
        }
    }

    public final float getPercentile() {
        int order = this.sortOrder;
        ArrayList arrayList = this.samples;
        if (order != 0) {
            Collections.sort(arrayList, VALUE_COMPARATOR);
            this.sortOrder = 0;
        }
        // The walk stops at the first sample whose cumulative weight reaches half the total; e.g.
        // values 1, 2 and 3 with weights 1, 1 and 2 give a half of 2, reached at value 2.
        float f = 0.5f * this.totalWeight;
        int i = 0;
        int accumulated = 0;
        while (i < arrayList.size()) {
            Sample sample = (Sample) arrayList.get(i);
            accumulated += sample.weight;
            if (accumulated < f) {
                i++;
            } else {
                return sample.value;
            }
        }
        // An empty window yields NaN.
        if (arrayList.isEmpty()) {
            return Float.NaN;
        }
        return ((Sample) arrayList.get(arrayList.size() - 1)).value;
    }
}
