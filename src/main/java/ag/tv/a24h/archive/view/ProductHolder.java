/*
 * Card for one archive product. draw loads a resized poster asynchronously, shows the name, and
 * reports the first product of the first genre row. focus animates the poster's padding. Events go
 * out as an "event" broadcast sent straight from action, not through actionArchive.
 */
package ag.tv.a24h.archive.view;

import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ProductHolder extends JViewHolder {
    public static final String TAG = ProductHolder.class.getSimpleName();

    protected static int r = R.layout.arhive_product_item;
    public Product obj;
    /**
     * At most one pending image download per holder, because each rebind cancels the previous one.
     */
    protected DownloadImageTask dit;

    public ProductHolder(View newItemView) {
        super(newItemView);
    }

    public ProductHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this((viewGroup == null) ? null :
                LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.arhive_product_item, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus) {
        ImageView imageView = this.itemView.findViewById(R.id.igView);

        final float scale = itemView.getResources().getDisplayMetrics().density;
        // Sizes scale with screen density. At density 1.0, maxh is round(239.5) = 240, minh is 222
        // and padding is 22.
        final int maxh = Math.round(239*scale+0.5f);
        final int minh = Math.round(221*scale+0.5f);
        int padding = Math.round(21*scale+0.5f);
        int nStart = !hasFocus? maxh:minh;
        int nStop  = !hasFocus? minh:maxh;
        // Gaining focus animates from minh to maxh, and losing focus runs the reverse.
        ValueAnimator va = ValueAnimator.ofInt(nStop, nStart);
        va.setDuration(250);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                int h = Math.round(value*9/16);

                // vertical padding shrinks as the image grows; horizontal keeps 16:9
                int dt =  (padding - (maxh - value)) / 2;

                // At density 1.0, value 240 gives dt 11 and dw 176/9 = 19; value 222 gives dt
                // (22-18)/2 = 2 and dw 3. All of this uses integer division.
                int dw = Math.round(dt*16/9);

                imageView.setPadding(dw, dt, dw, dt);
                imageView.requestLayout();
                if (!hasFocus)
                    Log.i(TAG,obj.getId() + "! value:"+value + " height:" + imageView.getLayoutParams().height);
            }
        });
        va.start();
    }

    @Override
    public void draw(JObject aObj) {

        super.draw(aObj);
        obj = (Product) aObj;

        TextView time = this.itemView.findViewById(R.id.gdnTime);
        TextView date = this.itemView.findViewById(R.id.gdnDate);

        // GenreHolder sets genrePos to its row's position, so this fires only for position 0 of
        // row 0.
        if (getAdapterPosition() == 0 && obj.genrePos == 0 )
            action("product_first", obj.getId());

        ImageView imageView = this.itemView.findViewById(R.id.igView);

        // A missing image or file yields an empty url, which takes the else branch.
        String url = ((obj.img != null) && (obj.img.file != null))?
            obj.img.file.url:"";

        if (url != null && !url.equals("")) {

            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(true);

            final float scale = itemView.getResources().getDisplayMetrics().density;
            int w = Math.round(238*scale+0.5f);
            // At density 1.0, w = round(238.5) = 239 and h = 239*9/16 = 134, so "/res/" in the url
            // becomes "/resize/239x134/res/".
            int h = Math.round(w*9/16);

            String sImg = url.replace("/res/","/resize/"+w+"x"+h+"/res/");
            Log.i(TAG,"img:"+sImg);
            final long id = obj.getId();
            // A transparent placeholder is shown during the download, so a recycled holder does
            // not keep the previous poster.
            imageView.setImageResource(R.color.matrixTransparent);
            if (dit != null) {
                // Cancelling stops an older download from finishing onto this recycled view.
                dit.cancel(true);
                dit = null;
            }
            dit = new DownloadImageTask(imageView,  new DownloadImageTask.Loader() {
                @Override
                public void onLoad(ImageView bmImage) {
                    // skip results for a product this holder no longer shows
                    if (id == obj.getId())
                        imageView.setImageDrawable(bmImage.getDrawable());
                }
            });
            dit.execute(sImg);
        } else {
            if (dit != null) {
                dit.cancel(true);
                dit = null;
            }
            imageView.setImageBitmap(null);
        }

        TextView tName = this.itemView.findViewById(R.id.guideName);
        tName.setText(obj.name);
    }

    protected void action(String action, long newVal) {


        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        // A negative value is sent with no "value" extra.
        if (newVal >=0)
            intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);

    }
}
