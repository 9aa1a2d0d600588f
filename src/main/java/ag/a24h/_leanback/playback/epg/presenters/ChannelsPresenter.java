/*
 * Binds channel items into leanback rows as cards showing the logo, name, overlay icon and HD
 * badge. A card gets a highlighted background when its id matches ChannelList.getCurrent().
 * onBindViewHolder fills the card and then calls focus() once with no delay. It then registers a
 * focus listener that calls focus() again after 300 ms on every focus change. A long press reports
 * the channel id through GlobalVar as "channel_click_long", and unbinding hides the highlight.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class ChannelsPresenter extends Presenter {
    private static final String TAG = "ChannelsPresenter";

    protected static ChannelsPresenter current = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.presenter_epg_channel, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Recomputes the playing highlight, then, only when channel_color is false, swaps between the
     * normal and focused logo after delay ms, reading v.hasFocus() when the posted task runs
     * rather than when focus() was called.
     */
    private void focus(View v, ChannelList channel, int delay){
        ImageView image = v.findViewById(R.id.image);
        ImageView focused = v.findViewById(R.id.image_focus);
        View bg = v.findViewById(R.id.bg);

        ChannelList cur = ChannelList.getCurrent();
        boolean play = cur != null && channel.getId() == cur.getId();
        bg.setVisibility( play ? View.VISIBLE : View.GONE);

        // With channel_color true, bind loads one image through ch.image, so there is no focused
        // variant to swap.
        if( ! v.getContext().getResources().getBoolean(R.bool.channel_color) )
        new Handler().postDelayed(() -> {

            boolean hasFocus = v.hasFocus();
            image.setVisibility( ! hasFocus ? View.VISIBLE : View.GONE );
            focused.setVisibility( hasFocus ? View.VISIBLE : View.GONE );

        }, delay);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // An IllegalStateException from any step is only printed, so the card can stay partly
        // filled.
        try {
            ImageView image = viewHolder.view.findViewById(R.id.image);
            ImageView image_focus = viewHolder.view.findViewById(R.id.image_focus);
            TextView name = viewHolder.view.findViewById(R.id.title);

            ChannelList ch = ( ChannelList ) item;
            View view = viewHolder.view;

            // setClipToOutline exists only from API 21, so older devices leave the logo frame
            // unclipped.
            if (Build.VERSION.SDK_INT >= 21) {
                FrameLayout imageBg = view.findViewById(R.id.imageBg);
                imageBg.setClipToOutline(true);
            }

            view.setOnLongClickListener( v -> {
                GlobalVar.GlobalVars().action("channel_click_long", ch.getId() );
                return true;
            });


            ImageView state = view.findViewById(R.id.state);
            // A null overlay hides the state icon; otherwise the icon is loaded at a 50x50 size
            // without fade.
            ImageScale overlay = Resources.get( ch.overlay());
            if(overlay == null ) {
                state.setVisibility(View.GONE);
            } else {
                state.setVisibility(View.VISIBLE);
                ImageShow.load(overlay.getUrl(50,50)).noFade().into(state);
            }

            String name_str = ch.name;

            // Example: num 5 and name "News" give "5. News"; a num of 0 or less shows the bare
            // name even when the flag is on.
            if ( name.getResources().getBoolean(R.bool.show_channel_number ) && ch.num>0 ){
                name_str = ch.num + ". " + name_str;
            }
            name.setText( name_str );

            if( image.getContext().getResources().getBoolean(R.bool.channel_color) ){
                ch.image(image, 120, 68);
            }else {
                ch.imageFocus(image, image_focus, 120, 68);
            }
            View hd = view.findViewById(R.id.hd);
            hd.setVisibility( ch.isHd ? View.VISIBLE : View.GONE );

            focus(view, ch, 0);

            // The listener is replaced on every bind, so it always captures the channel currently
            // bound to this recycled view.
            view.setOnFocusChangeListener((v, b) -> focus(v, ch, 300));

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Clears the highlight so a recycled view does not show it before its next bind.
        viewHolder.view.findViewById(R.id.bg).setVisibility(View.GONE);
        if(current ==this)current=null;
    }
}
