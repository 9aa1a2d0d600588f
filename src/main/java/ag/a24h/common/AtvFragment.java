/*
 * A leanback rows fragment base that registers itself with a host activity implementing
 * EventsHandler while attached, turns incoming events into Intents for onEvent, and opens
 * playback, program, filter and archive screens. Video and channel requests are access-checked
 * first: adult videos ask for the parental code, and blocked channels set a Destination and show
 * an access message instead of playing. Schedules and channels play in place when the host is
 * PlayActivity; otherwise a PlayActivity is started with request code 100.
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
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.RowsSupportFragment;

import es.dmoral.toasty.Toasty;

public class AtvFragment extends RowsSupportFragment implements Common,
        EventsFrame {

    /**
     * Built in the constructor from getId() and the static counter; prefixed with the class simple
     * name, it forms the registration name, which onAttach and onDetach must build identically.
     */
    private final String key;
    protected final static String TAG = AtvFragment.class.getName();
    protected View mMainView;

    protected static long init_count = 1;

    /**
     * Reaches the host only when it implements EventsHandler and does nothing otherwise, while the
     * three-argument overload goes through GlobalVar's runAction and never touches the host.
     */
    protected void action(String event, long id) {
        if (this.getActivity() instanceof EventsHandler)
            ((EventsHandler) this.getActivity()).callMain(event, id, null);
    }
    protected void action(String event, long id, JObject obj) {
        GlobalVar.GlobalVars().runAction(event, id, obj);
    }

    /**
     * Shared by every instance and incremented on each construction, so each fragment's key ends
     * in a different number, e.g. the third fragment built gets suffix _3.
     */
    private static int nKey = 0;

    public AtvFragment() {
        super();
        nKey++;
        this.key = getId() + "_" + nKey;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        return mMainView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registers under simple class name plus "_" plus key so the host can route events to this
        // frame through call.
        if (this.getActivity() instanceof EventsHandler)
            ((EventsHandler)this.getActivity()).addFrame(this.getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the same name that onAttach registered, so the host stops routing events to a
        // detached fragment.
        if (this.getActivity() instanceof EventsHandler)
            ((EventsHandler)this.getActivity()).deleteFrame(this.getClass().getSimpleName() + "_" + key);

    }
    @Override
    public boolean dispatchKeyEvent(final KeyEvent key) {
        return false;
    }

    @Override
    public void call(String event, long data, JObject obj) {
        // A null obj yields an Intent with no "obj" extra, so onEvent implementations must check
        // for it.
        Intent intent = new Intent("mainEvent");
        if (obj != null)
            intent.putExtra("obj", obj);
        onEvent(event, data, intent);
    }

    /**
     * No-op by default; subclasses override it to react to host events.
     */
    protected void onEvent(String event, long data, Intent intent) {
        // Use implementation  onEvent
    }

    @Override
    public void showVideo(long id) {
        // Loads asynchronously; success goes on to playVideo and failure is reported through
        // GlobalVar with code 2.
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video product) {
                playVideo(product);
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    private void playVideo(Video product) {
        Intent intent;
        // Adult titles (age 18 or more) go through the parental-code dialog while AgeTime reports
        // no access; without an activity nothing happens.
        if ((product.age >= 18) && (AgeTime.notAccess())) {
            if (this.getActivity() != null)
                NumbersDialog.run((EventsActivity)this.getActivity(), this.getActivity().getResources().getString(R.string.parent_control),  new NumbersDialog.Result() {
                    @Override
                    public boolean onSubmit(String text) {
                        // A matching code records the access time; a wrong one reports error code
                        // 4 and shows a toast.
                        boolean ok = text.equals(Users.user.parental_code);
                        if (ok) {
                            AgeTime.setAccessTime();
                        } else {
                            GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                            if (getActivity() != null )
                                Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                        return ok;
                    }

                    @Override
                    public void onHide() {
                        // Re-enters playVideo, which re-runs the age check, so playback starts
                        // only once access has been granted.
                        playVideo(product);
                    }
                });
        } else {
            // MultiActivity is the default; one or zero episodes switch to SingleActivity. It is
            // started from WinTools' activity with request code 1000, so that activity gets the
            // result.
            intent = new Intent(WinTools.getActivity(), MultiActivity.class);
            if (product.episodes.length<=1)
                intent = new Intent(WinTools.getActivity(), SingleActivity.class);
            intent.putExtra("video", product);
            intent.putExtra("episode_id", 0l);
            WinTools.getActivity().startActivityForResult(intent, 1000);
        }

    }

    @Override
    public void showProduct(int id) {
        // Does nothing while the fragment is not attached.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), ProgramActivity.class);
            intent.putExtra("program_id", id);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showFilter(long id) {
        // Program filters are searched first, video filters only if none matches; if neither
        // matches, nothing opens.
        Filter filter = Filter.searchParent(id);
        if (this.getContext() == null) return;
        if (filter != null ) {
            if (getContext() != null) {
                Intent intent = new Intent(this.getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                // filter_sub_id is added only when the id differs from the found filter's id, i.e.
                // when a child id was passed.
                if (filter.getId() != id) intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            filter = Filter.searchVideo(id);
            if (filter != null) {
                Intent intent = new Intent(this.getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                if (filter.getId() != id) intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    protected void playGuide(Schedule schedule) {
        // Not attached yet: retry shortly
        if (this.getContext() == null) {
            // Retries every 100 ms with no limit until the fragment has a context.
            new Handler().postDelayed(() -> playGuide(schedule), 100);
            return;
        }

        Channel channel = DataMain.instance().get(schedule.channel_id);
        // A missing channel, no access, or unavailability at the schedule's timestamp stores this
        // fragment and a Destination for the channel, shows the access message and stops.
        if (channel == null || !channel.access() || channel.NotAvailable(schedule.timestamp)) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
            }
            Channel.accessMessage(schedule.channel_id);
            return;
        }
        // Inside PlayActivity the schedule is dispatched through GlobalVar as "play_schedule";
        // elsewhere a PlayActivity is launched with the schedule id.
        if (this.getActivity() instanceof PlayActivity) {
            action("play_schedule", schedule.getScheduleId(), schedule);
        } else {
            Intent intent = new Intent(this.getContext(), PlayActivity.class);
            intent.setAction("PLAYBACK");
            intent.putExtra("schedule", schedule.id);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void playChannel(final Channel channel, final long begin) {
        if (!channel.access()) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", begin));
            }
            Channel.accessMessage(channel.id);
            return;
        }

        // begin is in seconds and multiplied by 1000 for the day format, with 0 meaning now. Both
        // load outcomes continue to internalPlayChannel, so a failed guide load never blocks
        // playback.
        channel.guideList(TimeFunc.sysDayFormat().format(begin == 0 ? System.currentTimeMillis() : begin * 1000), new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] arg) {
                internalPlayChannel(channel, begin);
            }

            @Override
            public void onError(int code, Message error) {
                internalPlayChannel(channel, begin);
            }
        });
    }

    private void internalPlayChannel(Channel channel, long begin) {

        if (WinTools.getActivity() instanceof PlayActivity) {
            // Plays directly in the running PlayActivity, passing begin == 0 as the second
            // argument.
            channel.playBack(begin, begin == 0, true, true);
        } else {
            // Starting PlayActivity needs an attached activity; otherwise the request is dropped.
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", begin);
            startActivityForResult(intent, 100);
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so mMainView is still null on first creation and init
        // only has an effect when called again later.
        init();
    }
    protected void init() {
        // Gives the FrameBaseLayout with id main this fragment as its owner.
        if ((mMainView!=null) && (mMainView.findViewById(R.id.main) != null)) {
            if (mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
                ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
            }
        }

    }
}
