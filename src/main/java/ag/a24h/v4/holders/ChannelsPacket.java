/*
 * Binds a Channel to a list row. It sets the name and loads the channel icon through Picasso with
 * width and height parameters, or clears the image when the channel has no icon. Key events on the
 * row go to the adapter.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ChannelsPacket extends JViewHolder {
    public static final String TAG = EpgChannelHolder.class.getSimpleName( );

    protected static int layoutId = R.layout.holder_channel_packet;
    protected Channel obj;
    int height;

    public ChannelsPacket( ViewGroup parent, ApiViewAdapter adapter ) {
        // Inflates the row layout from the parent's context; with a null parent, null is passed on
        // to the private constructor.
        this( parent == null ? null : LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.holder_channel_packet, parent, false ) );
        this.adapter = adapter;
        itemView.setOnKeyListener( adapter );
    }

    private ChannelsPacket( View v ) {
        super( v );
    }

    @Override
    public void draw( JObject json ) {
        super.draw( json );
        obj = (Channel) json;
        final View v = itemView;
        // The row's tag holds the bound Channel, so code that has the view can find its channel.
        v.setTag( obj );

        TextView tvName = (TextView)v.findViewById( R.id.cnlName );
        tvName.setText( obj.name );

        ImageView image = (ImageView)v.findViewById( R.id.vImage );
        String tag = (String) image.getTag( );
        final String img = obj.icon;
        if( img != null ) {
            // Adds the scaled size as query parameters; for example, icon "u" with scaleVal 300
            // gives "u?w=300&h=300".
            String path = img + "?w=" + GlobalVar.scaleVal( 200 ) + "&h=" + GlobalVar.scaleVal( 200 );

            if( tag != null && tag.equals( path ) ) {
                Picasso.get( ).load( path ).into( image );
            } else {
                // The image tag records the last requested path for the next bind.
                image.setTag( path );
                Log.i( TAG, "Channel-img:" + path );
                Picasso.get( ).load( path ).into( image );
            }
        } else
            image.setImageDrawable(null);
    }
}
