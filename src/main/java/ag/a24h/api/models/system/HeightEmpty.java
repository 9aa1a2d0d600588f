package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Empty spacer item of a given height in a vertical list.
 */
public class HeightEmpty extends DataObject {

    private final long id;

    public final int height;

    public HeightEmpty(int id, int height) {
        this.id = id;
        this.height = height;
    }

    @Override
    public long getId() {
        return id;
    }
}
