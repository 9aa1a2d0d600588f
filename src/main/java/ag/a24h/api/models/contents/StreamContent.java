package ag.a24h.api.models.contents;

/**
 * What a stream plays: a live channel (or its archive) or a library video.
 */
public enum StreamContent {
    live,
    vod
}
