/*
 * Binds a DataObjectAdapter.DataView that wraps a Video to a poster card on the home screen. The
 * cover image loads through Glide at 300×450 with cropping. Clicks and focus gains are reported to
 * Metrics under an event name built from the video's history flag and its place in the grid. A
 * click then opens the video through HomeAtvFragment.self.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Video;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class VideoPresenter extends Presenter {
    private static final String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.home_promo_video_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
        Video object = (Video) dataView.object;

        // Position is shifted to one-based. For example, position 0 in row 2 gives "_1_2_", so a
        // click on a non-history video logs "promo_video_1_2_click".
        final String suffix = "_" + (dataView.position + 1) + "_" + dataView.row + "_";
        ImageView mImageView = viewHolder.view.findViewById(R.id.image);

        String url = object.getImage("cover") + String.format("?w=%d&h=%d&crop=true", 300, 450);
        Log.i(TAG, "Show poster img: " + url);
        Glide.with(mImageView.getContext()).asBitmap().load(url).into(mImageView);


        viewHolder.view.setOnClickListener(v -> {
            Metrics.event((object.isHistory ? "history_video" : "promo_video") + suffix + "click", object.getId());
            HomeAtvFragment.self.showVideo(object.getId());
        });

        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Metrics.event((object.isHistory ? "history_video" : "promo_video") + suffix + "focus", object.getId());
            }
            // The border view is visible only while the card holds focus.
            viewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });

        // The background is chosen from the image view's focus state at bind time and is not
        // changed by the focus listener.
        mImageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(mImageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
