package ag.advertising.models;

import ag.common.models.JObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The parts of a VAST document the player uses: ads with their linear creatives, media files,
 * tracking and click URLs. A wrapper ad carries the URL of the VAST it wraps (wrapperUrl); the
 * loader replaces it with the wrapped ads.
 */
public class XMLVastModels {

    public static class Ad implements Serializable {
        public String id;
        public int sequence;
        public String adSystem;
        public String adTitle;
        /**
         * VASTAdTagURI of a wrapper ad; null for an inline ad.
         */
        public String wrapperUrl;
        public ArrayList<String> impressions = new ArrayList<>();
        public ArrayList<String> errors = new ArrayList<>();
        public ArrayList<Linear> linears = new ArrayList<>();

        /**
         * Takes over the impression, error, tracking and click-tracking URLs of the wrapper
         * this ad came through, so they are reported too.
         */
        public void addWrapper(Ad wrapper) {
            impressions.addAll(wrapper.impressions);
            errors.addAll(wrapper.errors);
            for (Linear wrapped : wrapper.linears)
                for (Linear linear : linears) {
                    linear.trackingEvents.addAll(wrapped.trackingEvents);
                    linear.clickTracking.addAll(wrapped.clickTracking);
                }
        }
    }

    /**
     * A linear (video) creative.
     */
    public static class Linear implements Serializable {
        /**
         * HH:MM:SS or HH:MM:SS.mmm.
         */
        public String duration;
        /**
         * When the ad may be skipped: HH:MM:SS(.mmm) or a percentage; null when it can't be.
         */
        public String skipOffset;
        public String clickThrough;
        public ArrayList<String> clickTracking = new ArrayList<>();
        public ArrayList<Tracking> trackingEvents = new ArrayList<>();
        public ArrayList<MediaFile> mediaFiles = new ArrayList<>();
    }

    public static class Tracking implements Serializable {
        public String event;
        public String offset;
        public String url;
    }

    /**
     * A video file of a creative; passed over the event bus to the player.
     */
    public static class MediaFile extends JObject {
        public String id;
        public String delivery;
        public String type;
        public int width;
        public int height;
        public int bitrate;
        public String url;

        @Override
        public long getId() {
            try {
                return id == null ? 0 : Long.parseLong(id);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "MediaFile{" + type + " " + width + "x" + height + " " + url + "}";
        }
    }
}
