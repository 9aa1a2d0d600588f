/*
 * Binds a Channel to a row of the guide's channel list and styles it from three inputs: focus,
 * whether its id equals the "channel" preference (default 1), and obj.access(). draw sets the
 * number and the name and loads two logo variants, one for a dark background and one for a light
 * background. It then calls updateState, which styles the unfocused row and picks the logo by
 * itemView's selected state. focus(boolean) restyles the row whenever focus changes. Focused rows
 * get a light background, the current channel is yellow, and channels without access are grey with
 * a lock.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgChannelHolder extends JViewHolder {
    public static final String TAG = EpgChannelHolder.class.getSimpleName();

    protected static int layoutId = R.layout.holder_v4_epg_channel;
    protected Channel obj;
    static float colorMatrix[] = {
            0.3F, 0, 0, 0, 60,
            0, 0.3f, 0, 0, 60,
            0, 0, 0.3f, 0, 60,
            0, 0, 0, 1.0F, 0.3F
    };

    static float colorMatrix2[] = {
            1.3F, 0, 0, 0, 255,
            0, 1.3F, 0, 0, 255,
            0, 0, 1.3F, 0, 255,
            0, 0, 0, 1.0F, 1.0F
    };
    static float colorMatrixFocus2[] = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1.0F, 0
    };
    int height;

    public EpgChannelHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_epg_channel, parent, false));
        this.adapter = adapter;
        // Key events on the row go to the adapter.
        itemView.setOnKeyListener( adapter );
    }

    public EpgChannelHolder(View v) {
        super(v);
    }

    @Override
    public void focus(boolean focused ) {
        TextView number = (TextView)itemView.findViewById( R.id.cnlNumber );
        TextView text = (TextView)itemView.findViewById( R.id.cnlName );
        ImageView lock = (ImageView)itemView.findViewById( R.id.lock );
        ImageView lock2 = (ImageView)itemView.findViewById( R.id.lock2 );
        ImageView fav = (ImageView)itemView.findViewById( R.id.fav );
        ImageView fav_off = (ImageView)itemView.findViewById( R.id.fav_off );

        // The current channel is read from the "channel" preference on every call, with 1 as the
        // default.
        int selectedChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1 );

        // Both favorite icons are hidden first; only the branches below show one of them.
        fav.setVisibility( View.GONE );
        fav_off.setVisibility( View.GONE );
        ImageView image = (ImageView)itemView.findViewById( R.id.vImage );
        ImageView imageWhite = (ImageView)itemView.findViewById( R.id.vImageWhite );

        // Focused look: the light-background logo, a light background and dark text.
        if( focused ) {
            image.setVisibility( View.GONE );
            imageWhite.setVisibility( View.VISIBLE );

            itemView.setBackgroundColor( Color.parseColor( "#eeeeee" ) );
            text.setTextColor( Color.parseColor( "#141414" ) );
            if( number != null)
                number.setTextColor( Color.parseColor( "#141414" ) );

            // On the current channel, the yellow background and black text replace the focused
            // colors set just above.
            if (selectedChannel == obj.id) {
                text.setTextColor( Color.parseColor( "#000000" ) );
                if( number != null )
                    number.setTextColor( Color.parseColor("#000000") );

                itemView.setBackgroundColor( Color.parseColor( "#f8e71c" ) );
            }

            // Accessible channels hide both locks, and favorites show fav_off while focused;
            // channels without access show lock.
            if( obj.access() ) {
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.GONE );

                if( Channel.isFav( obj ) ) {
                    fav.setVisibility( View.GONE );
                    fav_off.setVisibility( View.VISIBLE );
                }

            } else {
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.VISIBLE );
            }
            Log.i( TAG, "set color filter:" + obj.getId( ) );

        } else {
            // Unfocused look: the dark-background logo, a transparent background and white text,
            // with yellow for the current channel.
            image.setVisibility( View.VISIBLE );
            imageWhite.setVisibility( View.GONE );

            text.setTextColor( Color.parseColor( "#ffffff" ) );
            if( number != null )
                number.setTextColor( Color.parseColor("#ffffff") );

            itemView.setBackgroundColor( Color.alpha( 0 ) );

            if (selectedChannel == obj.id ) {
                text.setTextColor( Color.parseColor( "#f8e71c" ) );
                if( number != null )
                    number.setTextColor( Color.parseColor("#f8e71c") );
            }

            // Favorites show fav here; the number's visibility is otherwise left as updateState
            // set it.
            if( obj.access() ) {
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.GONE );

                if( Channel.isFav( obj ) ) {
                    fav.setVisibility( View.VISIBLE );
                    fav_off.setVisibility( View.GONE );
                }
                // Номер канала показываем, только если он не 0
                if( obj.num != 0 && number != null )
                    number.setVisibility( View.VISIBLE );

            } else {
                // Grey replaces any yellow set above, so a current channel without access still
                // shows grey.
                text.setTextColor( Color.parseColor( "#606060" ) );
                if( number != null )
                    number.setTextColor( Color.parseColor( "#606060" ) );

                lock2.setVisibility( View.VISIBLE );
                lock.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public void draw( JObject json ) {
        super.draw( json );
        obj = (Channel) json;

        TextView tvNumber = (TextView)itemView.findViewById( R.id.cnlNumber );
        // cnlNumber may be absent from the layout, so every use of it checks for null.
        if( tvNumber != null )
            tvNumber.setText( String.valueOf( obj.num ) );

        TextView tvName = (TextView)itemView.findViewById( R.id.cnlName );
        tvName.setText( obj.name );

        ImageView image = (ImageView)itemView.findViewById( R.id.vImage );
        ImageView imageWhite = (ImageView)itemView.findViewById( R.id.vImageWhite );
        String tag = (String) image.getTag( );
        final String back = obj.icon;
        // Logos load only when the channel has an icon. Both URLs come from getImage and carry the
        // scaled size; for example, if scaleVal gives 294 and 190, each gets "?w=294&h=190".
        if( back != null ) {
            String img = obj.getImage( "blackback" );
            int w = GlobalVar.scaleVal( 147 );
            int h = GlobalVar.scaleVal( 95 );

            img = img + "?w=" + w + "&h=" + h;
            // Any exception from starting a load is swallowed, so the rest of the row still binds.
            try {
                Picasso.get( ).load( img ).into( image );
            } catch( Exception e ) {      }
            img = obj.getImage( "whiteback" ) + "?w=" + w + "&h=" + h;
            try {
                Picasso.get( ).load( img ).into( imageWhite );
            } catch( Exception e ) {      }
        } else {
            // Without an icon, both logo views are cleared so a reused row does not show another
            // channel's logo.
            image.setImageDrawable( null );
            imageWhite.setImageDrawable( null );
        }

        updateState();
    }

    /**
     * Applies the unfocused look. The order matters: yellow or white first, then grey for channels
     * without access (which also hides the number), and last the num 0 check, which hides the
     * number in every case.
     */
    public void updateState( ) {
        TextView number = (TextView)itemView.findViewById( R.id.cnlNumber );
        TextView text = (TextView)itemView.findViewById( R.id.cnlName );

        int selectedChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1 );
        if (selectedChannel == obj.id ) {
            text.setTextColor( Color.parseColor( "#f8e71c" ) );
            if( number != null ) {
                number.setTextColor( Color.parseColor( "#f8e71c" ) );
                number.setVisibility( View.VISIBLE );
            }
        } else {
            text.setTextColor( Color.parseColor("#ffffff") );
            if( number != null ) {
                number.setTextColor(Color.parseColor("#ffffff"));
                number.setVisibility( View.VISIBLE );
            }
        }

        // The empty branch means only channels without access are changed here.
        if( obj.access() ) {
        } else {
            text.setTextColor( Color.parseColor( "#606060" ) );
            if( number != null ) {
                number.setTextColor(Color.parseColor("#606060"));
                number.setVisibility( View.GONE );
            }
        }

        ImageView lock = (ImageView)itemView.findViewById( R.id.lock );
        ImageView lock2 = (ImageView)itemView.findViewById( R.id.lock2 );

        ImageView fav = (ImageView)itemView.findViewById( R.id.fav );
        ImageView fav_off = (ImageView)itemView.findViewById( R.id.fav_off );

        // Only fav is reset here; fav_off keeps whatever visibility it had before.
        fav.setVisibility( View.GONE );

        if( obj.access() ) {
            lock2.setVisibility( View.GONE );
            lock.setVisibility( View.GONE );
            if (Channel.isFav(obj)) {
                fav.setVisibility( View.VISIBLE );
            }
        } else {
            lock2.setVisibility( View.VISIBLE );
            lock.setVisibility( View.GONE );
        }

        // A channel number of 0 is always hidden, whatever the lines above set.
        if( number != null && obj.num == 0 )
            number.setVisibility( View.GONE );

        ImageView image = (ImageView)itemView.findViewById( R.id.vImage );
        ImageView imageWhite = (ImageView)itemView.findViewById( R.id.vImageWhite );
        // The logo variant follows itemView's selected state: the light-background logo when
        // selected, the dark one otherwise.
        if( itemView.isSelected( ) ) {
            image.setVisibility( View.GONE );
            imageWhite.setVisibility( View.VISIBLE );
        } else {
            image.setVisibility( View.VISIBLE );
            imageWhite.setVisibility( View.GONE );
        }
    }
}
