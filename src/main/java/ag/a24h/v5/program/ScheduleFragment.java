package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.dialog.adapter.BigScheduleAdapter;
import ag.a24h.tools.DataMain;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The airings of a programme (its schedule) as big cards in time order. OK on a card sends
 * "more_schedule_play" with the airing (BigScheduleAdapter); the host plays it when the archive
 * holds it. The load ends with "loadData" 0, or "loadDataError" with the error code.
 */
public class ScheduleFragment extends Base24hFragment {
    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private RecyclerView mList;
    private TextView mEmpty;
    private final BigScheduleAdapter adapter = new BigScheduleAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v5_schedule, container, false);
        init();
        mList = mMainView.findViewById(R.id.scheduleList);
        mEmpty = mMainView.findViewById(R.id.scheduleEmpty);
        mList.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        mList.setAdapter(adapter);
        return mMainView;
    }

    /**
     * Loads and shows the airings of the programme; current (may be null) is the airing to focus,
     * otherwise the last one that has started.
     */
    public void select(Program program, Schedule current) {
        Log.i(TAG, "select program:" + program.getId());
        program.schedule(new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                if (getActivity() == null)
                    return;
                show(program, prepare(schedules), current);
                action("loadData", 0);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "schedule error:" + code);
                if (mEmpty != null && getActivity() != null) {
                    mEmpty.setText(getString(R.string.schedule_no_archive, program.name));
                    mEmpty.setVisibility(View.VISIBLE);
                }
                action("loadDataError", code);
            }
        });
    }

    /**
     * Sorted by start; airings whose channel is unknown are left out, and the first airing of
     * each day is marked to show its date.
     */
    private static Schedule[] prepare(Schedule[] schedules) {
        List<Schedule> list = new ArrayList<>();
        if (schedules != null)
            for (Schedule schedule : schedules) {
                if (schedule.channel == null)
                    schedule.channel = DataMain.instance().get(schedule.channel_id);
                if (schedule.channel != null)
                    list.add(schedule);
            }
        Schedule[] result = list.toArray(new Schedule[0]);
        Arrays.sort(result, Comparator.comparingLong(s -> s.timestamp));
        String day = null;
        for (Schedule schedule : result) {
            schedule.showDate = schedule.date != null && !schedule.date.equals(day);
            day = schedule.date;
        }
        return result;
    }

    private void show(Program program, Schedule[] schedules, Schedule current) {
        adapter.set(schedules);
        if (schedules.length == 0) {
            mEmpty.setText(getString(R.string.schedule_no_archive, program.name));
            mEmpty.setVisibility(View.VISIBLE);
            return;
        }
        mEmpty.setVisibility(View.GONE);

        int position = current == null ? -1 : adapter.getPosition(current.getScheduleId());
        if (position < 0) {
            long now = System.currentTimeMillis() / 1000;
            position = 0;
            for (int i = 0; i < schedules.length; i++)
                if (schedules[i].timestamp <= now)
                    position = i;
        }
        mList.scrollToPosition(position);
        focus(position, 0);
    }

    /**
     * Focuses the card once it is laid out; tries for about a second.
     */
    private void focus(int position, int attempt) {
        if (attempt > 10 || mList == null)
            return;
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(position);
        if (holder == null || !holder.itemView.requestFocus())
            new Handler().postDelayed(() -> focus(position, attempt + 1), 100);
    }

    @Override
    public boolean focus() {
        return mList != null && mList.requestFocus();
    }
}
