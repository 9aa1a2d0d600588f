/*
 * Loads a Program by id and fills the card's views. It hands the program to ScheduleFragment,
 * which lists the airings and reports "loadData" or "loadDataError" to hide the progress bar. An
 * airing chosen in the schedule comes back through call and is played in PlayActivity. On return
 * from playback the schedule is given the program again, so it can show watched progress.
 */
package ag.a24h.v5.program;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The card of a programme ("program_id" extra, int): cover, name, genres, year, age, description,
 * and below it the programme's airings (ScheduleFragment). OK on an airing the archive holds
 * plays it in PlayActivity (PLAYBACK action with the "schedule" extra, as the SCHEDULE deep link
 * does); an airing not yet shown or out of the archive only tells so.
 */
public class ProgramActivity extends EventsActivity {
    private static final String TAG = ProgramActivity.class.getSimpleName();

    private Program program;
    private ProgressBar pbLoading;
    private ScheduleFragment scheduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_program);
        pbLoading = findViewById(R.id.pbLoading);
        scheduleFragment = (ScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.schedule_fragment);

        // A missing extra gives 0, which is still logged and loaded.
        int id = getIntent().getIntExtra("program_id", 0);
        Metrics.page("program", id);
        load(id);
    }

    private void load(long id) {
        pbLoading.setVisibility(View.VISIBLE);
        // The progress bar stays up until the schedule reports its data or the load fails.
        Program.one(id, new Program.LoaderOne() {
            @Override
            public void onLoad(Program loaded) {
                // Kept for the no-archive message and for refreshing the schedule after playback.
                program = loaded;
                show(loaded);
                // The fragment is null when the layout has none with this id.
                if (scheduleFragment != null)
                    scheduleFragment.select(loaded, null);
            }

            @Override
            public void onError(int code, Message message) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(message, Message.errorAPIConnect);
                // Without a program the card cannot be shown, so it closes after the error.
                finish();
            }
        });
    }

    private void show(Program item) {
        ((TextView) findViewById(R.id.programName)).setText(item.name);

        // Example: genres Drama and Comedy with year 2010 give "Drama, Comedy, 2010". A comma is
        // added only between parts.
        StringBuilder info = new StringBuilder();
        if (item.genres != null)
            for (Genre genre : item.genres) {
                if (info.length() > 0) info.append(", ");
                info.append(genre.name);
            }
        // year is a boxed value; null or non-positive years are left out.
        if (item.year != null && item.year > 0) {
            if (info.length() > 0) info.append(", ");
            info.append(item.year);
        }
        ((TextView) findViewById(R.id.programInfo)).setText(info.toString());

        TextView age = findViewById(R.id.programAge);
        if (item.age > 0) {
            age.setText(String.format("%d+", item.age));
            age.setVisibility(View.VISIBLE);
        } else
            age.setVisibility(View.GONE);

        // The short description is used when the full one is missing or empty, and "" when both
        // are missing.
        String description = item.description == null || item.description.isEmpty() ? item.shortDescription : item.description;
        ((TextView) findViewById(R.id.programDescription)).setText(description == null ? "" : description);

        // The cover field wins; otherwise the "cover" image from the program's image set is used.
        // Nothing is loaded when both are empty.
        String img = item.cover != null && !item.cover.isEmpty() ? item.cover : item.getImage("cover");
        if (img != null && !img.isEmpty())
            ImageShow.load(img + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720))
                    .into((ImageView) findViewById(R.id.programCover));
    }

    private void play(Schedule schedule) {
        if (schedule == null)
            return;
        // An airing that is not available only shows a message naming the programme; nothing is
        // played.
        if (!schedule.isAvailable()) {
            GlobalVar.GlobalVars().error(new Message(getString(R.string.schedule_no_archive,
                    program == null ? "" : program.name)), Message.errorInfo);
            return;
        }
        Log.i(TAG, "play schedule:" + schedule.getStrId());
        Metrics.event("program_schedule_play", schedule.getScheduleId());
        Intent intent = new Intent(this, PlayActivity.class);
        // The same PLAYBACK action with the airing's string id in "schedule" opens archive
        // playback.
        intent.setAction("PLAYBACK");
        intent.putExtra("schedule", schedule.getStrId());
        startActivityForResult(intent, 100);
    }

    @Override
    public void call(String event, long code, JObject obj) {
        super.call(event, code, obj);
        switch (event) {
            case "play_schedule":
            case "more_schedule_play":
                play((Schedule) obj);
                break;
            case "loadData":
            case "loadDataError":
                pbLoading.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logged on each return from a started activity, with "0" when the program never loaded.
        Metrics.back("program", program == null ? "0" : String.valueOf(program.getId()));
        super.onActivityResult(requestCode, resultCode, data);
        // The watched part of the airings may have changed.
        if (program != null && scheduleFragment != null && !isFinishing())
            scheduleFragment.select(program, null);
    }
}
