/*
 * Shows one channel's archive as a vertical list in which DayArchive day headers are each followed
 * by that day's Schedule rows, and turns list selection, clicks and D-pad keys into app-wide
 * actions. Incoming actions reach onEvent: show_schedule and epg_select_channel_archive build a
 * skeleton of empty day headers with channelDay, then show_schedule_day_inner asks the channel for
 * a day's schedules and rebuilds the list with the cached days filled in, selecting the airing or
 * requested row. Selecting a row emits select_schedule, which onEvent handles by calling
 * schedule_focus; that call schedules a delayed program lookup and may load a neighbouring day
 * that is still empty. The show_schedule_day flag blocks overlapping day loads, and dayArchive
 * holds the list that every position walk indexes.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.dialog.ScheduleStartDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class AtvEpgScheduleFragment extends  Base24hFragment {
    private final static String TAG = AtvEpgScheduleFragment.class.getSimpleName();
    /**
     * Loading or empty-guide message; epg_select_channel also reads its visibility to tell that a
     * day load is still running.
     */
    private TextView mTitle;
    private Schedule mSchedule;
    private  Categorie mCatalogCurrent;
    private  Categorie mCurrentCatalog;
    /**
     * Must be set before channelDay, schedule_focus or a left key press, all of which dereference
     * it.
     */
    private  Channel mChannelCurrent;
    private VerticalGrid verticalGrid;
    /**
     * While false, grid selections are ignored, so focus moving through the list emits no
     * select_schedule.
     */
    private boolean isFocus = false;
    /**
     * Time of the last accepted left key press, used to accept at most one per second.
     */
    private long start_show_time = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_schedule, container, false);
        init();
        mTitle = mMainView.findViewById( R.id.emptyEpg);

        setup();
        return mMainView;
    }

    private void setup() {
        // The grid is a child fragment; if it is absent no listeners are attached, yet later list
        // code still uses it.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.dayList);

        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Day header rows are skipped, so only programs can become the selected schedule.
                if (!(item instanceof Schedule)) return;
                if (!isFocus) return;
                if (!itemViewHolder.view.isFocused()) itemViewHolder.view.requestFocus();
                Schedule schedule = (Schedule) item;
                action( "select_schedule", schedule.getId(), schedule);
            });
            // A click on any row, header or program, is sent as schedule_play; onEvent only plays
            // it when it is a Schedule.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> GlobalVar.GlobalVars().action( "schedule_play", ((DataObject)item).getId(), ((DataObject)item)));

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Throttle: with the last accepted press at 5000 ms, a press at 5600 ms gives
                    // 600, is ignored but is still consumed below.
                    if (System.currentTimeMillis()-start_show_time>1000) {
                        start_show_time = System.currentTimeMillis();
                        isFocus = false;
                        // Leaving the list drops isFocus so the grid stops emitting selections
                        // until a channel is chosen again.
                        GlobalVar.GlobalVars().action("return_channel", this.mChannelCurrent.getId());
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mSchedule != null) {
                        // Right asks for details of the focused program; the key is consumed even
                        // when nothing is focused.
                        action("select_info", mSchedule.getScheduleId(), mSchedule);
                    }
                    handled = true;
                    break;
                // Up is not consumed and falls through to the default dispatch.
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
            }
        }
        if (handled) return true;
        return super.dispatchKeyEvent(event);
    }

    private void show_schedule_prepare( ) {
        // Clears the rows at once; the grid is hidden and the loading text shown 100 ms later.
        if (verticalGrid.getAdapter() == null) return;
        ((DataObjectAdapter)verticalGrid.getAdapter()).setData(new DataObject[0] );
        new Handler().postDelayed(()->{
            verticalGrid.getVerticalGridView().setVisibility( View.GONE);
            mTitle.setText(R.string.loading_epg);
            mTitle.setVisibility(View.VISIBLE);
        }, 100);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch ( action) {

            case "show_category":
            case "categorie_focus":
                Log.i(TAG,"categorie_focus");
                // Opening a category hides the whole schedule pane.
                mMainView.setVisibility(View.GONE);
                break;

            case "epg_select_channel_archive":
                mMainView.setVisibility(View.VISIBLE);
                isFocus = true;
                Channel channel = (Channel) intent.getSerializableExtra( "obj");
                if ( channel != null) {
                    // Clears a possibly pending load flag so this channel's day load is not
                    // skipped.
                    show_schedule_day = false;
                    mChannelCurrent = channel;
                    epg_select_channel_archive(channel);
                }
            break;

            case "select_schedule": {
                // Reset so schedule_focus is not stopped by a previous load that never cleared the
                // flag.
                show_schedule_day = false;

                Log.i(TAG, "select_schedule:" + id);
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj instanceof Schedule) {
                    Schedule schedule = (Schedule) obj;
                    Log.i(TAG, "select_schedule:" + schedule.program.name);
                    schedule_focus(schedule);
                }
            }
            break;

            case "schedule_play":
                DataObject obj = (DataObject) intent.getSerializableExtra( "obj");
                if ( obj instanceof Schedule)
                    schedule_play( (Schedule) obj);
                break;

            case "hide_category":
                hide_category( id);
                break;

            // An unknown id leaves the previous catalog in place.
            case "epg_select_category":
                Categorie catalog = DataMain.instance().getCatalog( id);
                if ( catalog != null) {
                    mCatalogCurrent = catalog;
                }
                break;

            case "epg_select_channel":
                Log.i(TAG,"epg_select_channel:"+mTitle.getVisibility());
                // Ignored while loading, with no channel, for another channel, or before any list
                // exists.
                if ( mTitle.getVisibility() == View.VISIBLE) break;
                if ( mChannelCurrent == null) break;
                if ( id != mChannelCurrent.getId()) break;
                if ( dayArchive == null || dayArchive.length == 0) break;

                this.mChannelCurrent = (Channel) intent.getSerializableExtra("obj");
                // Clearing mSchedule keeps schedule_focus from treating the airing row as already
                // focused.
                mSchedule = null;
                isFocus = true;
                focusList();
                break;

            case "show_epg":
            case "hide_epg":
                // Both showing and hiding the guide stop selections from being forwarded.
                isFocus = false;
                show_schedule_day = false;
                break;

            case "schedule_click_long":
                if ( getActivity() != null) {
                    Schedule schedule = (Schedule) intent.getSerializableExtra( "obj");
                    if ( schedule != null) {
                        // The dialog needs the host activity to be an EventsActivity; the cast
                        // fails otherwise.
                        ScheduleStartDialog dialog = new ScheduleStartDialog( (EventsActivity) getActivity());
                        dialog.setSchedule( schedule);
                        dialog.show();
                        // Closing the dialog is reported as a back event for this schedule.
                        dialog.setOnDismissListener( dialog1 -> Metrics.back( "play_epg", schedule.id ));
                    }
                }
                break;

            case "return_schedule":
                // Compared by program id, not schedule id, so the id in this action is a program
                // id.
                if ( mSchedule != null &&  mSchedule.program.getId() == id) {
                    return_schedule( mSchedule);
                }
                break;

            case "show_schedule_prepare":
                Log.i(TAG,"show_schedule_prepare");
                mMainView.setVisibility( View.VISIBLE);
                show_schedule_prepare();
                break;

            case "show_schedule":
                mMainView.setVisibility( View.VISIBLE);
                // Channel comes from the intent; show_schedule returns early when it is null.
                final Channel onChannel = (Channel) intent.getSerializableExtra( "obj");
                show_schedule_day = false;
                show_schedule(onChannel);
                break;

        }
    }

    /**
     * Walks the list by grid index and focuses the row with the same schedule id; if none matches
     * nothing changes.
     */
    private void return_schedule(Schedule schedule) {
        int position = 0;
        for ( DataObject obj: dayArchive ) {
            if ( obj instanceof Schedule && ((Schedule)obj).id.equals(schedule.id)) {
                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.getVerticalGridView().setSelectedPosition( position);
                schedule_focus( schedule);
                break;
            }
            position++;
        }
    }

    // Отображение списка программ архива канала за день текущей передачи гида
    private void epg_select_channel_archive(Channel channel) {
        // When the guide's current schedule is on this channel its day is shown (timestamp in
        // seconds, times 1000 for milliseconds), otherwise today.
        Log.i(TAG, "epg_select_channel_archive");

        mTitle.setText(R.string.loading_epg);
        mTitle.setVisibility(View.VISIBLE);
        dayArchive = channelDay();
        String day;
        Schedule schedule = DataMain.instance().getGuide();
        if ( schedule != null && schedule.channel_id != channel.getId()) schedule = null;
        long now = schedule == null ?System.currentTimeMillis(): schedule.timestamp*1000L;
        day = TimeFunc.sysDayFormat().format( now);
        Log.i(TAG,"epg_select_channel_archive: "+ (schedule == null ? "null" :schedule.program.name) );

        // Skipped if a day load is already pending.
        show_schedule_day( day, schedule);
    }

    // категория скрыта. показать предыдущую
    private void hide_category( long catalog_id) {
            mMainView.setVisibility(View.VISIBLE);
            // Unlike epg_select_category, an unknown id here clears the stored catalog.
            mCatalogCurrent =  DataMain.instance().getCatalog( catalog_id);
        Log.i(TAG,"hide_category");
    }

    // запуск программы на воспроизведение
    private void schedule_play( Schedule schedule) {
        // Rows that are not available are ignored.
        if ( schedule.isAvailable()) {
            // mCatalogCurrent is set by hide_category and epg_select_category. Without it, playback starts with no
            // category stored.
            if ( mCatalogCurrent != null) {
                GlobalVar.GlobalVars().setPrefInt( "selectCatalog", (int)mCatalogCurrent.getId());
                GlobalVar.GlobalVars().setCategory( mCatalogCurrent.id);
            }
            schedule.playBack();
        }
    }

    private void focusList() {
        // Seconds, matching Schedule.timestamp and etm().
        long now = System.currentTimeMillis()/1000;
        int position = 0;
        // position counts headers too, so it equals the grid index; the first row whose
        // [timestamp, etm()) holds now gets focus.
        for ( DataObject obj: dayArchive) {
            if ( obj instanceof Schedule) {
                Schedule schedule = (Schedule)obj;
                if ( schedule.timestamp <= now &&  now < schedule.etm()) {
                    try {
                        verticalGrid.getVerticalGridView().requestFocus();
                        verticalGrid.getVerticalGridView().setSelectedPosition(position);
                        schedule_focus(schedule);
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            position++;
        }
    }

    /**
     * Used only to delay and replace the pending program lookup.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Loads full program data for mSchedule; a reply is dropped if mSchedule became null or points
     * to another program meanwhile. With an episode the name becomes its name, prefixed by its
     * series number: series 3 and "Pilot" give "3. Pilot".
     */
    private final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if ( mSchedule == null) return;
            Program.one( mSchedule.program.getId(), new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                    if ( mSchedule == null) return;
                    if ( program.getId() != mSchedule.program.id) return;
                    String name = program.name;
                    if ( mSchedule.episode != null) {
                        name = mSchedule.episode.name;
                        if ( mSchedule.episode.series > 0) name = mSchedule.episode.series + ". "+name;
                    }
                    program.name = name;
                    action("show_program", mSchedule.getScheduleId(), program);
                }
                @Override
                public void onError(int errno, Message mError) {
                    GlobalVar.GlobalVars().error( mError, 2);
                }
            });
        }
    };
    /**
     * Milliseconds between the last selection and the program lookup.
     */
    private static final int DELAY_GUIDE = 500;

    // текущая программа выбрана
    private void schedule_focus(Schedule schedule) {
        // Sent before the early returns, so even refocusing the same row hides the channel panel.
        action( "hide_channel", mChannelCurrent.getId());
        if ( mSchedule != null && mSchedule.id.equals( schedule.id)) return;

        // While a day load is pending the focus is not recorded; mSchedule keeps the older
        // schedule.
        if ( show_schedule_day) return;

        show_schedule_day = true;
        mSchedule = schedule;

        // Removing the pending lookup first means only the last selection within DELAY_GUIDE is
        // looked up.
        mHideHandler.removeCallbacks( mGuideRunnable);
        mHideHandler.postDelayed( mGuideRunnable, mSchedule == null ? 0 : DELAY_GUIDE );

        // последний день
        if ( dayArchive[dayArchive.length-1] instanceof DayArchive) {
            String lastDay = ((DayArchive)dayArchive[dayArchive.length-1]).day;
            dayArchive = channelDay();
            show_schedule_day_inner( lastDay, schedule);
            return;
        };

        int position = 0;
        for ( DataObject obj: dayArchive) {
            if ( obj instanceof Schedule && ((Schedule)obj).id.equals( schedule.id)) {
                // Looks back up to five rows for two adjacent headers, whose first day is empty.
                // Position 8 gives pos 3, so i runs 8 to 4 and checks pairs (6,7) down to (2,3).
                int pos = position-5;
                if ( pos < 1) pos = 1;
                for ( int i = position; i > pos; i--) {
                    if (i < 2) break;
                    DataObject arch0 =  dayArchive[i-2];
                    DataObject arch1 =  dayArchive[i-1];
                    if ( arch0 instanceof DayArchive && arch1 instanceof DayArchive ) {
                        dayArchive = channelDay();
                        show_schedule_day_inner( ((DayArchive)arch0).day, schedule);
                        return;
                    }
                }

                // Then looks forward for two adjacent headers; on the last pair checked (i is
                // length-3) a header in the second slot alone also triggers loading that day.
                for ( int i = position+1; i < dayArchive.length-2; i++) {
                    DataObject arch0 =  dayArchive[i];
                    DataObject arch1 =  dayArchive[i+1];

                    if ( arch0 instanceof DayArchive && arch1 instanceof DayArchive ) {
                        dayArchive = channelDay();
                        show_schedule_day_inner( ((DayArchive)arch0).day, schedule);
                        return;
                    }
                    if ( arch1 instanceof DayArchive && i == dayArchive.length-3) {
                        dayArchive = channelDay();
                        show_schedule_day_inner( ((DayArchive)arch1).day, schedule);
                        return;
                    }
                }
            }
            position++;
        }
        // No load started, so the flag is released here; after a load it stays set until the
        // loader callback clears it.
        show_schedule_day = false;
    }

    /**
     * Holds either the skeleton of headers from channelDay or the filled list given to the
     * adapter; after a fill, indexes equal grid positions.
     */
    private DataObject dayArchive[];

    /**
     * Builds 2 + archived_days headers, oldest first and one day (86400 s) apart, ending at utc.
     * With archived_days 3, cnt is 5 and i from 1 to 5 gives utc minus 4 days up to utc.
     */
    private DayArchive[] channelDay() {
        DayArchive dayArchive[];
        final long now = System.currentTimeMillis();

        int offset = 0;
        Calendar calendar = Calendar.getInstance();
        // After 10 o'clock local time the newest header is shifted one day ahead of now.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 10) {
            offset = 24*60*60*1000;
        }

        long utc = (now + offset) /1000;
        if ( utc == 0) utc = System.currentTimeMillis()/1000;

        int cnt = 2;
        if ( mChannelCurrent.archived_days != 0 ) cnt += mChannelCurrent.archived_days;

        dayArchive = new DayArchive[ cnt ];
        for (int i = 1; i <= cnt; i++) {
            long time = utc- (cnt-i)*60*60*24;
            int id = mChannelCurrent.dayId(time);
            dayArchive[i - 1] = new DayArchive( id, time, mChannelCurrent);
        }


        return dayArchive;
    }

    /**
     * True while a day load started by show_schedule_day or schedule_focus is pending; the loader
     * callbacks set it back to false.
     */
    private boolean show_schedule_day = false;
    // показать список программ канала
    private void show_schedule(Channel channel) {
        // Requests the newest header's day without a callback, then yesterday; today is shown only
        // after yesterday ends, on success or error, so today still appears if yesterday fails.
        if ( channel == null) return;
        mChannelCurrent = channel;
        long now = System.currentTimeMillis();
        dayArchive = channelDay();

        String day = TimeFunc.sysDayFormat().format(now);
        String yesterday = TimeFunc.sysDayFormat().format(now - 24*60*60*1000);

        mChannelCurrent.scheduleList( ((DayArchive)dayArchive[dayArchive.length-1]).day, null);
        mChannelCurrent.scheduleList( yesterday, new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] rows) {
                    show_schedule_day( day, null);
                }
                @Override
                public void onError(int errno, Message mError) {
                    show_schedule_day( day, null);
                }
            });
    }

    private void show_schedule_day( String day, Schedule schedule) {
        // Guard used by every caller except schedule_focus, which sets the flag itself and calls
        // the inner method.
        if ( show_schedule_day) return;
        show_schedule_day = true;
        show_schedule_day_inner(day, schedule);
    }
    private void show_schedule_day_inner( String day, Schedule schedule) {
    mChannelCurrent.scheduleList(day, new Schedule.Loader() {
        @Override
        public void onLoad(Schedule[] rows) {
            show_schedule_day = false;
            // An empty reply only sets the empty text; the title was already made visible by the
            // caller.
            if ( rows != null && rows.length > 0) {
                // If the day's first program has not started yet, yesterday is loaded instead,
                // unless it is already cached.
                if ( rows[0].timestamp > System.currentTimeMillis()/1000) {
                    String yesterday = TimeFunc.sysDayFormat().format((System.currentTimeMillis() - 24 * 60 * 60 * 1000));
                    if (!mChannelCurrent.exist(yesterday)) {
                        show_schedule_day_inner(yesterday, schedule);
                        return;
                    }
                }

                // Starts from every existing entry, each copied once below, plus rows of cached
                // days: 4 headers and cached days of 30 and 28 rows give 62.
                int count = dayArchive.length;

                for ( DataObject obj:dayArchive)
                    if ( obj instanceof DayArchive) {
                        String day = ((DayArchive)obj).day;
                        if ( mChannelCurrent.exist(day)) {
                            Schedule[] schedules = mChannelCurrent.getScheduleDay(day);
                            count += (schedules == null ? 0 : schedules.length);
                        }
                    }

                DataObject[] dataNew = new DataObject[count];
                int position = 0, posSelect = 0;
                final long now = System.currentTimeMillis()/1000;

                // Each header is followed by its cached schedules; posSelect ends on the last row
                // airing now, or stays 0.
                for ( DataObject obj:dayArchive) {
                    if (obj instanceof DayArchive) {
                        dataNew[position++] = obj;
                        String  dayPrev = ((DayArchive)obj).day;

                        Log.i(TAG,"Day:"+dayPrev+" exist:"+mChannelCurrent.exist(dayPrev));
                        if ( mChannelCurrent.exist(dayPrev)) {
                            Schedule[] schedules = mChannelCurrent.getScheduleDay(dayPrev);
                            if (schedules != null) {
                                for (Schedule schedule : schedules) {
                                    dataNew[position++] = schedule;
                                    // position has already been incremented here, so this row's
                                    // index is position-1.
                                    if (schedule.timestamp <= now && now < schedule.etm()) posSelect = position - 1;
                                }
                            }
                        }
                    } else dataNew[position++] = obj;
                }

                // Replacing dayArchive keeps later walks in schedule_focus, focusList and
                // return_schedule aligned with the grid.
                dayArchive = dataNew;

                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(dayArchive);
                verticalGrid.getVerticalGridView().setVisibility(View.VISIBLE);

                // A requested schedule overrides the airing row; if its id occurs twice, the later
                // one wins.
                if ( schedule != null) {
                    position = 0;
                    for (DataObject obj: dataNew) {
                        if ( obj instanceof Schedule && ((Schedule)obj).id.equals( schedule.id)) {
                            posSelect = position;
                        }
                        position++;
                    }
                }
                try {
                    verticalGrid.getVerticalGridView().setSelectedPosition(posSelect);
                } catch (NullPointerException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                int finalPosSelect = posSelect;

                // Selection is set again after 100 ms; this retry catches only
                // NullPointerException, unlike the first.
                new Handler().postDelayed(() -> {
                    try {
                        verticalGrid.getVerticalGridView().setSelectedPosition(finalPosSelect);
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }
                }, 100);

                mTitle.setVisibility(View.GONE);

            } else {
                mTitle.setText(R.string.empty_epg);
            }
            show_schedule_day = false;

        }
        @Override
        public void onError(int errno, Message mError) {
            // On error the title is hidden without a message and the error is passed to the global
            // handler.
            show_schedule_day = false;
            mTitle.setVisibility(View.GONE);
            GlobalVar.GlobalVars().error( mError, 2);
        }
    });
}
}
