/*
 * Shows a full-screen dialog that describes a scheduled programme and lists its watch-history
 * entries for the user to choose from. The caller passes the schedule and history through
 * setSchedule, then calls show with a listener. onCreate fills in the poster, texts and ratings
 * from the schedule and hands the history array to a ContinueAdapter. A "play_history" event
 * carrying a History under "obj" is passed to the listener and closes the dialog.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class ScheduleContinueDialog extends EventDialog {
    private  Schedule schedule;
    private VerticalList listVertical;
    private OnSelectListener onSelectListener;
    private History[] historyList;

    public ScheduleContinueDialog(EventsActivity context) {
        super(context, R.style.full_screen_dialog);
    }

    /**
     * Copies the given array into one that is one slot longer and puts a default-constructed
     * History in the last slot, so three entries become four. A null array throws
     * NullPointerException at historyList.length. Call this before show, because onCreate reads
     * both fields when the dialog is first shown.
     */
    public void setSchedule(Schedule schedule, History[] historyList ) {
        this.schedule = schedule;
        this.historyList = new History[historyList.length+1 ];
        System.arraycopy(historyList, 0, this.historyList, 0, historyList.length );
        this.historyList[this.historyList.length -1 ] = new History();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this call must stay
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_continue_dialog);
        if( this.getWindow() != null ) {
            this.getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            this.getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        listVertical = findViewById(R.id.listView);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(llm);

        // Without a schedule the dialog stays empty: no metrics page is sent, no details are
        // filled in and no list adapter is set.
        if(schedule != null) {
            Metrics.page("continue_play", schedule.id);
            loadImage();
            list();
        }
    }

    private void loadImage(){
        String url = schedule.program.getImageAr("2:3");
        ImageView img = findViewById(R.id.preview);
        // Prefers the 2:3 image and falls back to the "poster" image when the first is null or
        // empty.
        if (url == null || url.isEmpty())
            url = schedule.program.getImage("poster");
        if (url != null && !url.isEmpty()) {
            // Requests a size scaled from 300x450 through query parameters appended to the URL.
            url += "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450);
            Picasso.get().load(url).into( img );
        } else {
            // With no image at all the preview is hidden and the button block loses its margins so
            // it takes the freed space.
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


        // set records whether any of age, IMDb or Kinopoisk is shown. If none of them is positive,
        // the whole prop row is hidden below.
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

        // Each piece is prefixed with ", " and the first two characters are cut off afterwards.
        // For example, year 2010 with countries A and B gives "2010 <year text>, A, B". The length
        // check keeps substring from failing when nothing was appended, which leaves str empty and
        // hides prodInfo.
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

    /**
     * Stores the listener before showing, so it is already in place when the first event arrives.
     * Calling the plain show() leaves the field unchanged.
     */
    public void show( OnSelectListener onSelectListener){
        this.onSelectListener = onSelectListener;
        super.show();
    }

    private void list() {
        ContinueAdapter mContinueAdapter = new ContinueAdapter(this.historyList);
        listVertical.setAdapter(mContinueAdapter);
    }

    public interface OnSelectListener {
        void onSelect(History history);
    }

    @Override
    protected void onEvent(String action, long code, Intent arguments) {
        super.onEvent(action, code, arguments);
        // super.onEvent runs first. The dialog is dismissed on this action even when no listener
        // was set.
        if ("play_history".equals(action)) {
            if (onSelectListener != null) {
                onSelectListener.onSelect((History) arguments.getSerializableExtra("obj"));
            }
            this.dismiss();
        }
    }

}
