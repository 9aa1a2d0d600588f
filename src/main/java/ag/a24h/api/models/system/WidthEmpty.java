package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Empty spacer card of a given width that closes a horizontal row.
 */
public class WidthEmpty extends DataObject {

    private final long id;

    public final int width;

    public WidthEmpty(int id, int width) {
        this.id = id;
        this.width = width;
    }

    @Override
    public long getId() {
        return id;
    }
}
