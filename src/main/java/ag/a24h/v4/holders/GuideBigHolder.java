/*
 * Binds one schedule entry of a programme guide to a large tile showing the title, date and time,
 * an HD badge, a preview picture, two channel logos and a bar for how much has been watched.
 * draw() fills every view from a Schedule, then calls channelLogo() once per logo view and
 * updateView() for the bar. focus() only restyles views already bound. setCurrentProgress()
 * redraws the bar against a clock value and relies on obj having been set by an earlier draw().
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;

public class GuideBigHolder extends JViewHolder {

    public static final String TAG = GuideBigHolder.class.getSimpleName();
    public static int layoutId = R.layout.holder_v4_guide_big;

    protected Bitmap sourceBitmap;
    /**
     * Schedule most recently bound by draw(); setCurrentProgress() reads its timestamp and
     * duration, so it is null until the first draw().
     */
    public Schedule obj;

    public GuideBigHolder(View itemView) {
        super(itemView);
    }

    public GuideBigHolder(final ViewGroup parent, final ApiViewAdapter adapter) {
        // Inflates the guide tile into parent when one is given, otherwise hands null to the other
        // constructor; the adapter also becomes the tile's key listener, so key presses on the
        // tile reach it.
        this(parent == null ? null : LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_v4_guide_big, parent, false));
        this.adapter = adapter;
        this.itemView.setOnKeyListener( adapter );
    }

    @Override
    public void focus(boolean has) {
        ImageView channel = this.itemView.findViewById(R.id.channelView);
        ImageView channelSelect = this.itemView.findViewById(R.id.channelViewSelect);

        // A focused tile shows the selected logo view and switches the top bar, title and time to
        // the focused colours; the else branch restores the plain logo and the unfocused colours.
        // Both logo views were loaded in draw(), so only their visibility changes here.
        if ( has ) {
            channel.setVisibility(View.GONE);
            channelSelect.setVisibility(View.VISIBLE);

            this.itemView.findViewById(R.id.layTop).setBackgroundColor( Color.parseColor("#afafaf") );
            this.itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#eeeeee"));
            ( (TextView) this.itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#4a4a4a"));
            ( (TextView)this.itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#4a4a4a"));

            } else {
                channel.setVisibility(View.VISIBLE);
                channelSelect.setVisibility(View.GONE);
                ( (TextView) this.itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#eeeeee" ));
                this.itemView.findViewById(R.id.layTop).setBackgroundColor( Color.parseColor("#212121") );

                this.itemView.findViewById(R.id.guideName).setBackgroundColor( Color.parseColor("#4a4a4a") );
                ( (TextView) this.itemView.findViewById(R.id.guideName)).setTextColor( Color.parseColor("#eeeeee") );
            }
    }//focus

    @Override
    public void draw(JObject field) {
        super.draw( field );

        // Expects field to be a Schedule with program and channel set; program.name, channel.hd
        // and channel.getId() are read without null checks.
        this.obj = (Schedule) field;
        TextView name = this.itemView.findViewById(R.id.guideName);
        String nm = this.obj.program.name;
        // An episode title replaces the programme name, with a positive series value put in front,
        // e.g. series 3 and episode "Pilot" give "3. Pilot".
        if ( this.obj.episode != null) {
            nm = this.obj.episode.name;
            if (this.obj.episode.series > 0) {
                nm = this.obj.episode.series+". "+nm;
            }
        }
        name.setText( nm );


        // получение ссылки на картинку (ИД канала)
        ImageView img = this.itemView.findViewById(R.id.guideView);
        // Holds the programme image URL, but it reaches Picasso only through the branch below,
        // where it is replaced before use.
        String imgUrl = this.obj.program.getImage();

        Channel channel = this.obj.channel;
        this.itemView.findViewById(R.id.hd).setVisibility( channel.hd ? View.VISIBLE : View.GONE );

        // prefer the cached channel when one is known
        if ( DataMain.instanse().get( channel.getId()) != null )
            channel = DataMain.instanse().get( channel.getId());

        // A preview picture is loaded only when TimeFunc.checkNow returns false for the start
        // time; otherwise this method leaves guideView as it was. The frame is taken at the middle
        // of the broadcast: timestamp 1000 with duration 600 gives tst 1300, appended as
        // "1300.jpg" to the channel's screen URL, unless the schedule carries its own img, whose
        // src is used instead.
        if ( !TimeFunc.checkNow( this.obj.timestamp )){
            long tst = this.obj.timestamp + this.obj.duration/2;
            if ( channel != null ){
                // screenUrl is written onto the channel object in use, and the second assignment
                // is the one imgUrl is built from.
                channel.screenUrl = "http://media.tv-service.example/screen/"+ channel.id +"/";
                channel.screenUrl = "http://rec2.tv-service.example:1941/ch/"+ channel.id +"/1/";
                imgUrl = channel.screenUrl +tst+".jpg";
                if ( this.obj.img != null){
                    imgUrl = this.obj.img.src;
                    Log.i(TAG, "channel image img:"+ imgUrl);

                }
                Picasso.get()
                        .load( imgUrl )
                        .into( img );
            }
        }
        ImageView imgChName = itemView.findViewById(R.id.channelView);
        ImageView imgChNameSel = itemView.findViewById(R.id.channelViewSelect);

        // The date and the time are placed on two lines of the time view.
        String strNow = this.obj.date+"\n"+obj.time();
        TextView t = itemView.findViewById(R.id.guideTime);
        t.setText( strNow );

        // Both logo variants are loaded and made visible; focus() then hides one of them.
        if ( channel != null ){
            channelLogo(channel, imgChName, "blackback");
            channelLogo(channel, imgChNameSel, "whiteback");
            imgChNameSel.setVisibility(View.VISIBLE);
            imgChName.setVisibility(View.VISIBLE);
        }

        // индикация хронометража записи...
        updateView(this.obj);
    }


    protected void channelLogo(Channel channel, ImageView img, final String bg ){

        // Logo size is 75 by 57 passed through GlobalVar.scaleVal and sent to the image server as
        // w and h query parameters.
        final int width = GlobalVar.scaleVal(75);
        final int height = GlobalVar.scaleVal(57);

        // When the channel has a cover with color_bg, that image fills the view itself and the
        // cover's bg image is loaded separately and set as the view's background; bg is not used
        // on this path. Otherwise the logo comes from channel.getImage(bg) over a fixed grey
        // background.
        if ( channel.cover != null && channel.cover.color_bg != null ){
            String url = channel.cover.color_bg+"?w="+width+"&h="+height;
            Log.i(TAG, "cinema img:"+ url );
            Glide.with(img.getContext())
                    .asBitmap()
                    .load(url)
                    .into(img);

            url = channel.cover.bg+"?w="+width+"&h="+height;
            Log.i(TAG, "cinema img:"+ url );
            // Final alias of img so the anonymous Glide target can reach the view.
            final ImageView t = img;
            Glide.with(img.getContext())
                    .asBitmap()
                    .load(url)
                    .into( new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(t.getContext().getResources(), resource);
                            t.setBackground( bitmapDrawable );
                        }
                    });
        }
        else {
            String url = channel.getImage( bg )+"?w="+width+"&h="+height;
            Log.i(TAG, "cinema img:"+ url );
            Glide.with(img.getContext())
                    .asBitmap()
                    .load(url)
                    .into( img );
            img.setBackgroundColor(Color.parseColor("#cccccc"));
        }
    }


    // индикация хронометража записи...
    protected void updateView(Schedule t) {
        LinearLayout line = (LinearLayout) this.itemView.findViewById(R.id.lineSee);
        if ( t.history == null ) {
            this.itemView.findViewById (R.id.triangle).setVisibility( View.GONE );
            line.getLayoutParams().width = 0;
        }
        else {
            long timeDiv = Math.round( (float) this.itemView.getLayoutParams().width * t.history.seconds / t.duration );
            line.getLayoutParams().width = (int) timeDiv;
            Log.i(TAG, "nWidth:" + timeDiv+" seconds:"+ t.history.seconds);
            this.itemView.findViewById(R.id.triangle).setVisibility( ( t.history.seconds * 100.0f / t.duration ) < 80.0f ? View.GONE : View.VISIBLE );
        }
    }


    /**
     * now is in milliseconds and obj.timestamp in seconds, so now/1000 minus timestamp gives
     * elapsed seconds: timestamp 1000 and now 1900000 give 900, and with a 1000 second duration
     * the bar spans 90 percent of the tile and the triangle shows. The layout params are
     * reassigned so the bar is laid out again, and lineSee's parent must be a RelativeLayout or
     * the cast fails.
     */
    public void setCurrentProgress( long now){
        LinearLayout line = (LinearLayout) this.itemView.findViewById(R.id.lineSee);
        long timeDiv = now/1000 - this.obj.timestamp;
        long nWidth = Math.round( (float) this.itemView.getLayoutParams().width * timeDiv / this.obj.duration);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) line.getLayoutParams();
        p.width = (int) nWidth;
        line.setLayoutParams( p );
        this.itemView.findViewById(R.id.triangle).setVisibility( ( timeDiv * 100.0f / this.obj.duration ) < 80.0f ? View.GONE : View.VISIBLE );
    }
}
