/*
 * Shows channels as focusable rows with number, name, dark and light logos, lock and favorite
 * marks, and turns row events into global actions carrying the channel id: focus sends
 * "channel_focus", click "channel_play", long click "channel_click_long". set swaps the whole
 * array, and channel ids serve as stable item ids. Binding sets the name and starts both logo
 * loads, then hands off to the holder's update, which recomputes colors and visibilities from the
 * stored "channel" preference, the channel's access flag and the row's focus and selection. Each
 * focus change calls update again, so the look tracks focus without a rebind.
 */
package ag.a24h.epg.adapter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ItemHolder> {
    public static final String TAG = ChannelAdapter.class.getSimpleName();

    /**
     * Starts empty; set may store any array, null included, which getItemCount reports as zero.
     */
    protected Channel[] mDataSet = {};


    /**
     * Returns the adapter's own array, not a copy.
     */
    public Channel[] getData() {
        return mDataSet;
    }

    public ChannelAdapter() {
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end fall back to RecyclerView's default id.
        if (mDataSet != null && position < mDataSet.length) {
            return mDataSet[position].getId();
        }
        return super.getItemId(position);
    }

    /**
     * Linear scan returning the first channel with that id, or null.
     */
    public Channel getItem(long id) {
        for (Channel channel : mDataSet) {
            if (channel.getId() == id) return channel;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    /**
     * Keeps the array by reference and redraws every row.
     */
    public void set(Channel[] data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_channel, parent, false);
        return new ItemHolder(v);
    }


    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        holder.data = mDataSet[position];

        View view = holder.itemView;

        Channel data = holder.data;

        TextView cnlName = view.findViewById(R.id.cnlName);
        cnlName.setText(data.name);

        ImageView image = (ImageView) view.findViewById(R.id.vImage);
        ImageView imageWhite = (ImageView) view.findViewById(R.id.vImageWhite);
        // Both logo requests append the scaled box size as w and h query parameters, each side
        // passed through GlobalVar.scaleVal (147 by 95 before scaling). Without an icon both views
        // are cleared so a recycled row does not keep the previous channel's logos.
        if (data.icon != null) {

            String str = data.getDark();
            int w = GlobalVar.scaleVal(147);
            int h = GlobalVar.scaleVal(95);
            str = str + "?w=" + w + "&h=" + h;
            Picasso.get().load(str).into(image);
            str = data.getLight();
            str = str + "?w=" + w + "&h=" + h;
            Picasso.get().load(str).into(imageWhite);

        } else {
            image.setImageDrawable(null);
            imageWhite.setImageDrawable(null);
        }

        // Styling runs after holder.data is set, since update reads it.
        holder.update();
    }

    /**
     * Listeners are registered once per holder at creation, while data changes on each bind, so
     * every event acts on the channel the row shows now.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener {
        protected Channel data;

        public ItemHolder(View view) {
            super(view);

            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            focus(hasFocus, getLayoutPosition(), view);
            if (hasFocus) Log.i(TAG, "channel focus:" + data.name);
        }


        /**
         * Ignores position and v; restyles the row and, when focus is gained, publishes this
         * holder's item id, which getItemId makes the channel id.
         */
        protected void focus(boolean focus, int position, View v) {
            update();
            if ( focus ) {
                GlobalVar.GlobalVars().action("channel_focus", getItemId());
            }
        }

        @Override
        public void onClick(View view) {
            GlobalVar.GlobalVars().action("channel_play", data.getId());
        }

        /**
         * Restyles in passes where later ones overwrite earlier ones, so the focus block at the
         * end decides the final text colors, logo visibility and lock icons.
         */
        public void update() {

            Channel data = this.data;

            View view = itemView;

            TextView cnlName = view.findViewById(R.id.cnlName);
            TextView cnlNumber = view.findViewById(R.id.cnlNumberView);
            // A channel number of 0 hides the number view.
            if ( data.num!=0 && cnlNumber != null ) cnlNumber.setVisibility(View.VISIBLE);
            if ( data.num==0 && cnlNumber != null ) cnlNumber.setVisibility(View.GONE);
            if ( cnlNumber != null ) cnlNumber.setText("" + data.num);

            // The current channel is the stored "channel" preference, defaulting to 1; a match
            // paints name and number yellow.
            int currentId = GlobalVar.GlobalVars().getPrefInt("channel", 1);
            if ( currentId == data.id ) {
                cnlName.setTextColor(Color.parseColor("#f8e71c"));
                cnlNumber.setTextColor(Color.parseColor("#f8e71c"));
            } else {
                cnlName.setTextColor(Color.parseColor("#ffffff"));
                cnlNumber.setTextColor(Color.parseColor("#ffffff"));
            }

            // Channels without access are greyed, overriding the yellow of the current channel.
            if ( ! data.access() ) {
                cnlName.setTextColor(Color.parseColor("#606060"));
                cnlNumber.setTextColor(Color.parseColor("#606060"));
            }

            ImageView imgLock = view.findViewById(R.id.lock);
            ImageView imgLock2 = view.findViewById(R.id.lock2);
            ImageView imgFavOn = view.findViewById(R.id.fav_on);
            ImageView imgFavOff = view.findViewById(R.id.fav_off);

            // Favorites switch between the two icons with focus, fav_off while focused and fav_on
            // otherwise; other channels hide both.
            if (Channel.isFav(data)) {
                if (itemView.isFocused()) {
                    imgFavOn.setVisibility(View.GONE);
                    imgFavOff.setVisibility(View.VISIBLE);
                } else {
                    imgFavOn.setVisibility(View.VISIBLE);
                    imgFavOff.setVisibility(View.GONE);
                }
            } else {
                imgFavOn.setVisibility(View.GONE);
                imgFavOff.setVisibility(View.GONE);
            }

            if (data.access()) {
                imgLock2.setVisibility(View.GONE);
                imgLock.setVisibility(View.GONE);
            } else {
                imgLock2.setVisibility(View.VISIBLE);
                imgLock.setVisibility(View.GONE);
            }

            ImageView image = itemView.findViewById(R.id.vImage);
            ImageView imageWhite = itemView.findViewById(R.id.vImageWhite);

            // Selection shows the light logo, but the focus block below sets logo visibility
            // again, so focus has the final say.
            if (itemView.isSelected()) {
                image.setVisibility(View.GONE);
                imageWhite.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.VISIBLE);
                imageWhite.setVisibility(View.GONE);
            }

            TextView cnlName1 = (TextView) itemView.findViewById(R.id.cnlName);
            TextView cnlNumber1 = (TextView) itemView.findViewById(R.id.cnlNumberView);
            ImageView imgLock1 = (ImageView) itemView.findViewById(R.id.lock);
            ImageView imgFavOff1 = (ImageView) itemView.findViewById(R.id.fav_off);

            // Focused row: light background, dark text and light logo; the current channel instead
            // gets a yellow background with black text, and a locked channel shows lock in place
            // of lock2.
            if (itemView.isFocused()) {
                image.setVisibility(View.GONE);
                imageWhite.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
                cnlName1.setTextColor(Color.parseColor("#141414"));
                if ( cnlNumber1 != null ) cnlNumber1.setTextColor(Color.parseColor("#141414"));
                if (currentId == data.id) {
                    cnlName1.setTextColor(Color.parseColor("#000000"));
                    if ( cnlNumber1 != null ) cnlNumber1.setTextColor(Color.parseColor("#000000"));
                    itemView.setBackgroundColor(Color.parseColor("#f8e71c"));
                }

                if (data.access()) {
                    imgLock2.setVisibility(View.GONE);
                    imgLock1.setVisibility(View.GONE);
                } else {
                    imgLock2.setVisibility(View.GONE);
                    imgLock1.setVisibility(View.VISIBLE);
                }
            } else {
                // Unfocused row: transparent background, white text and dark logo, yellow text for
                // the current channel, grey text and lock2 for a locked one; here the locked grey
                // overrides the current-channel yellow.
                image.setVisibility(View.VISIBLE);
                imageWhite.setVisibility(View.GONE);
                cnlName1.setTextColor(Color.parseColor("#ffffff"));
                cnlNumber1.setTextColor(Color.parseColor("#ffffff"));
                itemView.setBackgroundColor(Color.alpha(0));
                if (currentId == data.id) {
                    cnlName1.setTextColor(Color.parseColor("#f8e71c"));
                    cnlNumber1.setTextColor(Color.parseColor("#f8e71c"));
                }
                if (data.access()) {
                    imgLock2.setVisibility(View.GONE);
                    imgLock1.setVisibility(View.GONE);
                } else {
                    cnlName1.setTextColor(Color.parseColor("#606060"));
                    cnlNumber1.setTextColor(Color.parseColor("#606060"));
                    imgLock2.setVisibility(View.VISIBLE);
                    imgLock1.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        @Override
        public boolean onLongClick(View view) {
            GlobalVar.GlobalVars().action("channel_click_long", data.getId());
            return true;
        }
    }

}
