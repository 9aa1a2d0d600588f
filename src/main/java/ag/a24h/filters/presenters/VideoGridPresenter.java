/*
 * A Leanback presenter builds each card from a layout. On every bind it sets the name, loads the
 * poster through Glide into a scaled 200x300 box and keeps the focus border in step with the
 * view's focus. Holders are recycled, so a bind with no poster clears the old picture, and the
 * border is set from the view's focus at bind time.
 */
package ag.a24h.filters.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Card of a video in the filter browser grid (five columns): its 2:3 poster with the name under
 * it. The focused card shows a border.
 */
public class VideoGridPresenter extends Presenter {
    private static final String TAG = "VideoGridPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_video_grid, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Video video = (Video) item;
        View view = viewHolder.view;
        ImageView image = view.findViewById(R.id.image);
        ((TextView) view.findViewById(R.id.name)).setText(video.name);

        // Only the image of type "cover" is used. A null or empty result leaves the card without a
        // picture.
        String url = video.getImage("cover");
        if (url != null && !url.isEmpty()) {
            // 200x300 is the 2:3 base size. Each side is passed through GlobalVar.scaleVal, and
            // the picture is cropped to that box.
            url += "?w=" + GlobalVar.scaleVal(200) + "&h=" + GlobalVar.scaleVal(300) + "&crop=true";
            Log.i(TAG, "img:" + url);
            Glide.with(image.getContext()).load(url).into(image);
        } else {
            // This cancels any load still pending for the previous item on this recycled view
            // before the drawable is emptied.
            Glide.with(image.getContext()).clear(image);
            image.setImageDrawable(null);
        }
        view.setOnFocusChangeListener((v, hasFocus) ->
                v.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE));
        view.findViewById(R.id.border).setVisibility(view.isFocused() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        image.setImageDrawable(null);
    }
}
