/*
 * Fills the two columns of the shared settings dialog: display formats in one, and stream types in
 * the other for live playback. Each list opens on the stored value. A click stores the picked
 * value and then tells the player through an action event. Items of any other type fall through to
 * the parent's naming and click handling.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.counters.Metrics;

import android.util.Log;
import android.view.View;

/**
 * Player settings: the picture format in the first column and, for live channels, the stream
 * type in the second. A new format is applied to the running player at once; a new stream type
 * restarts the channel.
 */
public class PlaySettingsDialog extends SettingsDialog {
    private static final String TAG = "PlaySettingsDialog";

    public PlaySettingsDialog(EventsHandler eventsHandler) {
        super(eventsHandler);
    }

    @Override
    protected void init() {
        super.init();

        title1.setText(R.string.settings_general_display_format);
        title2.setText(R.string.settings_general_stream);

        DisplayFormat[] formats = DisplayFormat.getList();
        valueList1.getAdapter().setData(formats);
        // The position is found by the stored format's id, so the list opens on the value in use.
        valueList1.setSelectedPosition(valueList1.getAdapter().getPosition(DisplayFormat.displayType().getId()));

        // The stream type applies to channels only.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            Channel.Stream.StreamType[] types = Channel.Stream.StreamType.getList();
            valueList2.getAdapter().setData(types);
            valueList2.setSelectedPosition(valueList2.getAdapter().getPosition(Channel.Stream.streamType().getId()));
            settings2.setVisibility(View.VISIBLE);
        } else {
            // For anything that is not live playback, the second column is hidden and only the
            // format can be changed.
            settings2.setVisibility(View.GONE);
        }
        updateHeight();
        // Focus starts in the format list, whichever columns are shown.
        valueList1.getVerticalGridView().requestFocus();
    }

    @Override
    protected String itemName(DataObject data) {
        // Both setting models are shown by their humanName.
        if (data instanceof DisplayFormat)
            return ((DisplayFormat) data).humanName;
        if (data instanceof Channel.Stream.StreamType)
            return ((Channel.Stream.StreamType) data).humanName;
        return super.itemName(data);
    }

    @Override
    protected void click1(DataObject data) {
        if (data instanceof DisplayFormat) {
            DisplayFormat format = (DisplayFormat) data;
            Log.i(TAG, "display format: " + format.key);
            Metrics.event("click_display_format", format.getId(), format.key);
            // The format is stored first, and "update_player_property" then lets the running
            // player apply it without a restart.
            DisplayFormat.setDisplayFormat(format.getId());
            action("update_player_property", 0L);
        } else super.click1(data);
    }

    @Override
    protected void click2(DataObject data) {
        if (data instanceof Channel.Stream.StreamType) {
            Channel.Stream.StreamType type = (Channel.Stream.StreamType) data;
            // Compared before setStreamType, because after it streamType() already returns the new
            // value and the result would always be false.
            boolean changed = Channel.Stream.streamType().getId() != type.getId();
            Log.i(TAG, "stream type: " + type.key + " changed: " + changed);
            Metrics.event("click_stream_type", type.getId(), type.key);
            Channel.Stream.setStreamType(type.getId());
            // The channel stream is asked for again with the new type.
            if (changed)
                action("restart", 0L);
        } else super.click2(data);
    }
}
