package ag.a24h.common;

/**
 * A boolean flag held in an object, so a final field or a lambda can share one changing value.
 */
public class BooleanTrigger {
    private boolean value = false;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
