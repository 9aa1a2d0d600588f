/*
 * View holder that draws one catalog entry in the EPG category list. It shows the entry's name and
 * a logo loaded with Picasso from a resized variant of the logo URL, and takes its selected state
 * from the adapter's selectID.
 */
package ag.tv.a24h.v3.Epg.holders;

import ag.common.models.Catalog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgCatalogHolder extends JViewHolder {
    public static final String TAG = EpgCatalogHolder.class.getSimpleName();
    /**
     * This is the layout that the (ViewGroup, ApiViewAdapter) constructor inflates.
     */
    protected static int r = R.layout.holder_epg_category;
    /**
     * Stays -1 until draw stores the drawn item's id.
     */
    public long mItemId = -1;

    public EpgCatalogHolder(View itemView) {
        super(itemView);
    }

    public EpgCatalogHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(r, viewGroup, false));


        adapter = own;
        // The item view's context is cast to Activity, so the holder must be inflated from an
        // activity context. height receives the shorter screen side, e.g. 1920x1080 gives 1080.
        Display mDisplay = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int dw = size.x;
        int dh = size.y;
        // берём меньшую из сторон экрана
        if (dw >= dh) {
            dw = dh;
        }
        height = dw;

    }

    public void updateState() {
        if (data() != null) {
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    int height;

    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();
        super.draw(aObj);
        Catalog obj = (Catalog) aObj;

        TextView tName = (TextView) itemView.findViewById(R.id.catName);
        itemView.setTag(String.valueOf(obj.id));

        ImageView imageView = ((ImageView) itemView.findViewById(R.id.catImage));
        String s;
        // The image view's tag keeps the last loaded URL, and the name and image are set only
        // inside the branch that this tag check opens.
        if (imageView.getTag() == null) {
            s = "";
        } else {
            s = (String) imageView.getTag();
        }
        if (s == null || !s.equals(obj.logo.url)) {
            tName.setText(obj.name);

            String sImg = obj.logo.url;

            int x = GlobalVar.scaleVal(120);
            int y = GlobalVar.scaleVal(75);

            // Inserts the target size into the path, e.g. with scaled sizes 120 and 75,
            // "/res/a.png" becomes "/resize/120x75/res/a.png".
            sImg = sImg.replace("/res/", "/resize/" + x + "x" + y + "/res/");
            imageView.setTag(sImg);
            Log.i(TAG, "img:" + sImg);
            Picasso.get().load(sImg).into(imageView);
            updateState();
        }
    }
}
