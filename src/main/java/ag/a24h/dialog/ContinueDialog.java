/*
 * Shows the viewing history for a video in a fixed-size dialog with a transparent background and
 * reports which entry the user picks. show stores the video, the listener and a copy of the
 * history with one blank History added at the end. It then shows the dialog and fills the title
 * and the list. When the event base delivers a "play_history" action, its "obj" extra is passed to
 * the listener and the dialog closes. The cancel button cancels the dialog instead.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ContinueDialog extends EventDialog {
    private static final String TAG = ContinueDialog.class.getSimpleName();
    private OnSelectListener onSelectListener;
    private History[] list;
    private Video video;

    public ContinueDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_continue_dialog);
        init();

        Window window = this.getWindow();
        if (window != null) {
            // The size comes from 1280 by 720 passed through GlobalVar.scaleVal, and the
            // transparent background lets the layout draw its own backdrop.
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        findViewById(R.id.btnCancel).setOnClickListener( it -> {
            cancel();
        });
    }

    private void showDataVideo() {
        // The title is left unchanged when no video was given or the layout has no title view.
        if (video !=null && findViewById(R.id.title) != null) {
            ((TextView) findViewById(R.id.title)).setText(video.name);
        }

        VerticalList listView = findViewById(R.id.listView);
        if (activity != null && listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(activity));
            listView.setAdapter(new ContinueAdapter(list));
        }
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        // The dialog is dismissed after a pick even when no listener was set.
        if ("play_history".equals(action)) {
            if (onSelectListener != null) {
                onSelectListener.onSelect((History) intent.getSerializableExtra("obj"));
            }
            dismiss();
        }
    }

    /**
     * Показать диалог продолжения просмотра
     * @param history список историй просмотра
     */
    public void show(Video video, final History[] history, final OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        this.video = video;
        // history must not be null. The array is one longer than the history, so 3 entries give a
        // 4-row adapter whose last row is a default History.
        list = new History[history.length + 1];
        System.arraycopy(history, 0, list, 0, history.length);
        list[history.length] = new History();
        // The first super.show runs onCreate and sets the content view, so showDataVideo can find
        // its views. Filling the views before showing would find no list and leave the dialog
        // empty.
        super.show();
        showDataVideo();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The id of the focused view is logged for each key event, and the event is then handled
        // as usual.
        View focus = getCurrentFocus();
        if (focus != null) {
            Log.i(TAG, "focus:" + focus.getId());
        }

        return super.dispatchKeyEvent(event);
    }

    public interface OnSelectListener {
        public void onSelect(History history);
    }
}
