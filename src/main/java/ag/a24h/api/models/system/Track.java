package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Track extends DataObject {

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    public final String name;

    @SerializedName("render_index")
    public final int render_index;

    @SerializedName("group_id")
    public final int group_id;

    @SerializedName("track_id")
    public final int track_id;

    @Override
    public long getId() {
        return id;
    }

    /**
     * id arrives as int and is stored as long. All fields are final, so they are set only here or
     * by JSON parsing.
     */
    public Track(int id, String name, int render_index, int group_id, int track_id) {
        this.id = id;
        this.name = name;
        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
    }

}
