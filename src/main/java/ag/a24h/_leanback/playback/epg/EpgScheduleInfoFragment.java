package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The programme of the channel focused in the player's EPG: its time, name and description, the
 * programme now on first. Right from the channel column ("focus_schedule") moves here: up and down
 * step to the programme before and after, OK plays the shown one (a past one from the archive, at
 * its start), left goes back to the channel ("return_channel").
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
    protected ChannelList channel;
    protected ScheduleContent schedule;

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
            case "focus_schedule":
                if (schedule != null && channel != null && channel.getId() == id)
                    mMainView.requestFocus();
                break;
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
                show(channel, schedule);
            }

            @Override
            public void onError(int code, Message message) {
                if (channelId == channel.getId() && mMainView != null)
                    mMainView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The programme of the channel on at the time (seconds), in place of the one shown; nothing
     * changes when the guide has none then.
     */
    protected void showScheduleAt(long ts) {
        ChannelList shown = channel;
        shown.currentSchedule(ts, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent scheduleContent) {
                show(shown, scheduleContent);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "no programme at " + ts + ": " + code);
            }
        });
    }

    protected void show(ChannelList channel, ScheduleContent schedule) {
        if (channelId != channel.getId() || mMainView == null)
            return;
        if (schedule == null || schedule.content == null) {
            mMainView.setVisibility(View.GONE);
            return;
        }
        Log.i(TAG, "schedule: " + schedule.content.name + " channel: " + channel.getId());
        this.channel = channel;
        this.schedule = schedule;
        time.setText(TimeFunc.dataShort().format(schedule.startTime() * 1000L) + " - "
                + TimeFunc.dataShort().format(schedule.endTime() * 1000L));
        title.setText(schedule.content.name);
        description.setText(schedule.content.description == null ? "" : schedule.content.description);
        mMainView.setVisibility(View.VISIBLE);
    }

    /**
     * The shown programme on its channel: from its start in the archive when it is over, else
     * live; the EPG closes once it plays.
     */
    protected void play() {
        long resume = schedule.endTime() <= System.currentTimeMillis() / 1000 ? schedule.startTime() : 0;
        Log.i(TAG, "play: " + channel.getId() + " resume: " + resume);
        WillPlay.set(true);
        PlaybackManager.getPlaybackManager().playbackChannel(resume, channel, () -> {
            PlayStartStatus.setStatus(PlayStartStatus.epg);
            action("hide_epg", 0L);
        }, () -> action("return_channel", channel.getId(), channel));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || schedule == null || mMainView.findFocus() != mMainView)
            return super.dispatchKeyEvent(event);
        if (GlobalVar.isEnter(event)) {
            play();
            return true;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showScheduleAt(schedule.startTime() - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showScheduleAt(schedule.endTime());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                action("return_channel", channel.getId(), channel);
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
