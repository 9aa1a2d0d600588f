/*
 * Fills a product tile from either a Program or a Video, showing a picture and a name. draw()
 * branches on the runtime type: a Program gets a cropped 244 by 180 image through Picasso, while a
 * Video downloads its raw image URL with a DownloadImageTask held in dit so the next bind can
 * cancel it. focus() sets opacity and the picture's backdrop, and action() sends an "event"
 * broadcast.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.DownloadImageTask;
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

public class ProductHolder extends JViewHolder {

    public static final String TAG = ProductHolder.class.getSimpleName();

    protected static int layoutId = R.layout.holder_v4_product_item;
    /**
     * Updated only for Program items; a Video bind keeps whatever Program was stored before.
     */
    public Program obj;

    /**
     * Running Video image download, cancelled and cleared when a Program is bound and before a new
     * Video download starts.
     */
    protected DownloadImageTask dit;

    public ProductHolder(View itemView) {
        super(itemView);
    }

    public ProductHolder(final ViewGroup parent, final ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_v4_product_item, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean has) {

        View view = this.itemView.findViewById(R.id.igView);
        // Focus gives picture and name full opacity plus a painted backdrop; without focus both
        // sit at half opacity on a transparent background.
        if ( has ) {
            view.setBackgroundColor( Color.parseColor("#eeeeee") );
            this.itemView.findViewById(R.id.igView).setAlpha(1);
            this.itemView.findViewById(R.id.guideName).setAlpha(1);
        }
        else {
            this.itemView.findViewById(R.id.guideName).setAlpha(0.5f);
            this.itemView.findViewById(R.id.igView).setAlpha(0.5f);
            view.setBackgroundColor( Color.parseColor("#00ffffff") );
        }
    }

    @Override
    public void draw(JObject field) {
        super.draw( field );

        if ( field instanceof Program) {
            this.obj = (Program) field;
            ImageView img = itemView.findViewById(R.id.igView);
            // An earlier Video download is stopped here because this branch loads through Picasso.
            if (dit != null) {
                dit.cancel(true);
                dit = null;
            }

            String imgUrl = this.obj.getImage();
            TextView name;
            // An empty or null URL cancels any Picasso request still targeting the view and shows
            // the transparent colour instead.
            if ( imgUrl != null && !imgUrl.equals("") ) {
                img.setImageBitmap(null);
                img.setDrawingCacheEnabled(true);
                int width = GlobalVar.scaleVal(244);
                int height = GlobalVar.scaleVal(180);

                // Requests a scaled and cropped copy from the image server; with scaleVal
                // returning its argument unchanged the suffix reads "?w=244&h=180&crop=true".
                imgUrl += "?w=" + width + "&h=" + height+"&crop=true";
                Log.i(TAG, "ProductHolder img:" + imgUrl);
                long id = this.obj.getId();
                Picasso.get()
                        .load(imgUrl)
                        .into( img );
            } else {
                Picasso.get().cancelRequest(img);
                img.setImageResource(R.color.matrixTransparent);
            }
            name = itemView.findViewById(R.id.guideName);
            // Half opacity matches the unfocused state until focus(true) restores it.
            itemView.findViewById(R.id.guideName).setAlpha(0.5f);
            name.setText( this.obj.name );
        }


        // Checked separately from Program, so any other JObject type receives only super.draw().
        if ( field instanceof Video) {
            Video obj = (Video) field;
            ImageView img = itemView.findViewById(R.id.igView);

            String imgUrl = obj.getImage();
            TextView name;
            if ( imgUrl != null && !imgUrl.equals("") ) {
                img.setImageBitmap(null);
                img.setDrawingCacheEnabled(true);
                final float density = itemView.getResources().getDisplayMetrics().density;
                int width = GlobalVar.scaleVal(240);
                int height = GlobalVar.scaleVal(180);
                final long id = obj.getId();

                {
                    // Clears the old picture before the download so it does not linger while the
                    // new one loads.
                    img.setImageResource(R.color.matrixTransparent);

                    if (dit != null) {
                        dit.cancel(true);
                        dit = null;
                    }

                    // On completion the loaded drawable is copied into img only if the captured id
                    // still matches the video's id.
                    dit = new DownloadImageTask(img, new DownloadImageTask.Loader() {
                        @Override
                        public void onLoad(ImageView imgv) {
                            if (id == obj.getId()) {
                                img.setImageDrawable(imgv.getDrawable());
                            }
                        }
                    });
                    dit.execute(imgUrl);
                }
            } else {
                // No URL: the view is blanked and any pending download is cancelled.
                img.setImageResource(R.color.matrixTransparent);
                if (dit != null) {
                    dit.cancel(true);
                    dit = null;
                }
            }
            name = itemView.findViewById(R.id.guideName);
            name.setText( obj.name );
        }//instaceof Video
    }//draw

    /**
     * Sends an "event" broadcast with the action name, adding value only when it is not negative.
     */
    protected void action(String action, long value) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (value >= 0)
            intent.putExtra("value", value);

        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }
}
