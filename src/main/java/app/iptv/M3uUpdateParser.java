package app.iptv;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Streams the live M3U playlist and checks each HTTP URL line against the
 * in-memory live index. Updates the group and adult flag of matching
 * channels and sets {@code changed[0]} when either of them differs.
 */
public final class M3uUpdateParser implements MessageListener {
    public final PlaylistLoadTask2 owner;
    public final int generation;
    public final boolean[] foundHeader;
    public final String[] currentTvgId;
    public final String[] currentRawName;
    public final HashMap channelsByKey;
    public final boolean[] changed;

    public M3uUpdateParser(PlaylistLoadTask2 owner, int generation,
            boolean[] foundHeader, String[] currentTvgId,
            String[] currentRawName, HashMap channelsByKey,
            boolean[] changed) {
        this.owner = owner;
        this.generation = generation;
        this.foundHeader = foundHeader;
        this.currentTvgId = currentTvgId;
        this.currentRawName = currentRawName;
        this.channelsByKey = channelsByKey;
        this.changed = changed;
    }

    @Override
    public final void onMessage(String line) {
        // Ignore lines once a newer load has started.
        if (generation != ((ContentRepository) owner.state).generation) return;
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        // Everything up to the #EXTM3U line is ignored. If the header never arrives, no channel is
        // updated.
        if (!foundHeader[0]) {
            if (trimmed.startsWith("#EXTM3U")) {
                foundHeader[0] = true;
            }
            return;
        }
        if (trimmed.startsWith("#EXTINF:")) {
            Matcher tvgNameM = ContentRepository.GROUP_TITLE_PATTERN.matcher(trimmed);
            // Unlike M3uLineParser there is no "Geral" fallback and no trim, so a missing
            // group-title compares as "" against item.groupTitle.
            currentTvgId[0] = tvgNameM.find() ? tvgNameM.group(1) : "";
            int comma = trimmed.lastIndexOf(',');
            String raw = comma >= 0 ? trimmed.substring(comma + 1).trim() : "";
            currentRawName[0] = raw;
            if (currentRawName[0].isEmpty()) {
                Matcher nameM = ContentRepository.TVG_NAME_PATTERN.matcher(trimmed);
                if (nameM.find()) currentRawName[0] = nameM.group(1);
            }
        } else if (trimmed.startsWith("#EXTGRP:")) {
            // Applied even when blank, which clears the group for the next URL.
            currentTvgId[0] = trimmed.substring(8).trim();
        } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            // The query string is cut before the stream id is matched, so "/123.ts?token=x" is
            // matched as "/123.ts".
            String noQuery = trimmed.split("\\?")[0];
            Matcher streamM = ContentRepository.STREAM_ID_PATTERN.matcher(noQuery);
            if (streamM.find()) {
                String streamId = streamM.group(1);
                CatalogItem item = (CatalogItem) channelsByKey.get(streamId);
                if (item != null) {
                    boolean similarKeyed = ContentUtils.matchesAdultText(currentRawName[0], currentTvgId[0]);
                    // changed[0] only ever turns true. A match with an equal group and flag leaves
                    // it as it was but still clears stale (the
                    // not-yet-synced mark addStream sets on panel live channels).
                    if (!currentTvgId[0].equals(item.groupTitle) || similarKeyed != item.flagged) {
                        changed[0] = true;
                    }
                    item.groupTitle = currentTvgId[0];
                    item.flagged = similarKeyed;
                    item.stale = false;
                }
            }
            // Both holders reset after every URL, matched or not, so a URL without its own #EXTINF
            // gets an empty group.
            currentTvgId[0] = "";
            currentRawName[0] = "";
        }
    }
}
