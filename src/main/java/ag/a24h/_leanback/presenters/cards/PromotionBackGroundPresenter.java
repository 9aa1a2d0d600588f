/*
 * Binds a RowSetsDetail.Row.PromotionBackground item, wrapped in a DataView, to a hero card made
 * of a background image, a title graphic, a description and two buttons, btnPlay and btnMore. The
 * background is loaded through ImageShow at 1280x720 into image1. The title graphic is loaded with
 * Glide into image, after that view is resized to the graphic's point size. The buttons' click,
 * key and focus listeners raise GlobalVar actions ("play", "open", "select_left", "brand_back")
 * and Metrics events. They also flip a boolean tag under R.id.hiriimage on both buttons to mark
 * the one last chosen. A negative id hides the card, and onUnbindViewHolder clears the title image
 * and hides the view.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

public class PromotionBackGroundPresenter extends Presenter {
    private static final String TAG = PromotionBackGroundPresenter.class.getCanonicalName();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_background, parent, false);
        return new ViewHolder(view2);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if(item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dView = (DataObjectAdapter.DataView) item;
            if(Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", dView.getId(), dView);

            // The cast is unchecked, so this presenter must only receive DataViews whose object is
            // a PromotionBackground.
            RowSetsDetail.Row.PromotionBackground backgroud = (RowSetsDetail.Row.PromotionBackground) dView.object;
            ImageView icon = viewHolder.view.findViewById(R.id.image);
            TextView description = viewHolder.view.findViewById(R.id.description);

            // The background load runs before the negative-id check, so hidden items also start
            // loading their background image.
            if(backgroud.background != null && backgroud.background.src != null) {

                ImageView icon1 = viewHolder.view.findViewById(R.id.image1);
                // noFade shows the bitmap without a fade-in, and HIGH priority puts this request
                // ahead of normal-priority loads.
                ImageShow.load( backgroud.background.getUrl(1280, 720))
                        .noFade()
                        .priority(Picasso.Priority.HIGH)
                        .into(icon1);
            }

            Log.i(TAG, "promoStandart:" + backgroud.name);

            // Items with a negative id are kept hidden and unfocusable
            if (backgroud.getId() < 0) {
                Log.i(TAG, "Hide:" + backgroud.getId());
                icon.setBackground(null);
                icon.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                icon.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                return;
            }
            Log.i(TAG, "Show:" + backgroud.getId());
            // Restores the visibility cleared by the hidden branch or by onUnbindViewHolder.
            viewHolder.view.setVisibility(View.VISIBLE);

            // url starts empty so the log and the emptiness check work when there is no
            // graphicTitle. getValue may still return null, which the check below covers.
            String url= "";
            if(backgroud.graphicTitle != null)
                url = backgroud.graphicTitle.getValue();
            description.setText(backgroud.description);
            Log.i(TAG, "Show poster img: collection " + url);

            if(backgroud.graphicTitle != null) {
                // The image view's box is set from the graphic's declared width and height in
                // points, passed through scaleVal, before the bitmap is loaded into it.
                icon.getLayoutParams().width= GlobalVar.scaleVal(backgroud.graphicTitle.tvWidthPT);
                icon.getLayoutParams().height= GlobalVar.scaleVal(backgroud.graphicTitle.tvHeightPT);

                if (url != null && !url.isEmpty()) {
                    Glide.with(icon.getContext()).asBitmap().load(url).into(icon);
                }
            }

            // DPAD_LEFT on btnPlay is consumed and raised as a "brand_back" action with 0. Only
            // the down event triggers it; the up event is consumed without an action.
            viewHolder.view.findViewById(R.id.btnPlay).setOnKeyListener((v, k, e) -> {
                if(e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if(e.getAction() == KeyEvent.ACTION_DOWN)
                        GlobalVar.GlobalVars().action("brand_back", 0L);
                    return true;
                }
                // Keys other than DPAD_LEFT return false, so normal navigation and click handling
                // continue.
                return false;
            });
            Button btnPlay = viewHolder.view.findViewById(R.id.btnPlay);
            Button btnMore = viewHolder.view.findViewById(R.id.btnMore);

            // Play sends a hero_play metric with the fixed arguments "0x0_0" and "offer" and
            // raises "play" with the item. It then marks btnPlay true and btnMore false under the
            // hiriimage tag.
            btnPlay.setOnClickListener(v -> {
                Metrics.event("hero_play", backgroud.getId(), "0x0_0", "offer");
                GlobalVar.GlobalVars().action( "play", backgroud.getId(), backgroud);
                viewHolder.view.findViewById(R.id.btnPlay).setTag( R.id.hiriimage, true);
                viewHolder.view.findViewById(R.id.btnMore).setTag(R.id.hiriimage, false);
                Log.i(TAG,"More: " + viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
            });
            // Mirrors the play handler. It sends hero_open, raises "open" with the item and marks
            // btnMore as the chosen button.
            btnMore.setOnClickListener(v -> {
                Metrics.event("hero_open", backgroud.getId(), "0x0_0", "offer");
                GlobalVar.GlobalVars().action("open", backgroud.getId(), backgroud);
                viewHolder.view.findViewById(R.id.btnPlay).setTag(R.id.hiriimage,false);
                viewHolder.view.findViewById(R.id.btnMore).setTag(R.id.hiriimage,true);
                Log.i(TAG,"More: " + viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
            });
            // DPAD_LEFT on btnMore moves focus to btnPlay. The key is consumed for both down and
            // up events, so the default focus search never runs for it.
            btnMore.setOnKeyListener( (v, keyCode, event) -> {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        viewHolder.view.findViewById(R.id.btnPlay).requestFocus();
                        return true;
                    }
                    return false;
            });
            // Switches btnPlay's left compound drawable between play_button when focused and
            // play_button_off when not.
            btnPlay.setOnFocusChangeListener((v, hasFocus) -> {
                Log.i(TAG,
                        "btnPlay: " +
                                (hasFocus ? true : false));
                Drawable drawable = btnPlay.getResources().getDrawable(hasFocus ? R.drawable.play_button : R.drawable.play_button_off);
                drawable.setBounds(0, 0, GlobalVar.scaleVal(24), GlobalVar.scaleVal(24));
                btnPlay.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
                // Focus on btnPlay raises "select_left" with 1 and clears btnMore's tag, while
                // focus on btnMore raises it with 0 and sets the tag. The tag and the value
                // therefore follow whichever button holds focus.
                if(hasFocus) {
                    GlobalVar.GlobalVars().action("select_left", 1L);
                    viewHolder.view.findViewById(R.id.btnMore).setTag(R.id.hiriimage,false);
                    Log.i(TAG, "More: tag: " + viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
                }
            });
            btnMore.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    btnMore.setTag(R.id.hiriimage,true);
                    Log.i(TAG,"More: tag: " + viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
                    GlobalVar.GlobalVars().action("select_left", 0L);
                }
            });
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder baseViewHolder) {
        // Only the title image is cleared. image1 and the description keep their content until the
        // next bind overwrites them.
        ImageView icon = baseViewHolder.view.findViewById(R.id.image);
        icon.setImageDrawable(null);

        baseViewHolder.view.setVisibility(View.INVISIBLE);
        baseViewHolder.view.setFocusable(false);

    }
}
