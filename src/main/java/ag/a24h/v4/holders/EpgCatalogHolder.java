/*
 * Binds a category (Categorie) to a row of the guide's category list. The icon URL is built from
 * the category id, with id 0 using a favorites icon, and the icon is tinted with color matrices. A
 * row counts as selected when its id equals adapter.selectID: updateState and focus then switch
 * between a light background with dark text and black icon, and a transparent background with
 * white text and white icon. The Picasso callback applies the tint again after loading, because
 * the drawable does not exist before that.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EpgCatalogHolder extends JViewHolder {
    public static final String TAG = EpgCatalogHolder.class.getSimpleName( );

    protected static int layoutId = R.layout.holder_v4_epg_category;
    Categorie obj;
    /**
     * Unselected tint: each color channel is multiplied by 1.3 and then 255 is added, which clamps
     * every pixel to white. Alpha gets 1 added.
     */
    static float colorMatrix[] = {
            1.3F, 0, 0, 0, 255,
            0, 1.3F, 0, 0, 255,
            0, 0, 1.3F, 0, 255,
            0, 0, 0, 1.0F, 1.0F
    };
    static float colorMatrixFocus[] = {
            1, 0, 0, 0, 255,
            0, 1, 0, 0, 255,
            0, 0, 1, 0, 255,
            0, 0, 0, 1.0F, 0
    };
    /**
     * Selected tint: all color rows are zero, so each pixel turns black and keeps its alpha.
     */
    static float colorMatrixFocus2[] = {
             0, 0, 0, 0, 0,
             0, 0, 0, 0, 0,
             0, 0, 0, 0, 0,
             0, 0, 0, 1.0F, 0
    };

    /**
     * Id of the last bound item, stored before super.draw; it is -1 until the first bind.
     */
    public long mItemId = -1;
    public EpgCatalogHolder( ViewGroup parent, ApiViewAdapter adapter ) {
        this( parent == null ? null : LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.holder_v4_epg_category, parent, false ) );
        this.adapter = adapter;
    }

    public EpgCatalogHolder( View v ) {
        super( v );
    }

    /**
     * Rows with no bound data are skipped; the selected state and the highlight both follow
     * adapter.selectID.
     */
    public void updateState( ) {
        if( data( ) == null )
            return;

        itemView.setSelected( adapter.selectID == data( ).getId( ) );
        focus( adapter.selectID == data( ).getId( ) );
    }

    @Override
    public void focus( boolean select ) {
        ImageView image = (ImageView)itemView.findViewById( R.id.catImage );
        TextView tvName = (TextView)itemView.findViewById( R.id.name );
        ColorMatrixColorFilter filter;
        if( select ) {
            filter = new ColorMatrixColorFilter( colorMatrixFocus2 );
            itemView.setBackgroundColor( Color.parseColor( "#eeeeee" ) );
            tvName.setTextColor( Color.parseColor( "#141414" ) );
        } else {
            filter = new ColorMatrixColorFilter(colorMatrix);
            tvName.setTextColor( Color.parseColor( "#ffffff" ) );
            itemView.setBackgroundColor( Color.alpha( 0 ) );
        }
        // The drawable is null until the icon loads; in that case the tint is applied later in
        // onSuccess.
        if( image != null && image.getDrawable( ) != null )
            image.getDrawable( ).setColorFilter( filter );
    }

    @Override
    public void draw(final JObject json ) {
        mItemId = json.getId( );

        super.draw( json );
        obj = (Categorie) json;
        TextView tvName = (TextView)itemView.findViewById( R.id.name );
        itemView.setTag( String.valueOf( obj.id ) );
        ImageView image = (ImageView)itemView.findViewById( R.id.catImage );
        String tag = image.getTag( ) == null ? "" : (String) image.getTag( );
        // The body runs only when the image tag differs from the category's icon field, including
        // when the tag is unset and read as "".
        if( tag == null || !tag.equals( obj.icon ) ) {
            tvName.setText( obj.name );
            tvName.setTextColor( Color.parseColor( "#ffffff" ) );
            String img = obj.icon;
            // Builds the URL from the static domain and the id. For example, id 7 gives
            // "<static_domain>/api/icon/cat/7-w.png", and id 0 is replaced by the favorites icon.
            img = itemView.getResources( ).getString( R.string.static_domain ) + "/api/icon/cat/" + obj.id + "-w.png";
            if( obj.id == 0 )
                img = itemView.getResources( ).getString( R.string.static_domain ) + "/api/icon/favorite-w.png";

            if( img != null ) {
                // Has an effect only if the URL contains "/res/"; it then inserts a square resize
                // segment sized by scaleVal(40).
                img = img.replace( "/res/", "/resize/" + GlobalVar.scaleVal( 40 ) + "x" + GlobalVar.scaleVal( 40 ) + "/res/" );
                image.setTag( img );
                Log.i( TAG, "img:" + img );
                // The tint is chosen when loading finishes, by comparing the id with
                // adapter.selectID at that moment, so a selection made during loading is
                // respected.
                Picasso.get( ).load( img ).into( image, new Callback( ) {
                    @Override
                    public void onSuccess() {
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                        if( obj.getId( ) == adapter.selectID  )
                            filter = new ColorMatrixColorFilter( colorMatrixFocus2 );

                        if( image.getDrawable( ) != null )
                            image.getDrawable( ).setColorFilter( filter );
                    }

                    @Override
                    public void onError( Exception e ) {

                    }
                } );
            }
            // Applies the selection look once the row is bound.
            updateState( );
        }
    }
}
