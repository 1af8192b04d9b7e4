package app.filter;

import android.text.SpannableStringBuilder;
import android.util.Pair;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for media3's package-private TtmlNode, as PlayerOverlayMenus' TTML role (variant 0)
 * uses it: a timed node with a region, optional text or image reference and child nodes.
 */
public final class CueNode {
    public final String regionId;
    public final String text;
    public final String imageId;
    public final long startTimeUs;
    public final long endTimeUs;
    public final List<CueNode> children = new ArrayList<>();

    public CueNode(String regionId, String text, String imageId, long startTimeUs, long endTimeUs) {
        this.regionId = regionId == null ? "" : regionId;
        this.text = text;
        this.imageId = imageId;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public boolean isActive(long timeUs) {
        return (startTimeUs < 0 || startTimeUs <= timeUs) && (endTimeUs < 0 || timeUs < endTimeUs);
    }

    /** Adds every known start and end time of this node and its children. */
    public void collectEventTimes(TreeSet out, boolean descendsParagraph) {
        // descendsParagraph does not gate these adds, unlike media3's TtmlNode, which only
        // collects the times of p nodes, nodes inside one, or div image nodes.
        if (startTimeUs >= 0) out.add(startTimeUs);
        if (endTimeUs >= 0) out.add(endTimeUs);
        for (CueNode child : children) child.collectEventTimes(out, descendsParagraph || text != null);
    }

    /** Adds (region, image id) pairs of the image nodes active at timeUs. */
    public void collectImageRefs(long timeUs, String inheritedRegion, List out) {
        if (!isActive(timeUs)) return;
        String region = regionId.isEmpty() ? inheritedRegion : regionId;
        if (imageId != null) out.add(new Pair<>(region, imageId));
        for (CueNode child : children) child.collectImageRefs(timeUs, region, out);
    }

    /** Appends the text active at timeUs to one Cue.Builder per region. */
    public void collectText(long timeUs, boolean descendsParagraph, String inheritedRegion, Map regionOutputs) {
        if (!isActive(timeUs)) return;
        String region = regionId.isEmpty() ? inheritedRegion : regionId;
        // No line break is added for br or at the end of a p node, unlike media3's TtmlNode, so
        // text from several paragraphs runs together.
        if (text != null) {
            Cue.Builder builder = (Cue.Builder) regionOutputs.get(region);
            if (builder == null) {
                builder = new Cue.Builder().setText(new SpannableStringBuilder());
                regionOutputs.put(region, builder);
            }
            ((SpannableStringBuilder) builder.getText()).append(text);
        }
        for (CueNode child : children) child.collectText(timeUs, descendsParagraph || text != null, region, regionOutputs);
    }

    /** Style spans are not modelled by this stand-in; the region layout is applied by the caller. */
    public void applyRegionStyles(long timeUs, Map globalStyles, Map regionMap, String inheritedRegion, Map regionOutputs) {
    }
}
