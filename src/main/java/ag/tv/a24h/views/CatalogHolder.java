/*
 * Binds a Catalog item to a list row. The ViewGroup constructor inflates catalog_item, keeps the
 * owning ApiViewAdapter and stores the shorter screen side in height. draw shows the name, marks
 * the row selected when its id equals the adapter's selectID, and loads the logo with Picasso.
 */
package ag.tv.a24h.views;

import ag.common.models.Catalog;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CatalogHolder extends JViewHolder {
    protected static int layoutRes = R.layout.catalog_item;
    /**
     * Id of the item last passed to draw, or -1 before the first draw.
     */
    public long mItemId = -1;
    int height;
    public CatalogHolder(View itemView) {
        super(itemView);
        layoutRes = R.layout.catalog_item;
    }

    public CatalogHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.catalog_item, viewGroup, false));
        adapter = own;

        // The view's context is cast to Activity, so the parent must belong to an Activity. height
        // becomes the smaller screen side, so 1920x1080 gives 1080.
        Display mDisplay = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int dw = size.x;
        int dh = size.y;
        if ( dw >= dh) dw = dh;
        height = dw;
    }

    public void updateState(){
        if (data()==null) return;
        // Selection follows the adapter's selectID, so calling this after selectID changes
        // refreshes the highlight without redrawing.
        itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject aObj) {
        // Stored before super.draw, so the id is already set while the base class binds.
        mItemId = aObj.getId();
        super.draw(aObj);
        final Catalog obj = (Catalog) aObj;

        TextView tName   = itemView.findViewById(R.id.catName);
        itemView.setTag(String.valueOf(obj.id));
        ImageView imageView = itemView.findViewById(R.id.catImage);
        String s;
        // The image view's tag holds the logo URL last loaded into it. When that URL matches, the
        // image is left as it is.
        tName.setText(obj.name);
        updateState();
        // A missing tag is treated as an empty string, so a first draw always goes on to load.
        if(imageView.getTag()==null) s=""; else s=(String) imageView.getTag();
        if(s!=null && s.equals(obj.logo.url)) return;

        // The tag is set before the asynchronous load starts, so a rebind with the same URL during
        // loading does not start a second request.
        imageView.setTag(obj.logo.url);
        Picasso
                .get()
                .load(obj.logo.url)
                .into(imageView,
                        new Callback() {
                            @Override
                            public void onSuccess() {

                            }
                            @Override
                            public void onError(Exception e) {

                            }
                        });
    }
}
