package ag.common.models;

/**
 * A plain named item with a settable id, for key pads and button rows built in code.
 */
public class Simple extends JObject {
    public long id;

    @Override
    public long getId() {
        return id;
    }
}
