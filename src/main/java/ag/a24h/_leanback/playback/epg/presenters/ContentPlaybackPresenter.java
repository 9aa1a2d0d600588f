/*
 * Binds a Content, wrapped in DataObjectAdapter.DataView, to a playback card showing a poster, the
 * subtitle and the name. The poster URL is requested at a scaled size with a resize query, the
 * image is cleared when there is no poster, and the border follows focus at bind time.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentPlaybackPresenter extends Presenter {
    private static final String TAG = ContentPlaybackPresenter.class.getName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_playback, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        Content data = (Content)  ((DataObjectAdapter.DataView) item).object;

        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView name = viewHolder.view.findViewById(R.id.name);
        TextView description = viewHolder.view.findViewById(R.id.description);

        // The "poster" image is used here, unlike the 16:9 cover of the episode cards.
        String imgUrl = data.getImage("poster");
        if (! imgUrl.isEmpty() ) {
            int width = GlobalVar.scaleVal(280 - 8);//horizontal
            int height = GlobalVar.scaleVal(168 - 14);

            // The unscaled size is 272x154, and scaleVal adjusts it before both values go into the
            // query.
            imgUrl += String.format("?w=%d&h=%d&resize=true", width, height);
            Log.i(TAG, "Show poster img: "+ imgUrl);
            ImageShow.load( imgUrl ).noFade().into(image);
        } else {
            // Clearing any pending load and the drawable stops a recycled card from keeping the
            // previous poster.
            Glide.with(image.getContext()).clear(image);
            image.setImageDrawable(null);
        }

        // The subtitle goes in the name view and the name in the description view.
        name.setText(data.subtitle);
        description.setText(data.name);

        // The border drawable depends on the image's focus state at bind time.
        image.setBackground(viewHolder.view.getContext().getResources().getDrawable( image.isFocused() ?
                R.drawable.home_border_focus : R.drawable.home_border_normal));

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
