package ag.tv.a24h.views;

import ag.common.models.JObject;
import ag.common.models.VodGenres;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Genre row of the Amedia screen (AmediaActivity): the genre's name over a horizontal list of
 * its serials, loaded on every draw. A focused serial makes this genre the current one
 * ("selectGenre"); a click on the selected serial opens it ("selectSerials"). Both go out as
 * "vodEvent" broadcasts.
 */
public class VodGenreHolder extends JViewHolder {
    public static final String TAG = VodGenreHolder.class.getSimpleName();

    protected RecyclerView mList;
    protected ApiViewAdapter mSerials;
    /**
     * Set when focus is asked for before the serials have loaded; the load then focuses the first.
     */
    boolean bFocused = false;

    public VodGenreHolder(View itemView) {
        super(itemView);
    }

    public VodGenreHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_amedia_genre, viewGroup, false));
        adapter = own;
    }

    /**
     * True once the serials have loaded and there is at least one.
     */
    public boolean loaded() {
        return mSerials != null && mSerials.getItemCount() != 0;
    }

    /**
     * Focuses the serial at this position of the row, or remembers the request until the load.
     */
    public void restorePos(int position) {
        if (mList != null) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                vh.itemView.requestFocus();
                vh.selectItem(FocusType.select);
                return;
            }
        }
        bFocused = true;
    }

    public void prevPos() {
        if (mList == null || mSerials == null)
            return;
        int ap = mSerials.getActive();
        if (ap > 0) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap - 1);
            if (vh != null)
                vh.itemView.requestFocus();
            mList.scrollToPosition(Math.max(ap - 3, 0));
        }
    }

    public void nextPos() {
        if (mList == null || mSerials == null)
            return;
        int ap = mSerials.getActive();
        if (ap < mSerials.getItemCount() - 1) {
            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(ap + 1);
            if (vh != null)
                vh.itemView.requestFocus();
            mList.scrollToPosition(Math.min(ap + 3, mSerials.getItemCount() - 1));
        }
    }

    @Override
    public void draw(final JObject aObj) {
        // loaded() stays false until the new serials arrive.
        mSerials = null;
        super.draw(aObj);
        final VodGenres obj = (VodGenres) aObj;

        TextView tName = itemView.findViewById(R.id.genreName);
        tName.setText(obj.name);

        final ProgressBar pbLoading = itemView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);

        mList = itemView.findViewById(R.id.serialList);
        mList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        obj.serials(new JObject.Loader() {
            @Override
            public void onLoad(JObject[] list) {
                // A late answer for a genre this holder no longer shows is dropped.
                if (data() != aObj)
                    return;
                mSerials = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType type) {
                        action("selectGenre", obj.getId());
                        if (view.isSelected() && type == FocusType.click)
                            action("selectSerials", item.getId());
                    }
                }, SerialHolder.class, list.length > 0 ? list[0].getId() : 0, bFocused);
                pbLoading.setVisibility(View.GONE);
                mList.setAdapter(mSerials);
                itemView.setVisibility(list.length == 0 ? View.GONE : View.VISIBLE);
                Log.i(TAG, "load:" + obj.getId() + " serials:" + list.length + " bFocused:" + bFocused);
                bFocused = false;
            }
        });
    }

    protected void action(String action, long newVal) {
        GlobalVar.GlobalVars().runAction("vodEvent", action, newVal);
    }
}
