/*
 * Shows episode entries, each a Content wrapped in DataObjectAdapter.DataView, as cards with a
 * season/series label, a 16:9 cover and a watch-progress bar. Bind takes the last entry of
 * data.histories and prefers ContentManger's history for the same id when one exists. It stores
 * that history, with the content, on a ContentEpisodeViewHolder. Later,
 * ContentEpisodeViewHolder.update() re-reads ContentManger and resizes the bar only when the
 * percentage differs from the last value it applied. Because update() reads the stored data, it
 * does nothing until a bind has run.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.tools.ContentManger;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentEpisodeSourcePresenter extends Presenter {
    private static final String TAG = ContentEpisodeSourcePresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_episode_source, parent, false);
        return new ContentEpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        ContentEpisodeViewHolder holder = (ContentEpisodeViewHolder) viewHolder;
        Content data = (Content)  ((DataObjectAdapter.DataView) item).object;
        History history = ContentManger.getHistory(data.getId());

        holder.data = data;


        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView name = viewHolder.view.findViewById(R.id.name);

        // When both numbers are positive, the label is the season_n text, " • ", then the series_n
        // text; a value of 0 or less drops its part, and dropping both leaves an empty label.
        String title = "";
        if(data.season > 0) {
            title = image.getContext().getString(R.string.season_n, data.season);
        }

        if(data.series > 0 ){
            if(!title.isEmpty()) title += " • ";
            title += image.getContext().getString(R.string.series_n, data.series );
         }

        name.setText(title);


        String imgUrl = data.getCover16x9();

        // An empty own cover falls back to the parent's cover; the scaled target size is then
        // appended as w/h query parameters.
        if (imgUrl.isEmpty() && data.getParent() != null) imgUrl = data.getParent().getCover16x9();
        if (! imgUrl.isEmpty() ) {
            int width = GlobalVar.scaleVal(136 - 2);//horizontal
            int height = GlobalVar.scaleVal(90 - 11);
            imgUrl += String.format("?w=%d&h=%d&resize=true", width, height);

            if (WinTools.getContext().getResources().getBoolean(R.bool.use_webp)) {
                imgUrl += "&format=webp";
            }
            Log.i(TAG, "Show poster img: "+ imgUrl);

            Glide.with(image.getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(image);
        } else {
            // Clearing the Glide request and the drawable keeps a recycled card from showing the
            // previous episode's cover.
            Glide.with(image.getContext()).clear(image);
            image.setImageDrawable(null);
        }

        final int fullWidth = 255 - 3;//horizontal

        FrameLayout layout = viewHolder.view.findViewById(R.id.progress);
        final FrameLayout progress = viewHolder.view.findViewById(R.id.progress_value);

        // The last history in the array is the default; the manager's history below overrides it.
        if(data.histories!= null && data.histories.length>0)
            data.history = data.histories[ data.histories.length - 1];

        if(history != null) {
            data.history = history;
            Log.i(TAG, "history: " +data.getId() );
        }
        holder.history = data.history;
        if(data.history != null ) {
            Log.i(TAG, "watchPercentage: "+ data.history.watchPercentage + " width: " + layout.getWidth() );
            // Example: watchPercentage 40 gives 252*40/100f = 100.8, which is passed through
            // scaleVal and rounded; 252 is the unscaled full bar width.
            int val = Math.round(GlobalVar.scaleVal(fullWidth * data.history.watchPercentage / 100f));
            layout.setVisibility(View.VISIBLE);
            Log.i(TAG, "width: "+ val );
            progress.getLayoutParams().width = val;
        }else {
            layout.setVisibility( View.GONE );
        }


        // The border follows the image's focus state at bind time only.
        image.setBackground(viewHolder.view.getContext().getResources().getDrawable( image.isFocused() ?
                R.drawable.home_border_focus : R.drawable.home_border_normal));



    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    public static class ContentEpisodeViewHolder extends ViewHolder {

        /**
         * data and history are written by onBindViewHolder and read by update().
         */
        protected Content data;
        protected History history;
        /**
         * Holds the last percentage update() applied; it starts at 0 and is not set by bind.
         */
        protected int persent=0;

        public ContentEpisodeViewHolder(View view) {
            super(view);
        }

        public void update() {
            History _history = this.data != null ? ContentManger.getHistory(this.data.getId()) : null;


            if (this.data != null && _history!=null) {

                // Example: with history already set and persent 40, a fresh value of 40 returns
                // without touching any view, while 55 updates persent and the stored history.
                if(this.history == null || _history.watchPercentage != persent ) {
                    Log.i(TAG, "watchPercentage: > new: " + _history.watchPercentage);
                    persent = _history.watchPercentage;
                    this.history = _history;
                }else{
                    Log.i(TAG, "watchPercentage: skip!: " + _history.watchPercentage);
                    return;
                }

                data.history = this.history;

                final int fullWidth = 255 - 3;//horizontal

                FrameLayout layout = view.findViewById(R.id.progress);
                Log.i(TAG, "watchPercentage: "+ data.history.watchPercentage + " width: " + layout.getWidth() );
                int val = Math.round(GlobalVar.scaleVal(fullWidth * data.history.watchPercentage / 100f));
                layout.setVisibility(View.VISIBLE);
                Log.i(TAG, "width: "+ val );

                FrameLayout progress = view.findViewById(R.id.progress_value);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progress.getLayoutParams();
                params.width = val;
                // Unlike bind, this reassigns the params through setLayoutParams, which requests a
                // new layout so the changed width takes effect on a card already on screen.
                progress.setLayoutParams(params);
            }
        }
    }
}
