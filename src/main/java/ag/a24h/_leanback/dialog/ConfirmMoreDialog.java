package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Confirmation with a third button (button_more). Pressing it closes the dialog and calls onMore
 * of the ConfirmMoreAction instead of onAccept or onCancel.
 */
public class ConfirmMoreDialog extends ConfirmDialog {
    private static final String TAG = ConfirmMoreDialog.class.getSimpleName();

    protected String more;
    protected boolean moreClick = false;

    public ConfirmMoreDialog(EventsHandler events) {
        super(events);
    }

    public void setMore(String more) {
        this.more = more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button buttonMore = findViewById(R.id.button_more);
        if (buttonMore != null) {
            buttonMore.setVisibility(more == null ? View.GONE : View.VISIBLE);
            if (more != null) buttonMore.setText(more);
            buttonMore.setOnClickListener(v -> {
                moreClick = true;
                BaseDialog.ConfirmAction action = confirmAction;
                // the more action replaces accept/cancel for this close
                confirmAction = null;
                dismiss();
                if (action instanceof BaseDialog.ConfirmMoreAction)
                    ((BaseDialog.ConfirmMoreAction) action).onMore();
            });
        }
    }
}
