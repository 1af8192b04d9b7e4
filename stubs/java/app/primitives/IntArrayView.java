package app.primitives;

import java.util.AbstractList;

/** Stand-in for Guava's private Ints.IntArrayAsList: a fixed-size List view of int[start, end). */
public final class IntArrayView extends AbstractList<Integer> {
    /**
     * set throws UnsupportedOperationException here; Guava's version writes through to the array.
     */
    public final int start;
    public final int end;
    public final int[] array;

    public IntArrayView(int start, int end, int[] array) {
        this.start = start;
        this.end = end;
        this.array = array;
    }

    @Override
    public Integer get(int index) {
        if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(String.valueOf(index));
        return array[start + index];
    }

    @Override
    public int size() {
        return end - start;
    }
}
