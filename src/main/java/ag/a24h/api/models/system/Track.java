/*
 * Describes a selectable player track: Name supplies the id and label, and the other fields store
 * the three indices, the language, the type and the player Format exactly as given.
 */
package ag.a24h.api.models.system;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.gson.annotations.SerializedName;

public class Track extends Name {

    @SerializedName("render_index")
    public final int render_index;

    @SerializedName("group_id")
    public final int group_id;

    @SerializedName("track_id")
    public final int track_id;

    @SerializedName("lang")
    public final String lang;

    // C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_TEXT.
    @SerializedName("type")
    public final int type;

    // The player's format of the track; not kept when the track is passed in an intent.
    private final transient Format format;

    /**
     * Returns null for tracks built with the short constructor, or for tracks rebuilt by
     * serialization, which skips transient fields.
     */
    public Format getFormat() {
        return format;
    }

    /**
     * This form leaves lang and format null and sets type to C.TRACK_TYPE_UNKNOWN.
     */
    public Track(int id, String name, int render_index, int group_id, int track_id) {
        this(id, name, render_index, group_id, track_id, null, C.TRACK_TYPE_UNKNOWN, null);
    }

    public Track(int id, String name, int render_index, int group_id, int track_id, String lang, int type, Format format) {
        super(id, name);
        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
        this.lang = lang;
        this.type = type;
        this.format = format;
    }

}
