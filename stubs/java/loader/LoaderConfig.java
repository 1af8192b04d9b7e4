package loader;

/**
 * Stand-in for media3's AudioBecomingNoisyManager.EventListener (package-private in
 * media3-exoplayer), as UpdateChecker's third role (the copied AudioBecomingNoisyManager) holds it.
 */
public interface LoaderConfig {
    void onAudioBecomingNoisy();
}
