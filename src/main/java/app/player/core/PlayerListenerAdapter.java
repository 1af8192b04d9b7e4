/*
 * Serves two roles chosen by kind. With kind 0 the owner is a PlayerComponents, and only onEvents
 * acts, running the four stall pollers after each batch of player events. With any other kind the
 * owner is a VideoPlayerView: play-when-ready, playing, state, video size, track and cue callbacks
 * update its fields and UI. Player errors go through a fixed chain: a default-position retry, a
 * one-time re-prepare after parsing failures, the view's retry scheduler, and finally
 * classification into NETWORK, ACCESS or FORMAT. The other callbacks do nothing for either kind.
 */
package app.player.core;

import app.media2.MediaTrack;
import app.media2.VideoPlayerView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;

import java.util.Collections;
import java.util.List;

/**
 * Shared listener: kind 0 drives the stall pollers of a {@link PlayerComponents}, any other
 * kind forwards player events to a {@link VideoPlayerView}.
 */
public final class PlayerListenerAdapter implements Player.Listener {

  /**
   * Every callback casts owner according to kind, so kind 0 needs a PlayerComponents owner and any
   * other kind a VideoPlayerView, or the cast throws ClassCastException.
   */
  public final int kind;
  public final Object owner;

  public PlayerListenerAdapter(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        // This guard, repeated in most view callbacks, leaves the view as it is when an event
        // arrives with no player, after release, or with no source.
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        v.playWhenReady = playWhenReady;
        v.updateState();
        v.updateUi();
      }
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // Error code 1002 is retried up to three times from the default position.
        if (error != null && error.errorCode == 1002 && v.exoRetryCount < 3) {
          // exoRetryCount is reset to 0 when the playback state reaches 3, so the three-retry limit
          // applies to each stretch between ready states.
          v.exoRetryCount++;
          // The retry bumps generation, cancels the pending load and resets pendingToken before
          // seeking and preparing. The parsing-failure re-prepare below takes the same steps.
          v.generation++;
          v.cancelPendingLoad(false);
          v.pendingToken.value = -1L;
          v.exoPlayer.seekTo(v.exoPlayer.getCurrentMediaItemIndex(), -9223372036854775807L);
          v.exoPlayer.prepare();
          v.updateState();
          v.updateUi();
          return;
        }
        // invertHlsDetection is set true when this path fires, so the re-prepare happens at most
        // once while the flag stays set, and later parsing errors fall through.
        if (!v.invertHlsDetection && error != null) {
          int code = error.errorCode;
          // Codes 3001 to 3004 count directly; any other code counts only if the cause chain holds
          // an unrecognized-format or parser exception.
          boolean parsingFailure = code == 3003 || code == 3002 || code == 3001 || code == 3004;
          if (!parsingFailure) {
            // Only the first 16 links of the cause chain are inspected.
            Throwable cause = error;
            for (int depth = 0; cause != null && depth < 16; depth++) {
              if (cause instanceof UnrecognizedInputFormatException || cause instanceof ParserException) {
                parsingFailure = true;
                break;
              }
              cause = cause.getCause();
            }
          }
          if (parsingFailure) {
            v.invertHlsDetection = true;
            boolean wasPlaying = v.playWhenReady;
            // Example: a source that is not live, with no ready state or user seek yet, position
            // 1500 ms and source start 30000 ms, gives 30000. A position of 2500 ms keeps 2500,
            // and a live source always gets 0.
            long targetPosition = v.getPositionMs();
            // Live sources (crossProtocolRedirects) restart at 0. Otherwise, before any ready state
            // or user seek, a position of 2000 ms or less is raised to the source start position.
            if (v.source.crossProtocolRedirects) {
              targetPosition = 0L;
            } else if (!v.userSeeked && targetPosition <= 2_000L) {
              targetPosition = Math.max(targetPosition, v.source.startPosition);
            }
            v.generation++;
            v.cancelPendingLoad(false);
            v.pendingToken.value = -1L;
            try {
              // The teardown order is stop, clear items, then prepare again from targetPosition.
              v.exoPlayer.stop();
              v.exoPlayer.clearMediaItems();
              // The flag captured before teardown is written back so prepareExoPlayer starts with
              // the earlier playWhenReady value.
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
        // tryScheduleRetry gets the first say. The error is classified and reported only when it
        // declines.
        if (VideoPlayerView.tryScheduleRetry(v, error)) {
          return;
        }
        int code = error.errorCode;
        // Code 1002 stays NETWORK. For other codes, a 401 or 403 HTTP response within the first 16
        // causes gives ACCESS, and codes outside 2000 to 2999 give FORMAT. Example: code 2004 with
        // no 401 or 403 is NETWORK, code 4001 is FORMAT, and a 403 response under code 2004 is
        // ACCESS.
        String type = "NETWORK";
        if (code != 1002) {
          boolean denied = false;
          Throwable cause = error;
          for (int depth = 0; cause != null && depth < 16; depth++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException w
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
  public void onAvailableCommandsChanged(Player.Commands commands) {}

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
  public void onVideoSizeChanged(VideoSize videoSize) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || videoSize.width <= 0
            || videoSize.height <= 0 || videoSize.pixelWidthHeightRatio <= 0.0f
            || Float.isInfinite(videoSize.pixelWidthHeightRatio)) {
          return;
        }
        // The display aspect folds in the pixel ratio: 1920x1080 at 1.0 and 1440x1080 at 1.333
        // both give about 1.778. Zero, negative or infinite inputs were rejected above.
        v.videoAspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        v.refreshVideoLayout();
      }
    }
  }

  @Override
  public void onPlaybackSuppressionReasonChanged(int reason) {}

  @Override
  public void onTracksChanged(Tracks tracks) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // listTracks is read once here; with no tracks nothing is overridden, and it is called
        // again at the end.
        java.util.List<MediaTrack> mediaTracks = v.listTracks();
        if (!mediaTracks.isEmpty()) {
          // Every change goes into one builder and is applied with a single
          // setTrackSelectionParameters call, and only if something changed.
          boolean overridden = false;
          TrackSelectionParameters p = v.exoPlayer.getTrackSelectionParameters();
          TrackSelectionParameters.Builder b = p.buildUpon();
          java.util.List<Tracks.Group> groups = v.exoPlayer.getCurrentTracks().getGroups();
          // Audio is chosen only while audioTrackSelected is false, and only supported tracks of
          // type 1 take part.
          if (!v.audioTrackSelected) {
            MediaTrack best = null;
            // bestScore starts at 0 and only a strictly higher score wins, so zero-scoring tracks
            // are never picked, and on a tie the earlier track stays.
            int bestScore = 0;
            for (MediaTrack track : mediaTracks) {
              if (track.type != 1 || !track.supported) {
                continue;
              }
              int score;
              // With no preferred language a fixed table applies. pt-br scores 100. pt scores 95
              // with brasil, pt-br or br in the label, else 80. An empty or und language scores 90
              // for pt-br, brasil or dublado in the label, 75 for portugu or por, and 35 for ingl
              // or english. en scores 40.
              if (v.preferredLanguage.isEmpty()) {
                String language = VideoPlayerView.normalizeLanguage(track.language);
                String searchable = VideoPlayerView.normalizeLabel(track.label);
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
                score = VideoPlayerView.languageScore(track, v.preferredLanguage);
              }
              if (score > bestScore) {
                bestScore = score;
                best = track;
              }
            }
            if (best != null && !best.selected) {
              // The track id is split on colons: parts[1] indexes the current track groups and
              // parts[2] the track inside that group. Out-of-range indices leave the selection
              // untouched.
              String[] parts = best.id.split(":");
              if (parts.length >= 3) {
                int g = Integer.parseInt(parts[1]);
                int t = Integer.parseInt(parts[2]);
                if (g >= 0 && g < groups.size() && t >= 0 && t < groups.get(g).length) {
                  // Earlier overrides of this type are cleared, so the new override is the only
                  // one for it.
                  b.clearOverridesOfType(1);
                  TrackSelectionOverride override =
                      new TrackSelectionOverride(groups.get(g).getMediaTrackGroup(), t);
                  b.addOverride(override);
                  overridden = true;
                }
              }
            }
          }
          // Subtitle selection is skipped for live (crossProtocolRedirects) sources and when
          // subtitles were overridden.
          if (!v.source.crossProtocolRedirects && !v.subtitleTrackSelected) {
            MediaTrack best = null;
            int bestScore = 0;
            // A selection of off, in any case, disables the type, but only if it is not already
            // disabled. An empty selection changes nothing. Otherwise the best-scoring supported
            // type 2 track is overridden in and the type is re-enabled.
            if (!"off".equalsIgnoreCase(v.subtitleSelection)) {
              if (!v.subtitleSelection.isEmpty()) {
                for (MediaTrack track : mediaTracks) {
                  if (track.type != 2 || !track.supported) {
                    continue;
                  }
                  int score = VideoPlayerView.languageScore(track, v.subtitleSelection);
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
                      b.setTrackTypeDisabled(3, false);
                      TrackSelectionOverride override =
                          new TrackSelectionOverride(groups.get(g).getMediaTrackGroup(), t);
                      b.addOverride(override);
                      overridden = true;
                    }
                  }
                }
              }
            } else if (!v.exoPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(3)) {
              b.clearOverridesOfType(3);
              b.setTrackTypeDisabled(3, true);
              // Disabling also drops the stored cues and clears the subtitle layer, so no old text
              // stays on screen.
              v.subtitleCues = Collections.emptyList();
              v.subtitleLayer.removeAllViews();
              overridden = true;
            }
          }
          if (overridden) {
            v.exoPlayer.setTrackSelectionParameters(b.build());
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
        // mediaPlayerReady is true only in state 3. Reaching it also resets exoRetryCount and sets
        // userSeeked, which stops the start-position adjustment in the error path.
        v.mediaPlayerReady = playbackState == 3;
        if (v.mediaPlayerReady) {
          v.exoRetryCount = 0;
          v.userSeeked = true;
        }
        // For live (crossProtocolRedirects) sources that do not loop (enabled), state 4 is a
        // failure with code 2001, not a completion. If no retry is scheduled, the view fails with
        // NETWORK.
        if (playbackState == 4 && v.source.crossProtocolRedirects
                && !v.source.enabled) {
          if (!VideoPlayerView.tryScheduleRetry(v,
              new PlaybackException("LIVE_EOF", null, 2001))) {
            v.failWithError("NETWORK");
          }
          return;
        }
        // The ended flag makes justEnded true only for the first state 4 report while ended stays
        // set, so onPlaybackEnded is not repeated.
        boolean justEnded =
            playbackState == 4 && !v.ended;
        if (justEnded) {
          v.ended = true;
          v.playWhenReady = false;
        }
        v.updateState();
        v.updateUi();
        // released is read again after updateState and updateUi, and the host is told only if the
        // view is still not released.
        if (justEnded && !v.released) {
          v.host.onPlaybackEnded();
        }
      }
    }
  }

  @Override
  public void onAudioSessionIdChanged(int audioSessionId) {}

  @Override
  public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

  @Override
  public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

  @Override
  public void onEvents(Player player, Player.Events events) {
    switch (kind) {
      // Every event batch runs all four pollers in this order; each one decides for itself whether
      // to arm, keep, cancel or report its own check.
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
  public void onDeviceInfoChanged(DeviceInfo snapshot) {}

  @Override
  public void onCues(java.util.List<Cue> cues) {}

  @Override
  public void onCues(CueGroup cueGroup) {
    switch (kind) {
      case 0 -> {}
      default -> {
        VideoPlayerView v = (VideoPlayerView) owner;
        if (v.exoPlayer == null || v.released || v.source == null) {
          return;
        }
        // The new cues replace the stored list before rendering.
        v.subtitleCues = cueGroup.cues;
        v.renderSubtitles();
      }
    }
  }

  @Override
  public void onMediaMetadataChanged(MediaMetadata details) {}

  @Override
  public void onSurfaceSizeChanged(int width, int height) {}

  @Override
  public void onSeekBackIncrementChanged(long increment) {}

  @Override
  public void onPlayerErrorChanged(PlaybackException error) {}

  @Override
  public void onMediaItemTransition(MediaItem mediaItem, int reason) {}

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters settings) {}

  @Override
  public void onIsLoadingChanged(boolean isLoading) {}

  @Override
  public void onMetadata(Metadata metadata) {}

  @Override
  public void onShuffleModeEnabledChanged(boolean enabled) {}

  @Override
  public void onDeviceVolumeChanged(int volume, boolean muted) {}
}
