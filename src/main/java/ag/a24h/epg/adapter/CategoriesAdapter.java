/*
 * Feeds a RecyclerView of category rows, each with a name and an icon fetched by Picasso, and
 * restyles a row when it gains or loses focus. Data arrives through set, which swaps the whole
 * array and redraws every row; category ids serve as stable item ids. On focus a row turns light
 * with dark text, its icon gets the focus color matrix, and a global "categorie_focus" action
 * carries the category id; on blur the row goes transparent with white text.
 */
package ag.a24h.epg.adapter;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Вертикальное меню выбора категорий телеканалов
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ItemHolder> {

    public static final String TAG = CategoriesAdapter.class.getSimpleName();

    /**
     * Starts empty so counts work before set is called; set may store any array, null included,
     * which getItemCount reports as zero.
     */
    protected Categorie[] mDataSet = {};


    public CategoriesAdapter(){
        super();
        // Stable ids let RecyclerView match rows by category id across notifyDataSetChanged
        // instead of by position.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        if ( mDataSet != null && position < mDataSet.length ) {
            return mDataSet[ position ].getId();
        }
        return super.getItemId(position);
    }

    /**
     * Linear scan returning the first category with that id, or null when none matches.
     */
    public Categorie getItem(long id){
        for( Categorie c: mDataSet ){
            if ( c.getId() == id ) return c;
        }
        return null;
    }
    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    /**
     * Keeps the caller's array by reference and redraws every row.
     */
    public void set(Categorie[] data ){
        mDataSet = data;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_epg_category, parent, false);
        return new ItemHolder(v);
    }

    /**
     * Receives the holder's layout position, which indexes mDataSet for the log line, so it must
     * be in range. The icon filter is applied only when a drawable is already present; an icon
     * still loading gets its filter in the Picasso callback instead.
     */
    protected void focus(boolean focus, int position, View v) {
        ImageView image = v.findViewById(R.id.catImage);
        TextView name = v.findViewById(R.id.name);
        ColorMatrixColorFilter cf;
        if ( focus ) {
            Log.i(TAG, "focus:" + mDataSet[position].name);
            GlobalVar.GlobalVars().action("categorie_focus", getItemId(position));
            cf = new ColorMatrixColorFilter(WinTools.colorMatrixFocus2);
            v.setBackgroundColor(Color.parseColor("#eeeeee"));
            name.setTextColor(Color.parseColor("#141414"));
        }else{
            cf = new ColorMatrixColorFilter(WinTools.colorMatrix);
            name.setTextColor(Color.parseColor("#ffffff"));
            v.setBackgroundColor(Color.alpha(0));
        }
        if ( image != null && image.getDrawable() != null)
            image.getDrawable().setColorFilter(cf);

    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position ) {

        // The holder itself is the focus listener, so focus changes on this row come back to
        // focus() with its position.
        holder.data = mDataSet[position];
        holder.itemView.setOnFocusChangeListener(holder);
        ((TextView)holder.itemView.findViewById(R.id.name)).setText(holder.data.name);
        final Categorie data = holder.data;
        final View itemView = holder.itemView;
        TextView name = (TextView)itemView.findViewById(R.id.name);
        itemView.setTag(String.valueOf(data.id));
        final ImageView imageView =  itemView.findViewById(R.id.catImage);

        String current = "" ;
        if (imageView.getTag() != null) {
            current = (String) imageView.getTag();
        }

        // An icon load starts only when the view's tag differs from the category's icon field; the
        // text color follows current focus so a rebound focused row stays readable.
        if ( current == null || ! current.equals(data.icon) ) {
            name.setText(data.name);
            name.setTextColor(Color.parseColor(itemView.isFocused() ? "#141414" : "#ffffff"));


            String i = data.icon;

            // The URL is the static_domain string plus the category id, e.g. id 7 gives
            // /api/icon/cat/7-w.png after the domain; id 0 uses the favorite icon path instead.
            String str = itemView.getResources().getString(R.string.static_domain);
            str += "/api/icon/cat/"+data.id+"-w.png";
            if ( data.id == 0 ) str = str = itemView.getResources().getString(R.string.static_domain) + "/api/icon/favorite-w.png";

            if (str != null) {

                // Any /res/ segment gains a /resize/WxH prefix, both sides being
                // GlobalVar.scaleVal(40).
                str = str.replace("/res/", "/resize/" + GlobalVar.scaleVal(40)+"x"+GlobalVar.scaleVal(40) + "/res/");

                imageView.setTag(str);
                Log.i(TAG,"img:" + str);

                // Picasso swaps in a new drawable on success, so the color filter must be set
                // again there, chosen by the row's focus at that moment; on error the view is left
                // as it is.
                Picasso.get().load(str).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(WinTools.colorMatrix);
                        if ( itemView.isFocused() ) cf = new ColorMatrixColorFilter(WinTools.colorMatrixFocus2);
                        if (imageView.getDrawable() != null)
                            imageView.getDrawable().setColorFilter(cf);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }
    }


    public class ItemHolder extends  RecyclerView.ViewHolder implements  View.OnFocusChangeListener{

        protected Categorie data;

        public ItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if ( hasFocus ) {
                focus(hasFocus, getLayoutPosition(), v);
            }else focus(hasFocus, getLayoutPosition(), v);
        }
    }
}
