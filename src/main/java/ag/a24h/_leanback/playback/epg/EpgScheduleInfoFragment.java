package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The programme now on the channel focused in the player's EPG: its time, name and description.
 */
public class EpgScheduleInfoFragment extends Base24hFragment {
    private static final String TAG = "EpgScheduleInfoFragment";

    /**
     * True while no EPG programme info is on screen. The player's info button opens the content
     * card only then, so a card is never opened under the EPG.
     */
    public static boolean showInfo = true;

    protected TextView time;
    protected TextView title;
    protected TextView description;
    protected long channelId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_schedule_info, container, false);
        init();
        time = mMainView.findViewById(R.id.schedule_time);
        title = mMainView.findViewById(R.id.schedule_title);
        description = mMainView.findViewById(R.id.schedule_description);
        mMainView.setVisibility(View.GONE);
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        showInfo = true;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "show_schedule": {
                ChannelList channel = (ChannelList) intent.getSerializableExtra("obj");
                if (channel != null)
                    showSchedule(channel);
                break;
            }
            case "show_epg":
                showInfo = false;
                break;
            case "hide_epg":
                channelId = 0;
                showInfo = true;
                if (mMainView != null)
                    mMainView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The answer is dropped when another channel was focused in the meantime.
     */
    protected void showSchedule(ChannelList channel) {
        channelId = channel.getId();
        channel.currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content content, ScheduleContent schedule) {
                if (channelId != channel.getId() || mMainView == null)
                    return;
                if (schedule == null || content == null) {
                    mMainView.setVisibility(View.GONE);
                    return;
                }
                Log.i(TAG, "schedule: " + content.name + " channel: " + channel.getId());
                time.setText(TimeFunc.timeShort().format(schedule.startTime() * 1000L) + " - "
                        + TimeFunc.timeShort().format(schedule.endTime() * 1000L));
                title.setText(content.name);
                description.setText(content.description == null ? "" : content.description);
                mMainView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int code, Message message) {
                if (channelId == channel.getId() && mMainView != null)
                    mMainView.setVisibility(View.GONE);
            }
        });
    }
}
