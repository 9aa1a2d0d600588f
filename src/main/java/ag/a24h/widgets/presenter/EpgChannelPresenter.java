/*
 * Draws one channel row for CommonPresenter: bind() fills the number, name and both logo images
 * once per item, and update(), run on bind and on every focus change, picks the colours and which
 * logo, lock and favourite mark are visible. The row holds two logos, one for each focus state,
 * and update() shows just one of them. The playing channel is the one whose id equals the
 * "channel" preference, read as 1 when unset.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Channel row of the EPG: number, name and logo (dark, or light when focused), with the lock of a
 * channel without access and the favourite mark. The playing channel is yellow. A long press sends
 * "channel_click_long" with the channel.
 */
public class EpgChannelPresenter extends CommonPresenter {
    private static final String TAG = EpgChannelPresenter.class.getSimpleName();

    @Override
    protected int layout() {
        return R.layout.holder_epg_channel;
    }

    @Override
    protected CommonViewHolder createViewHolder(View view) {
        return new ChannelViewHolder(view);
    }

    static class ChannelViewHolder extends CommonViewHolder {

        ChannelViewHolder(View view) {
            super(view);
            // Set once per holder; it reads item at press time, so it serves whatever channel is
            // bound, and it returns false for an unbound row so the press is not used up.
            view.setOnLongClickListener(v -> {
                if (item == null) return false;
                Channel channel = (Channel) item;
                GlobalVar.GlobalVars().action("channel_click_long", channel.getId(), channel);
                return true;
            });
        }

        @Override
        protected void bind() {
            Channel data = (Channel) item;
            ((TextView) view.findViewById(R.id.cnlName)).setText(data.name);
            TextView number = view.findViewById(R.id.cnlNumberView);
            number.setText(String.valueOf(data.num));
            // A channel numbered 0 shows no number at all.
            number.setVisibility(data.num == 0 ? View.GONE : View.VISIBLE);
            ImageView image = view.findViewById(R.id.vImage);
            ImageView imageWhite = view.findViewById(R.id.vImageWhite);
            if (data.icon != null) {
                String size = "?w=" + GlobalVar.scaleVal(147) + "&h=" + GlobalVar.scaleVal(95);
                Picasso.get().load(data.getDark() + size).into(image);
                Picasso.get().load(data.getLight() + size).into(imageWhite);
            } else {
                // Without an icon, pending loads are cancelled and both images cleared, so a
                // recycled row neither keeps nor later receives the previous channel's logo.
                Picasso.get().cancelRequest(image);
                Picasso.get().cancelRequest(imageWhite);
                image.setImageDrawable(null);
                imageWhite.setImageDrawable(null);
            }
        }

        @Override
        public void update() {
            if (item == null) return;
            Channel data = (Channel) item;
            boolean focus = view.isFocused();
            boolean playing = GlobalVar.GlobalVars().getPrefInt("channel", 1) == data.id;
            boolean access = data.access();

            TextView name = view.findViewById(R.id.cnlName);
            TextView number = view.findViewById(R.id.cnlNumberView);
            int text;
            if (focus) {
                view.setBackgroundColor(Color.parseColor(playing ? "#f8e71c" : "#eeeeee"));
                text = Color.parseColor(playing ? "#000000" : "#141414");
            } else {
                view.setBackgroundColor(Color.alpha(0));
                // Lack of access is tested first, so an unfocused playing channel without access
                // is grey, not yellow; when focused, only playing changes the colours.
                text = Color.parseColor(!access ? "#606060" : playing ? "#f8e71c" : "#ffffff");
            }
            name.setTextColor(text);
            number.setTextColor(text);

            view.findViewById(R.id.vImage).setVisibility(focus ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.vImageWhite).setVisibility(focus ? View.VISIBLE : View.GONE);
            // Without access: the dark lock on the focused row, the light one otherwise.
            view.findViewById(R.id.lock).setVisibility(!access && focus ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.lock2).setVisibility(!access && !focus ? View.VISIBLE : View.GONE);
            boolean fav = Channel.isFav(data);
            // A favourite shows fav_on while unfocused and fav_off while focused; other channels
            // show neither.
            view.findViewById(R.id.fav_on).setVisibility(fav && !focus ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.fav_off).setVisibility(fav && focus ? View.VISIBLE : View.GONE);
        }
    }
}
