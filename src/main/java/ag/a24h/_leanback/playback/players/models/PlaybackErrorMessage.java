package ag.a24h._leanback.playback.players.models;

/**
 * Text shown for a playback error: the player's message and the stream host it came from.
 */
public class PlaybackErrorMessage {
    private final String message;
    private final String host;

    public PlaybackErrorMessage(String message, String host) {
        this.message = message == null ? "" : message;
        this.host = host == null ? "" : host;
    }

    public String getValue() {
        if (host.isEmpty())
            return message;
        if (message.isEmpty())
            return host;
        return message + " (" + host + ")";
    }
}
