/*
 * Shows a dialog listing the player's current audio tracks for the user to choose from. It closes
 * itself on Cancel or when the "play_language" event reaches onEvent through the EventDialog base.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.adapter.LanguageAdapter;
import ag.a24h.v4.player.VideoBase;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LanguageFragment extends EventDialog {

    private static final String TAG = LanguageFragment.class.getSimpleName();

    LanguageFragment(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_language);
        init();
        Window window = getWindow();
        if (window != null) {
            // Sizes the window to a 1280x720 design size scaled for the current screen and gives
            // it a transparent background.
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        final VerticalList listView = (VerticalList) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getOwnerActivity()));
        // The adapter gets VideoBase.audioTracks as it stands when the dialog is created, and
        // nothing here reloads it later.
        final LanguageAdapter languageAdapter = new LanguageAdapter(VideoBase.audioTracks);
        listView.setAdapter(languageAdapter);
        ((TextView)findViewById(R.id.title)).setText("Выберите язык");
        findViewById(R.id.btnCancel).setOnClickListener(view -> dismiss());
    }
    @Override
    protected void onEvent(String key, long position, Intent data) {
        super.onEvent(key, position, data);
        // Only "play_language" closes the dialog; the position is just logged, and the track is
        // not switched in this method.
        if("play_language".equals(key)) {
            Log.i(TAG, "play_language:" + position);
            dismiss();
        }
    }

}
