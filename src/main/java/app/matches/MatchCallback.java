package app.matches;

import app.iptv.LoadCallback;

/**
 * Receives the match list (an ArrayList of MatchInfo) of ContentRepository.loadMatches.
 */
public interface MatchCallback extends LoadCallback {
}
