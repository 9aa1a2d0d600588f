/*
 * Draws one category row for CommonPresenter, which inflates the category layout and then calls
 * bind() once per item and update() on bind and on each focus change. bind() sets the name and
 * starts the icon load; update() sets the row and text colours and tints the icon drawable with a
 * colour matrix chosen by focus. The icon arrives after bind, so the load's success callback runs
 * update() again and the tint reaches the new drawable.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Channel category of the EPG: its white icon and name; the focused row is light with dark text.
 */
public class EpgCategoriesPresenter extends CommonPresenter {
    private static final String TAG = EpgCategoriesPresenter.class.getSimpleName();

    @Override
    protected int layout() {
        return R.layout.holder_v4_epg_category;
    }

    @Override
    protected CommonViewHolder createViewHolder(View view) {
        return new CategoryViewHolder(view);
    }

    static class CategoryViewHolder extends CommonViewHolder {

        CategoryViewHolder(View view) {
            super(view);
        }

        @Override
        protected void bind() {
            Categorie data = (Categorie) item;
            ((TextView) view.findViewById(R.id.name)).setText(data.name);
            ImageView imageView = view.findViewById(R.id.catImage);
            // Category 0 is the favourites.
            String url = PropertyWrapper.staticDomain() + (data.id == 0 ? "api/icon/favorite-w.png" : "api/icon/cat/" + data.id + "-w.png");
            // Inserts a resize path before a "/res/" segment when the URL has one; e.g. with
            // scaleVal(40) returning 60, ".../res/a.png" becomes ".../resize/60x60/res/a.png". A
            // URL without "/res/" is left as it is.
            url = url.replace("/res/", "/resize/" + GlobalVar.scaleVal(40) + "x" + GlobalVar.scaleVal(40) + "/res/");
            Log.i(TAG, "img:" + url);
            Picasso.get().load(url).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    update();
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        @Override
        public void update() {
            // The icon callback can arrive after the row was unbound and its item cleared;
            // returning here keeps it from drawing a stale row.
            if (item == null) return;
            boolean focus = view.isFocused();
            TextView name = view.findViewById(R.id.name);
            ImageView image = view.findViewById(R.id.catImage);
            if (focus) {
                view.setBackgroundColor(Color.parseColor("#eeeeee"));
                name.setTextColor(Color.parseColor("#141414"));
            } else {
                // Color.alpha(0) is 0, a fully transparent colour, so the list shows through an
                // unfocused row.
                view.setBackgroundColor(Color.alpha(0));
                name.setTextColor(Color.parseColor("#ffffff"));
            }
            if (image.getDrawable() != null)
                image.getDrawable().setColorFilter(new ColorMatrixColorFilter(focus ? WinTools.colorMatrixFocus2 : WinTools.colorMatrix));
        }
    }
}
