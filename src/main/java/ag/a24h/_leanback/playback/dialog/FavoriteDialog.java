/*
 * Shows the playing channel's name, reads the user's favourite channels to learn whether that
 * channel has a favourite record, and then offers one button that either adds it or removes that
 * record. onCreate builds the views and captures the channel, show starts the read, and the read's
 * answer fills favoriteId, the texts and the button that toggle later relies on. Both the success
 * and the error of the toggle request close the dialog, so one instance makes at most one change.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Adds the playing channel to the user's favourite channels or takes it out. The favourite
 * channels are read first to know which of the two the button offers.
 */
public class FavoriteDialog extends EventDialog {
    private static final String TAG = "FavoriteDialog";

    protected TextView title;
    protected TextView description;
    protected Button button;
    protected ChannelList channel;

    /**
     * Id of the channel's favourite record, null while the channel is not a favourite.
     */
    protected String favoriteId;

    public FavoriteDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playback_favorite);
        init();
        initWindow();

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        button = findViewById(R.id.button);

        // The channel is read once, at creation, and is not updated anywhere here, so this
        // instance keeps acting on it even if playback moves on.
        channel = ChannelList.getCurrent();
        title.setText(channel == null ? "" : channel.name);
        // The button stays hidden until the favourites are known.
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> toggle());
    }

    @Override
    public void show() {
        super.show();
        // The check follows super.show() because a Dialog runs onCreate, where channel is set,
        // during its first show.
        if (channel == null) {
            dismiss();
            return;
        }
        load();
    }

    protected void load() {
        DataSource.call(new String[]{"users", "self", "channels", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                FavoriteChannel[] channels;
                try {
                    channels = new Gson().fromJson(json, FavoriteChannel[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Reset before the scan. Each match overwrites it, so the last matching entry with
                // a favourite record wins. A channel that is missing, or has no record, leaves
                // null and the dialog offers to add it.
                favoriteId = null;
                if (channels != null)
                    for (FavoriteChannel item : channels)
                        if (item != null && item.id == channel.getId() && item.favorite != null)
                            favoriteId = item.favorite.id;
                Log.i(TAG, "channel: " + channel.getId() + " favoriteId: " + favoriteId);
                description.setText(favoriteId == null ? R.string.playback_favorite_add_description : R.string.playback_favorite_remove_description);
                button.setText(favoriteId == null ? R.string.playback_favorite_add : R.string.playback_favorite_remove);
                button.setVisibility(View.VISIBLE);
                // Focus moves to the button that has just become visible, so the remote's centre
                // key reaches toggle.
                button.requestFocus();
            }

            @Override
            public void onError(int code, Message message) {
                // A failed read closes the dialog, so the button is never offered while the
                // favourite state is unknown.
                GlobalVar.GlobalVars().error(message, 3);
                dismiss();
            }
        }, null);
    }

    protected void toggle() {
        // Disabled so a second click cannot send a second request. It is never enabled again
        // because every answer dismisses the dialog.
        button.setEnabled(false);
        ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                dismiss();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 3);
                dismiss();
            }
        };
        // With no record, it POSTs the channel id to create one. Otherwise it DELETEs the record
        // by its id, which the read filled in.
        if (favoriteId == null) {
            Metrics.event("favorite_add", channel.getId());
            HashMap<String, String> params = new HashMap<>();
            params.put("channel_id", String.valueOf(channel.getId()));
            DataSource.post(new String[]{"users", "self", "favorites"}, loader, params);
        } else {
            Metrics.event("favorite_remove", channel.getId());
            DataSource.delete(new String[]{"users", "self", "favorites", favoriteId}, loader);
        }
    }

    /**
     * A channel of the favourites answer: its id and its favourite record.
     */
    protected static class FavoriteChannel {
        /**
         * Compared with the playing channel's id to find its entry.
         */
        @SerializedName("id")
        public long id;

        /**
         * Null when the channel is not a favourite.
         */
        @SerializedName("favorite")
        public Favorite favorite;
    }

    /**
     * Only the record id is read; it becomes the last segment of the DELETE path.
     */
    protected static class Favorite {
        @SerializedName("id")
        public String id;
    }
}
