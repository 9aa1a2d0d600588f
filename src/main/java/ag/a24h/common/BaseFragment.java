/*
 * Common base for the app's fragments: it registers with the host activity's event hub on attach
 * and leaves it on detach, forwards actions to that activity or to GlobalVar, and opens the
 * program, filter, video and playback screens. Launches through its startActivityForResult save
 * the active ApiViewAdapter and onActivityResult restores it. Playback first checks channel access
 * and, if refused, leaves a Destination on the EventsActivity and shows the access message; videos
 * rated 18 and above pass a parental code dialog first.
 */
package ag.a24h.common;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.common.Common;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.archive.BrowserActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.v5.program.ProgramBrowserActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class BaseFragment extends Fragment
        implements Common, EventsFrame {

    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Static counter raised by every construction, so keys differ between instances whatever
     * getId() returns at construction.
     */
    protected static int nKey = 0;
    protected static long init_count = 1;
    protected String key;
    /**
     * Used by action(event, code, obj) with GlobalVar and as the Intent action in call().
     */
    protected String actionName = "mainEvent";

    protected View mMainView;


    public BaseFragment() {
        nKey++;
        key=this.getId()+"_"+nKey;
    }


    /**
     * Hook for events delivered by call(); the base reacts to none, not even "event_any".
     */
    protected void onEvent(String event, long code, Intent data) {
        switch (event) {
            case "event_any":
                break;
        }
    }

    protected ApiViewAdapter currentAdapter;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If nothing was launched through this fragment, currentAdapter is still null and so
        // becomes the active adapter.
        ApiViewAdapter.activeAdapter = currentAdapter;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        currentAdapter = ApiViewAdapter.activeAdapter;

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Программа
     */
    public void showProduct(int id) {
        // Does nothing while detached.
        if (getContext()!=null) {
            Intent videoBrowserIntent = new Intent(getContext(), ProgramActivity.class);
            videoBrowserIntent.putExtra("program_id", id);
            startActivityForResult(videoBrowserIntent, 100);
        }
    }

    /** Фильтр */
    public void showFilter(long id) {
        Filter filter = null;

        // Parent filters are tried first and open the program browser with the parent as genre and
        // this id as filter; otherwise a video filter opens the video browser; an id matching
        // neither opens nothing.
        filter = Filter.searchParent(id);
        if (filter!=null) {
            Intent programBrowserIntent = new Intent(getContext(), ProgramBrowserActivity.class);
            programBrowserIntent.putExtra("genre_id", filter.getId());
            programBrowserIntent.putExtra("filter_id", id);
            startActivityForResult(programBrowserIntent, 0);

        } else {
            filter = Filter.searchVideo(id);
            if (filter!=null) {
                Intent videoBrowserIntent = new Intent(getContext(), BrowserActivity.class);
                videoBrowserIntent.putExtra("filter", filter.getId());
                videoBrowserIntent.putExtra("parent", id);
                startActivityForResult(videoBrowserIntent, 0);
            }

        }
    }

    /**
     * Видео
     */
    public void showVideo(long id) {
        // Load errors are dropped, so an unknown id neither plays nor shows a message.
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video item) {
                playVideo(item);
            }
            @Override
            public void onError(int code, Message msg) { }
        });
    }

    public void playGuide(final Schedule schedule) {
        // While detached it retries every 100 ms on a Handler of the calling thread, with no
        // limit, until a context exists.
        if (getContext() == null ) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playGuide(schedule);
                }
            }, 100);
            return;
        }
        Channel channel = DataMain.instanse().get(schedule.channel_id);
        // Playback needs channel access and a loaded DataMain base; otherwise the channel and time
        // are stored as a Destination, with this fragment in Destination.baseFragment, before the
        // access message.
        if (channel!=null && channel.access() && DataMain.instanse().getBase()!=null) {
            Intent playActivity = new Intent(getContext(), PlayActivity.class);
            playActivity.setAction("PLAYBACK");
            playActivity.putExtra("schedule", schedule.id);
            startActivityForResult(playActivity, 100);
        } else {
            if (WinTools.getActivity() instanceof EventsActivity) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
            }
            Channel.accessMessage(schedule.channel_id);
        }
    }


    /**
     * Канал
     */
    public void playChannel(final Channel channel, final long time) {
        // A time of 0 means live; a non-zero time is in seconds, made ms below, and is refused
        // like missing access when the DataMain base is absent.
        if (!channel.access()) {
            if (WinTools.getActivity() instanceof EventsActivity) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", time));
            }
            Channel.accessMessage(channel.id);
            return;
        }
        if (time!=0 && DataMain.instanse().getBase()==null) {
            if (WinTools.getActivity() instanceof EventsActivity) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", time));
            }
            Channel.accessMessage(channel.id);
            return;

        }
        // The guide for the target day is fetched first, but playback goes on whether it loads or
        // fails.
        channel.guideList(TimeFunc.sysDayFormat().format( time==0?System.currentTimeMillis():(time*1000) ), new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                internalPlayChannel(channel, time);
            }

            @Override
            public void onError(int code, Message msg) {
                internalPlayChannel(channel, time);
            }
        });
    }

    protected void internalPlayChannel(Channel channel, long time) {
        // Inside PlayActivity the channel switches in place, live when time is 0; elsewhere a new
        // PlayActivity gets channel_id and timestamp.
        if(WinTools.getActivity() instanceof PlayActivity) {
            channel.playBack(time, time == 0, true);
        } else {
            if (getContext() == null) return;
            Intent playActivity = new Intent(this.getContext(), PlayActivity.class);
            playActivity.setAction("PLAYBACK_CHANNEL");
            playActivity.putExtra("channel_id", channel.id);
            playActivity.putExtra("timestamp", time);
            startActivityForResult(playActivity, 100);
        }
    }

    @Override
    public boolean focus() {
        return false;
    }

    public View main() {
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected void init() {
        // Needs mMainView set first; makes this fragment the owner of R.id.main when that view is
        // a FrameBaseLayout.
        if (mMainView!=null && mMainView.findViewById(R.id.main)!=null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout)
            ((FrameBaseLayout)mMainView.findViewById(R.id.main)).owner = this;
    }


    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered under class name plus key; onDetach removes the same string, so both must
        // build it alike.
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).addFrame(this.getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).deleteFrame(this.getClass().getSimpleName() + "_" + key);
        super.onDetach();

    }

    /**
     * Returning false leaves every key unhandled.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * This public form goes to the host's callMain with no object; the protected forms go through
     * GlobalVar on actionName or on "event".
     */
    public void action(String event, long code) {
        if (getActivity() instanceof EventsHandler )
            ((EventsHandler)getActivity()).callMain(event, code, null);
    }

    protected void action(String event, long code, JObject obj) {
        GlobalVar.GlobalVars().runAction(actionName, event, code, obj);
    }

    protected void actionOld(String event, long code) {
        GlobalVar.GlobalVars().runAction("event", event, code);
    }

    public void call(String event, long code, JObject obj) {
        // Wraps the object in an Intent named by actionName, under extra "obj", and passes it to
        // onEvent.
        Intent data = new Intent(actionName);
        if (obj != null)
            data.putExtra("obj", obj);
        onEvent(event, code, data);
    }

    protected void playVideo(final Video video) {
        final Video product = video;
        // The dialog compares the entered code with Users.user.parental_code; a match sets the
        // access time, a mismatch reports an error and shows a toast.
        if (product.age >= 18 && !AgeTime.access()) {
            NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control),
                    new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String code) {
                    boolean b = code.equals(Users.user.parental_code);
                    if (b) {
                        AgeTime.setAccessTime();
                    } else {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), Message.errorInfo);
                        Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return b;
                }

                @Override
                public void onHide() {
                    // Re-enters playVideo once the dialog closes: it plays if a correct code set
                    // the access time, otherwise it asks again.
                    playVideo(product);
                }
            });
        } else {

            Intent videoIntent2 = new Intent(WinTools.getActivity(), MultiActivity.class);
            // One episode or none opens SingleActivity, more open MultiActivity; playback starts
            // at episode 0 and is launched from the activity, not through this fragment's
            // startActivityForResult.
            if (product.episodes.length <= 1)
                videoIntent2 = new Intent(WinTools.getActivity(), SingleActivity.class);

            videoIntent2.putExtra("video", video);
            videoIntent2.putExtra("episode_id", (long) 0);
            WinTools.getActivity().startActivityForResult(videoIntent2, 1000);
        }
    }

}
