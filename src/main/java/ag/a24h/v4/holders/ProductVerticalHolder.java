/*
 * Binds a Video to a tall product tile: draw() loads a cropped 250 by 357 picture through Picasso
 * and sets the name, focus() toggles the border colour behind the picture, and action() sends an
 * "event" broadcast.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ProductVerticalHolder extends JViewHolder {

    public static final String TAG = ProductVerticalHolder.class.getSimpleName();
    public static int layoutId = R.layout.holder_v4_product_verical_item;
    public Video obj;

    int fonSize;

    public ProductVerticalHolder(View itemView) {
        super(itemView);
    }

    public ProductVerticalHolder(final ViewGroup parent, final ApiViewAdapter adapter) {
        // Inflates the tall tile when a parent is given; the adapter also receives the tile's key
        // events.
        this(parent == null ? null : LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_v4_product_verical_item, parent, false));
        this.adapter = adapter;
        this.itemView.setOnKeyListener( adapter );
    }

    @Override
    public void focus(boolean has) {

        View view = this.itemView.findViewById(R.id.ImgBorder);
        // Only the border view's background changes with focus; the picture and name keep their
        // look.
        if ( has ) {
            view.setBackgroundColor( Color.parseColor("#eeeeee") );
        }
        else {
            view.setBackgroundColor( Color.parseColor("#00ffffff") );
        }
    }

    @Override
    public void draw(JObject field) {
        super.draw( field );

            // field must be a Video; any other type fails this cast.
            this.obj = (Video) field;
            ImageView img = itemView.findViewById(R.id.igView);

            String imgUrl = this.obj.getImage();
                // Without a URL the image view is not touched, so only the name changes on this
                // bind.
                if ( imgUrl != null && !imgUrl.equals("") ) {
                    img.setImageBitmap(null);
                    img.setDrawingCacheEnabled(true);
                    int width = GlobalVar.scaleVal(250);
                    int height = GlobalVar.scaleVal(357);

                    // Asks for a scaled, cropped copy; if scaleVal returned its argument unchanged
                    // the suffix would be "?w=250&h=357&crop=true".
                    imgUrl += "?w=" + width + "&h=" + height+"&crop=true";
                    Log.i(TAG, "VImage:" + imgUrl);
                    Picasso.get()
                            .load(imgUrl)
                            .into( img );

                }
                TextView name;
                name = itemView.findViewById(R.id.guideName);
                name.setText( this.obj.name );
    }//draw

    /**
     * Broadcasts an "event" intent with the action name, attaching value only when it is zero or
     * more.
     */
    protected void action(String action, long value) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (value >= 0)
            intent.putExtra("value", value);

        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }
}
