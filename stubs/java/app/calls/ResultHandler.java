package app.calls;

/**
 * Stand-in for a media3 internal that receives a posted int result on its own thread (the audio
 * focus change handler of media3's AudioFocusManager).
 */
public interface ResultHandler {
    void handle(int result);
}
