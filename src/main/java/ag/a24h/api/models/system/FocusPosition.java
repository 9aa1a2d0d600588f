package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * Screen rectangle (in pixels) that a focus frame moves to.
 */
public class FocusPosition extends DataObject {

    public int left;

    public int top;

    public int width;

    public int height;

    public FocusPosition(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public long getId() {
        return 0;
    }
}
