package app.player.core;

import media.AudioSettings;
import media.CachedSnapshot;
import media.CommandSet;
import media.MediaDetails;
import media.MediaEntry;
import media.MetadataEntries;
import media.ParserFailure;
import media.PlaybackFailure;
import media.PlaybackSettings;
import media.PlayerListener;
import media.PositionInfo;
import media.ProviderResult;
import media.StoreUpdateListener;
import media.ToggleClickListener;
import media.TrackGroupInfo;
import app.media2.MediaTrack;
import app.media2.VideoPlayerView;
import captions.CueBundle;
import collect.Absent;
import engine.PlayerError;
import http.HttpResponseException;
import parsing.UnknownFormatException;
import selection.TrackPreferences;
import selection.TrackPreferencesBuilder;

import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

/**
 * Shared listener: kind 0 drives the stall pollers of a {@link PlayerComponents}, any other
 * kind forwards player events to a {@link VideoPlayerView}.
 */
public final class PlayerListenerAdapter implements PlayerListener {

  /**
   * Kind 0 means owner is a PlayerComponents and every other value means owner is a
   * VideoPlayerView. Each callback casts owner to match.
   */
  public final int kind;
  public final Object owner;

  /**
   * Owner must match kind, or the first event that reaches the cast throws ClassCastException.
   */
  public PlayerListenerAdapter(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        // Events before a player exists, after release, or with no source are dropped, so late
        // callbacks never touch torn-down state.
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // The new value is stored first, and only then are state and UI recomputed from the view's
        // fields.
        v.playWhenReady = playWhenReady;
        v.updateState();
        v.updateUi();
      }
    }
  }

  @Override
  public void onPlayerError(PlayerError error) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // Error code 1002 is retried up to three times from the default position.
        if (error != null && error.errorCode == 1002 && v.bufferCount < 3) {
          // bufferCount is reset to 0 when the playback state reaches 3, so the three-retry limit
          // applies to each stretch between ready states.
          v.bufferCount++;
          // The generation is bumped and the pending load is cancelled with its token set to -1
          // before reseeking. The parsing fallback below uses the same order.
          v.generation++;
          v.cancelPendingLoad(false);
          v.pendingToken.value = -1L;
          // -9223372036854775807 is Long.MIN_VALUE + 1, passed as the seek position while the item
          // index stays the current one.
          v.exoPlayer.seekTo(v.exoPlayer.getCurrentMediaItemIndex(), -9223372036854775807L);
          v.exoPlayer.prepare();
          v.updateState();
          v.updateUi();
          return;
        }
        // invertHlsDetection is only ever set here, never cleared, so this fallback runs at most
        // once per view through this path.
        if (!v.invertHlsDetection && error != null) {
          int code = error.errorCode;
          // Codes 3001 to 3004 count as parsing failures directly. Any other code needs a matching
          // exception in the cause chain.
          boolean parsingFailure = code == 3003 || code == 3002 || code == 3001 || code == 3004;
          if (!parsingFailure) {
            // Only the first 16 links of the cause chain are inspected.
            Throwable cause = error;
            // The depth cap also stops a cyclic cause chain from looping forever.
            for (int depth = 0; cause != null && depth < 16; depth++) {
              if (cause instanceof UnknownFormatException || cause instanceof ParserFailure) {
                parsingFailure = true;
                break;
              }
              cause = cause.getCause();
            }
          }
          if (parsingFailure) {
            v.invertHlsDetection = true;
            // Play intent and position are captured before the stop and restored into the
            // re-prepare, so the reload keeps pause or play.
            boolean wasPlaying = v.playWhenReady;
            long targetPosition = v.getPosition();
            // Sources with treatEndAsRecoverable restart at 0. Otherwise, before any ready state
            // or user seek, a position of 2000 ms or less is raised to the source start position.
            if (v.source.treatEndAsRecoverable) {
              targetPosition = 0L;
            } else if (!v.userSeeked && targetPosition <= 2_000L) {
              targetPosition = Math.max(targetPosition, v.source.startPosition);
            }
            v.generation++;
            v.cancelPendingLoad(false);
            v.pendingToken.value = -1L;
            try {
              // The teardown order is audio focus, stop, clear items, then prepare again from
              // targetPosition.
              v.exoPlayer.verifyThread();
              v.exoPlayer.updateAudioFocus(1, false);
              v.exoPlayer.verifyThread();
              v.exoPlayer.stop(null);
              new CueBundle(Absent.INSTANCE);
              v.exoPlayer.clearMediaItems();
              v.playWhenReady = wasPlaying;
              v.prepareExoPlayer(targetPosition);
              return;
            } catch (LinkageError e) {
              v.failWithError("ENGINE_UNAVAILABLE");
              return;
            } catch (RuntimeException ignored) {
              // Fall through to the normal retry/error policy.
            }
          }
        }
        // scheduleRetry gets the first say. The error is classified and reported only when it
        // declines.
        if (VideoPlayerView.scheduleRetry(v, error)) {
          return;
        }
        int code = error.errorCode;
        // 1002 stays NETWORK. An HTTP 401 or 403 within the first 16 causes gives ACCESS, codes
        // outside 2000 to 2999 give FORMAT, and the rest stay NETWORK.
        String type = "NETWORK";
        if (code != 1002) {
          boolean denied = false;
          Throwable cause = error;
          for (int depth = 0; cause != null && depth < 16; depth++) {
            if (cause instanceof HttpResponseException w
                && (w.responseCode == 401 || w.responseCode == 403)) {
              denied = true;
              break;
            }
            cause = cause.getCause();
          }
          if (denied) {
            type = "ACCESS";
          } else if (code < 2000 || code >= 3000) {
            type = "FORMAT";
          }
        }
        v.failWithError(type);
      }
    }
  }

  @Override
  public void onVolumeChanged(float volume) {}

  @Override
  public void onRepeatModeChanged(int repeatMode) {}

  @Override
  public void onAvailableCommandsChanged(CommandSet commands) {}

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        v.updateState();
        v.updateUi();
      }
    }
  }

  @Override
  public void onVideoSizeChanged(ToggleClickListener videoSize) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        // Sizes with a zero, negative or infinite dimension or pixel ratio are ignored, which
        // keeps the last accepted aspect ratio.
        if (v.exoPlayer == null || v.released || videoSize.width <= 0
            || videoSize.height <= 0 || videoSize.pixelWidthHeightRatio <= 0.0f
            || Float.isInfinite(videoSize.pixelWidthHeightRatio)) {
          return;
        }
        // The pixel ratio is included, so 1440x1080 at 1.333 gives 1440 * 1.333 / 1080, about
        // 1.78.
        v.videoAspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        v.refreshVideoLayout();
      }
    }
  }

  @Override
  public void onPlaybackSuppressionReasonChanged(int reason) {}

  @Override
  public void onTracksChanged(ProviderResult tracks) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        java.util.List<MediaTrack> mediaTracks = v.listTracks();
        if (!mediaTracks.isEmpty()) {
          // Every change goes into one builder and is applied with a single setTrackPreferences
          // call, and only if something changed.
          boolean overridden = false;
          TrackPreferences p = v.exoPlayer.getTrackPreferences();
          TrackPreferencesBuilder b = new TrackPreferencesBuilder(p);
          v.exoPlayer.verifyThread();
          java.util.List<TrackGroupInfo> groups =
              v.exoPlayer.playbackInfo.trackSelectorResult.tracks.groups;
          if (!v.audioOverride) {
            MediaTrack best = null;
            // bestScore starts at 0 and the comparison is strict. A track scoring 0 is never
            // chosen, and on a tie the first track wins.
            int bestScore = 0;
            for (MediaTrack track : mediaTracks) {
              if (track.type != 1 || !track.supported) {
                continue;
              }
              int score;
              // Without a preferred language, the ranking is pt-br, then pt, then en. The label is
              // consulted only when the language tag is empty or "und".
              if (v.preferredLanguage.isEmpty()) {
                String language = VideoPlayerView.normalizeLanguage(track.language);
                String searchable = VideoPlayerView.normalizeText(track.label);
                if ("pt-br".equals(language)) score = 100;
                else if ("pt".equals(language)) {
                  score = searchable.contains("brasil") || searchable.contains("pt-br")
                          || searchable.contains("br") ? 95 : 80;
                } else if (language.isEmpty() || "und".equals(language)) {
                  if (searchable.contains("pt-br") || searchable.contains("brasil")
                          || searchable.contains("dublado")) score = 90;
                  else if (searchable.contains("portugu") || searchable.contains("por")) score = 75;
                  else if (searchable.contains("ingl") || searchable.contains("english")) score = 35;
                  else score = "en".equals(language) ? 40 : 0;
                } else score = "en".equals(language) ? 40 : 0;
              } else {
                score = VideoPlayerView.scoreTrack(track, v.preferredLanguage);
              }
              if (score > bestScore) {
                bestScore = score;
                best = track;
              }
            }
            if (best != null && !best.selected) {
              // Ids are colon-separated with the group index second and the track index third; for
              // example "x:2:0" is track 0 of group 2. Ids with fewer parts are skipped, and a
              // non-numeric part throws NumberFormatException.
              String[] parts = best.id.split(":");
              if (parts.length >= 3) {
                int g = Integer.parseInt(parts[1]);
                int t = Integer.parseInt(parts[2]);
                // The indices are checked against the selector's current groups before any
                // override is written.
                if (g >= 0 && g < groups.size() && t >= 0 && t < groups.get(g).length) {
                  // Existing type 1 overrides are cleared first, so this pass leaves at most one
                  // of them.
                  b.clearOverridesOfType(1);
                  StoreUpdateListener override =
                      new StoreUpdateListener(groups.get(g).mediaTrackGroup, t);
                  b.overrides.put(override.trackGroup, override);
                  overridden = true;
                }
              }
            }
          }
          // Subtitle selection is skipped for treatEndAsRecoverable sources and when subtitles
          // were overridden.
          if (!v.source.treatEndAsRecoverable && !v.subtitleOverride) {
            MediaTrack best = null;
            int bestScore = 0;
            // "off", in any case, disables type 3 and clears the shown cues. An empty selection
            // leaves subtitles unchanged.
            if (!"off".equalsIgnoreCase(v.subtitleSelection)) {
              if (!v.subtitleSelection.isEmpty()) {
                for (MediaTrack track : mediaTracks) {
                  if (track.type != 2 || !track.supported) {
                    continue;
                  }
                  int score = VideoPlayerView.scoreTrack(track, v.subtitleSelection);
                  if (score > bestScore) {
                    best = track;
                    bestScore = score;
                  }
                }
                if (best != null && !best.selected) {
                  String[] parts = best.id.split(":");
                  if (parts.length >= 3) {
                    int g = Integer.parseInt(parts[1]);
                    int t = Integer.parseInt(parts[2]);
                    if (g >= 0 && g < groups.size() && t >= 0 && t < groups.get(g).length) {
                      b.clearOverridesOfType(3);
                      // Choosing a subtitle also re-enables type 3, in case an earlier "off"
                      // disabled it.
                      b.setTrackTypeDisabled(3, false);
                      StoreUpdateListener override =
                          new StoreUpdateListener(groups.get(g).mediaTrackGroup, t);
                      b.overrides.put(override.trackGroup, override);
                      overridden = true;
                    }
                  }
                }
              }
            } else if (!v.exoPlayer.getTrackPreferences().disabledTrackTypes.contains(3)) {
              b.clearOverridesOfType(3);
              b.setTrackTypeDisabled(3, true);
              v.subtitleCues = Collections.emptyList();
              v.subtitleLayer.removeAllViews();
              overridden = true;
            }
          }
          if (overridden) {
            v.exoPlayer.setTrackPreferences(new TrackPreferences(b));
          }
        }
        v.listTracks();
      }
    }
  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // Reaching state 3 resets the retry budget and sets userSeeked, which turns off the
        // start-position clamp in the parsing fallback.
        v.mediaPlayerReady = playbackState == 3;
        if (v.mediaPlayerReady) {
          v.bufferCount = 0;
          v.userSeeked = true;
        }
        // For treatEndAsRecoverable sources that are not enabled, state 4 is a failure with code
        // 2001, not a completion. If no retry is scheduled, the view fails with NETWORK.
        if (playbackState == 4 && v.source.treatEndAsRecoverable
                && !v.source.enabled) {
          if (!VideoPlayerView.scheduleRetry(v,
              new PlaybackFailure("LIVE_EOF", null, 2001, SystemClock.elapsedRealtime()))) {
            v.failWithError("NETWORK");
          }
          return;
        }
        // The ended flag keeps a repeated state 4 from reporting completion twice.
        boolean justEnded =
            playbackState == 4 && !v.ended;
        if (justEnded) {
          v.ended = true;
          v.playWhenReady = false;
        }
        v.updateState();
        v.updateUi();
        // The host hears of completion only after state and UI show the end, and never once the
        // view is released.
        if (justEnded && !v.released) {
          v.host.onPlaybackCompleted();
        }
      }
    }
  }

  @Override
  public void onAudioSessionIdChanged(int audioSessionId) {}

  @Override
  public void onAudioSettingsChanged(AudioSettings audioSettings) {}

  @Override
  public void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition) {}

  @Override
  public void onEvents() {
    switch (kind) {
      // Every batch of player events polls all four detectors, and each one arms or cancels its
      // own message.
      case 0 -> {
        PlayerComponents components = (PlayerComponents) owner;
        components.bufferingPoller.poll();
        components.adProgressPoller.poll();
        components.contentProgressPoller.poll();
        components.playbackStatePoller.poll();
      }
      default -> {}
    }
  }

  @Override
  public void onCachedSnapshotChanged(CachedSnapshot snapshot) {}

  @Override
  public void onCueListChanged(Absent cues) {}

  @Override
  public void onCues(CueBundle cueGroup) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // Cues are stored before rendering, and the "off" path clears the same field.
        v.subtitleCues = cueGroup.cues;
        v.renderSubtitles();
      }
    }
  }

  @Override
  public void onMediaDetailsChanged(MediaDetails details) {}

  @Override
  public void onSurfaceSizeChanged(int width, int height) {}

  @Override
  public void onSeekIncrementChanged(int increment) {}

  @Override
  public void onPlayerErrorChanged(PlayerError error) {}

  @Override
  public void onMediaItemTransition(MediaEntry mediaItem, int reason) {}

  @Override
  public void onPlaybackSettingsChanged(PlaybackSettings settings) {}

  @Override
  public void onIsLoadingChanged(boolean isLoading) {}

  @Override
  public void onMetadata(MetadataEntries metadata) {}

  @Override
  public void onShuffleModeEnabledChanged(boolean enabled) {}

  @Override
  public void onDeviceVolumeChanged(int volume, boolean muted) {}
}
