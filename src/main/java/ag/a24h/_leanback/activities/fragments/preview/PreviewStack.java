package ag.a24h._leanback.activities.fragments.preview;

import ag.common.data.DataObject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Holds back previews while the focus runs over cards: only the object the focus rests on for
 * the given wait is shown. show() answers true when the object may be shown now; otherwise the
 * object is kept and handed to the callback once the wait has passed with no newer object.
 */
public class PreviewStack {
    private static final String TAG = PreviewStack.class.getSimpleName();

    public interface CollBack {
        void call(DataObject object);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CollBack collBack;
    private DataObject last;
    private DataObject released;

    public void setCollBack(CollBack collBack) {
        this.collBack = collBack;
    }

    public boolean show(DataObject object, int wait) {
        last = object;
        if (wait <= 0 || object == released) {
            released = null;
            return true;
        }
        handler.postDelayed(() -> {
            if (last == object) {
                Log.i(TAG, "show: " + object.getId());
                released = object;
                if (collBack != null) collBack.call(object);
            }
        }, wait);
        return false;
    }
}
