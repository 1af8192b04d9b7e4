package app.loader;

/**
 * Stand-in for media3 SlidingPercentile's private Sample: one weighted value and its insertion index.
 */
public final class Sample {
    public int index;
    public int weight;
    public float value;
}
