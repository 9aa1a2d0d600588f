/*
 * Shows a full-screen dialog with a scheduled programme's details and a short action list for
 * play, favourite toggling and close. After setSchedule and show, onCreate fills in the texts and
 * ratings, builds the action list from the current favourite state, and then reloads the programme
 * so the list reflects the server's state. Toggling a favourite calls the add or delete API,
 * reloads the programme and swaps the list data in place. Playing posts a "schedule_play" action
 * with the schedule and closes the dialog. Every successful load replaces schedule.program, and
 * both list and the click handler read it from there.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class ScheduleStartDialog extends EventDialog {
    private  Schedule schedule;
    private ApiViewAdapter mApiViewAdapter;
    private ListVertical listVertical;

    public ScheduleStartDialog(EventsActivity context) {
        super(context, R.style.full_screen_dialog);
    }

    /**
     * Must be called before show, because onCreate only fills the dialog when schedule is
     * non-null.
     */
    public void setSchedule(Schedule schedule ) {
        this.schedule = schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_start);
        if( this.getWindow() != null ) {
            this.getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            this.getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        listVertical = findViewById(R.id.listView);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(llm);

        // list runs before loadFav so the actions appear at once from the passed-in program. The
        // reload then refreshes them once the server answers.
        if(schedule != null) {
            Metrics.page("schedule_start", schedule.id);
            loadImage();
            list(false);
            loadFav(false);
        }
    }

    /**
     * Replaces schedule.program with the freshly loaded one and rebuilds the actions from it.
     * Errors only go to the global error display and leave the current list as it is.
     */
    private void loadFav( boolean selectFav ){
        Program.one(schedule.program.id, new Program.LoaderOne() {
            @Override
            public void onLoad(Program program) {
                schedule.program = program;
                list(selectFav);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /**
     * Deletes by the favourite's own id when one exists and otherwise adds the programme. Either
     * success is followed by a full reload through loadFav(true), not just by use of the returned
     * program.
     */
    private void fav() {
        Metrics.event("toggle_favorite", schedule.id );
        if (schedule.program.favorite != null) {
            Users.favoritesDelete(schedule.program.favorite.id, new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                    schedule.program = program;
                    loadFav(true);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        } else {
            Users.favorites(schedule.program, new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                    schedule.program = program;
                    loadFav(true);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        }
    }

    private void list( boolean selectFav) {
        // A non-null favorite selects the schedule_action_fav array instead of schedule_action.
        String[] items = getContext().getResources().getStringArray(schedule.program.favorite == null ? R.array.schedule_action: R.array.schedule_action_fav);
        Name[] itemsName = Name.fromStrings(items);
        // After the first build only the data set is swapped. The initial focus index chosen
        // below, and therefore selectFav, matter on the first call only.
        if( mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(itemsName);
            return;
        }

        mApiViewAdapter = new ApiViewAdapter<>(itemsName,
                (v, obj, focus) -> {
                    // Only clicks act, and focus changes are ignored. The item id is compared with
                    // 0 for play, 1 for favourite and the last index of the first array for close.
                    // The play branch records a metric and posts the schedule before dismissing.
                    if (focus != FocusType.click) return;
                    if (obj.getId() ==  (itemsName.length - 1))
                        this.dismiss();
                    if (obj.getId() == 1 )
                        fav();
                    if (obj.getId() == 0 ) {
                        Metrics.event("play", schedule.id);
                        action("schedule_play", schedule.getId(), schedule);
                        this.dismiss();
                    }
                },
                SelectHolder.class,
                itemsName[selectFav ? 1 : 0].getId(), true);

        listVertical.setAdapter(mApiViewAdapter);
    }

    /**
     * Fills in the same details as ScheduleContinueDialog. It falls back from the 2:3 image to the
     * poster, requests a 300x450 scaled size, and hides the preview and zeroes the button margins
     * when no image exists.
     */
    private void loadImage(){
        String url = schedule.program.getImageAr("2:3");
        ImageView img = findViewById(R.id.preview);
        if (url == null || url.isEmpty())
            url = schedule.program.getImage("poster");
        if (url != null && !url.isEmpty()) {
            url += "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450);
            Picasso.get().load(url).into( img );
        } else {
            img.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams)findViewById(R.id.buttons).getLayoutParams()).setMargins(0, 0 ,0,0 );
        }

        String name = schedule.program.name;
        if (schedule.episode == null ) {
            findViewById(R.id.subName).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.subName)).setText( schedule.episode.name );
        }
        String description = schedule.program.description;
        if (schedule.episode != null && schedule.episode.description != null && !schedule.episode.description.isEmpty()) {
            description = schedule.episode.description;
        }

        ((TextView)findViewById(R.id.description)).setText(description);
        ((TextView)findViewById(R.id.name)).setText( name );


        // set tracks whether age, IMDb or Kinopoisk got a positive value. With none of them, the
        // prop row is hidden.
        boolean set = false;
        if( schedule.program.age > 0) {
            ((TextView)findViewById(R.id.prodAge) ).setText(schedule.program.age + "+");
            set = true;
        } else {
            findViewById(R.id.prodAge).setVisibility(View.GONE);
        }

        if( schedule.program.ratingIMDB > 0) {
            ((TextView)findViewById(R.id.imdbVal)).setText(String.valueOf(schedule.program.ratingIMDB ));
            set = true;
        } else {
            findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if( schedule.program.ratingKinopoisk > 0) {
            ((TextView)findViewById(R.id.kpVal)).setText(String.valueOf(schedule.program.ratingKinopoisk ));
            set = true;
        } else {
            findViewById(R.id.kpView).setVisibility(View.GONE);
        }


        ((TextView)findViewById(R.id.prodSize)).setText( DataMain.getMin((int) (schedule.getDuration() / 60) ));
        if (!set)
            findViewById(R.id.prop).setVisibility( View.GONE);

        // Pieces are joined with a leading ", " that substring(2) removes, so countries A and B
        // alone give "A, B". An empty info leaves str empty, and prodInfo is hidden.
        StringBuilder info = new StringBuilder();
        if( schedule.program.year != null) {
            info.append(", ").append(schedule.program.year).append(" ").append( getContext().getString( R.string.year ) );
        }

        if( schedule.program.countries != null) {
            for( Countrie country : schedule.program.countries )
                info.append(", ").append(country.name);
        }
        StringBuilder str = new StringBuilder(info.length() < 2 ? "" : info.substring(2));
        if( str.toString().isEmpty()) {
            findViewById(R.id.prodInfo).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.prodInfo)).setText(str.toString());
        }
    }
}
