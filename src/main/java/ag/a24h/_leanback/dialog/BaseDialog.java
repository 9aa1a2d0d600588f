package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

import java.util.HashMap;

/**
 * Builds the app's confirmation and alert dialogs (ConfirmDialog) on the current activity. The
 * texts go to the title, description and button views of the dialog layout.
 */
public class BaseDialog {
    private static final String TAG = BaseDialog.class.getSimpleName();

    /**
     * Result of a confirmation: accept is OK (or a plain dismiss), cancel is Back or the cancel
     * button.
     */
    public interface ConfirmAction {
        void onAccept();

        void onCancel();
    }

    /**
     * A confirmation with a third button ("more").
     */
    public interface ConfirmMoreAction extends ConfirmAction {
        void onMore();
    }

    /**
     * An action that runs the same code for accept and cancel.
     */
    public static ConfirmAction ConfirmOkAction(final Runnable runnable) {
        return new ConfirmAction() {
            @Override
            public void onAccept() {
                if (runnable != null) runnable.run();
            }

            @Override
            public void onCancel() {
                if (runnable != null) runnable.run();
            }
        };
    }

    private static HashMap<Integer, String> texts(String title, String message, String ok, String cancel) {
        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, title == null ? "" : title);
        maps.put(R.id.description, message == null ? "" : message);
        if (ok != null) maps.put(R.id.button_ok, ok);
        if (cancel != null) maps.put(R.id.button_cancel, cancel);
        return maps;
    }

    private static ConfirmDialog build(ConfirmDialog dialog, String title, String message, String ok, String cancel, ConfirmAction action) {
        dialog.setMaps(texts(title, message, ok, cancel));
        dialog.setConfirmAction(action);
        return dialog;
    }

    private static EventsHandler handler() {
        return WinTools.getActivity();
    }

    /**
     * OK and cancel buttons.
     */
    public static ConfirmDialog confirm(String title, String message, String ok, String cancel, ConfirmAction action) {
        return build(new ConfirmDialog(handler()), title, message, ok, cancel, action);
    }

    /**
     * OK, more and cancel buttons; more calls onMore and closes the dialog.
     */
    public static ConfirmMoreDialog confirm(String title, String message, String ok, String more, String cancel, ConfirmMoreAction action) {
        ConfirmMoreDialog dialog = new ConfirmMoreDialog(handler());
        dialog.setMore(more);
        build(dialog, title, message, ok, cancel, action);
        return dialog;
    }

    /**
     * A confirmation with the title in the error colour.
     */
    public static ConfirmDialog confirmError(String title, String message, String ok, String cancel, ConfirmAction action) {
        return confirm(title, message, ok, cancel, action).setShowErrorTitle(true);
    }

    /**
     * One button; its text goes to the OK button and the cancel button is hidden.
     */
    public static ConfirmDialog alert(String title, String message, String ok, ConfirmAction action) {
        return build(new ConfirmDialog(handler()), title, message, ok, null, action).setShowButtonCancel(false);
    }

    /**
     * An alert with the error icon and the title in the error colour.
     */
    public static ConfirmDialog alertError(String title, String message, String ok, ConfirmAction action) {
        return alert(title, message, ok, action).setShowError(true);
    }

    /**
     * An alert with the success mark.
     */
    public static ConfirmDialog alertOk(String title, String message, String ok, ConfirmAction action) {
        return alert(title, message, ok, action).setShowOk(true);
    }
}
