package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button class for layouts: a plain Button that the payment pages find by id and show,
 * hide or make focusable.
 */
public class H24tvButton extends Button {

    public H24tvButton(Context context) {
        super(context);
    }

    public H24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
