/*
 * Renders the home screen as a vertical list of rows, one per Filter, each holding a horizontal
 * list whose inner adapter and data source are chosen by the Filter's type, and for "history" also
 * by its template. On every bind, update clears the row's container, resets margins and heights,
 * inflates home_promo_wide into it and starts a load whose callback fills the inner adapter. For
 * "program" and "history" rows, an empty result removes that row by rebuilding mDataSet without it
 * and calling set, which refreshes the whole list. All inner lists get the same kind of
 * ListDelegate from initList, which raises "passLeft" on a left key.
 */
package ag.a24h.home;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.home.wraper.HistoryProgram;
import ag.a24h.home.wraper.PromoChannel;
import ag.a24h.home.wraper.PromoStandart;
import ag.a24h.home.wraper.PromoVideo;
import ag.a24h.home.wraper.PromoWides;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.HorizontalList;
import ag.a24h.widgets.ListDelegate;
import ag.common.tools.GlobalVar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ItemHolder> {
    public final static String TAG = "HomeAdapter";
    protected Filter[] mDataSet = new Filter[0];
    String colors[] = {"#ff00ff", "#00ff00", "#ffff00", "#00ffff"};

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Filter data;
        public Filter get(){
            return data;
        }

        public ItemHolder(View v) {
            super(v);
        }

        /**
         * Each bind removes the previous children, so rebinding a holder re-inflates the inner
         * list and reloads its data.
         */
        public void update(){
            TextView name = itemView.findViewById(R.id.name);
            name.setText(data.name);
            ViewGroup  container = itemView.findViewById(R.id.container);
            container.removeAllViews();
            RecyclerView.LayoutParams item = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            item.setMargins(0,0,0,0);

            RelativeLayout.LayoutParams paramList = (RelativeLayout.LayoutParams)container.getLayoutParams();
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; margins and heights are reset before the
            // switch so a reused holder does not keep another type's sizes.
            item.height = -2;
            paramList.height = -2;
            paramList.setMargins(0, 0, 0, 0);

            // An unknown type leaves the container empty and the title visibility as the last bind
            // left it.
            switch (data.type) {
                case "promo_wide":
                    name.setVisibility(View.GONE);
                    promo_wide(container, this);
                    item.setMargins(0,0,0, GlobalVar.scaleVal(40));
                    break;
                case "promo_standart":
                    name.setVisibility(View.GONE);
                    promo_standard(container, this);
                    item.setMargins(0,0,0,GlobalVar.scaleVal(40));
                    break;
                case "channel":
                    name.setVisibility(View.VISIBLE);
                    channels(container, this);
                    item.setMargins(0,0,0,GlobalVar.scaleVal(40));
                    paramList.setMargins(0, GlobalVar.scaleVal(60), 0, 0);
                    break;
                case "history":
                    // Only the "archive" and "archive_video" templates produce content; "archive"
                    // gets height 227 and a bottom margin of 40, while "archive_video" gets height
                    // 321 and no bottom margin. Any other template leaves an empty row.
                    if (data.template.equals("archive")) {
                        name.setVisibility(View.VISIBLE);
                        paramList.setMargins(0, GlobalVar.scaleVal(60), 0, 0);
                        item.height = GlobalVar.scaleVal(227);
                        item.setMargins(0,0,0,GlobalVar.scaleVal(40));
                        history(container, this);
                    }
                    if (data.template.equals("archive_video")) {
                        name.setVisibility(View.VISIBLE);
                        paramList.setMargins(0, GlobalVar.scaleVal(60), 0, 0);
                        item.height = GlobalVar.scaleVal(321);
                        historyVideo(container, this);
                    }
                    break;
                case "video":
                    name.setVisibility(View.VISIBLE);
                    paramList.setMargins(0, GlobalVar.scaleVal(60), 0, 0);
                    item.setMargins(0,0,0,0);
                    item.height = GlobalVar.scaleVal(321);
                    video(container, this);
                    break;
                case "program":
                    name.setVisibility(View.VISIBLE);
                    paramList.setMargins(0, GlobalVar.scaleVal(60), 0, 0);
                    item.setMargins(0,0,0, GlobalVar.scaleVal(40));
                    item.height = GlobalVar.scaleVal(227);
                    program(container, this);
                    break;
            }
        }
    }

    public HomeAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from Filter.getId; stable ids let RecyclerView keep holders matched to rows
        // across set calls.
        if (mDataSet != null && position < mDataSet.length) {
            return mDataSet[position].getId();
        }
        return super.getItemId(position);
    }

    /**
     * Row removal from the load callbacks also goes through here, which rebinds every visible row.
     */
    public void set(Filter[] data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    /**
     * Compares by identity, so it finds the exact Filter object a callback captured. It returns -1
     * once that object is no longer in mDataSet, for example after set replaced the array or the
     * row was already removed.
     */
    private int indexOfRow(Filter row) {
        for (int i = 0; i < mDataSet.length; i++) {
            if (mDataSet[i] == row) return i;
        }
        return -1;
    }
    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public HomeAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_home_list, parent, false);
        return new HomeAdapter.ItemHolder(v);
    }

    protected void focus(boolean hasFocus, int index, View v, SettingsTypeMenu settingsTypeMenu) {
        TextView title = v.findViewById(R.id.name);
        // ATTENTION items keep their own title color; the others switch between the focus and
        // normal settings colors.
        if (!settingsTypeMenu.type.equals(SettingsTypeMenu.MenuType.ATTENTION)) {
            title.setTextColor(v.getContext().getResources().getColor(
                    hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
        }
        if (hasFocus) {
            GlobalVar.GlobalVars().action("select_menu", index, settingsTypeMenu);
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        holder.update();
    }

    /**
     * Up and down return false, and left and right return true; left also raises "passLeft" with
     * id 0, and isFocus always reports true.
     */
    protected void initList(HorizontalList rv){
        rv.setListDelegate(new ListDelegate(){
            @Override
            public boolean onDown() {
                return false;
            }

            @Override
            public boolean onUp() {
                return false;
            }

            @Override
            public boolean onLeft() {
                Log.i(TAG, "ShowMenu:");
                GlobalVar.GlobalVars().action("passLeft", 0L);
                return true;
            }

            @Override
            public boolean onRight() {
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }

            @Override
            public boolean isFocus() {
                return true;
            }

        });
    }

    /**
     * The bound Filter is captured in row, so a callback arriving after the holder is rebound
     * still removes the right row.
     */
    protected void program(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        HistoryProgram adapter = new HistoryProgram();
        rv.setAdapter(adapter);
        final Filter row = holder.data;
        holder.data.load(new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter filter) {
                // A null filter or a null or empty programs array drops the row; otherwise the
                // programs fill the inner list.
                if (filter != null && filter.programs != null && filter.programs.length > 0)
                    adapter.set(filter.programs);
                else {
                    // Drops this row by copying around it. For example, with 5 rows and position
                    // 2, elements 0–1 and 3–4 fill a new array of 4. The row's position is looked
                    // up again when the callback arrives.
                    int pos = indexOfRow(row);
                    if (pos < 0) return;
                    Filter[] rebuild = new Filter[mDataSet.length-1];
                    System.arraycopy(mDataSet, 0, rebuild, 0, pos);
                    System.arraycopy(mDataSet, pos+1,
                            rebuild, pos, mDataSet.length - pos - 1);
                    set(rebuild);
                }
            }
            // Load errors are ignored, leaving the row with an empty inner list.
            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    /**
     * Ignores the row's Filter and loads recommended videos with argument 0. Whatever arrives is
     * passed to the adapter, without the null check used by the other rows.
     */
    protected void historyVideo(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        final PromoVideo adapter = new PromoVideo();
        rv.setAdapter(adapter);
        Video.recommended(new Video.Loader(){
            @Override
            public void onLoad(Video[] filters) {
                adapter.set(filters);
            }

            @Override
            public void onError(int code, Message message) {
            }
        }, 0);
    }

    /**
     * Shows the Filter's videos. An empty array is passed through and the row is kept, unlike the
     * program and history rows.
     */
    protected void video(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);

        final PromoVideo adapter = new PromoVideo();
        rv.setAdapter(adapter);
        holder.data.load(new Filter.LoaderOn(){
            @Override
            public void onLoad(Filter filter) {
                if (filter != null && filter.videos != null)
                adapter.set(filter.videos);
            }
            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    /**
     * Loads the user's recommended programs with argument 0 rather than the row's Filter, and
     * drops the row on a null or empty result.
     */
    protected void history(ViewGroup container, ItemHolder holder){

        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        final HistoryProgram adapter = new HistoryProgram();
        rv.setAdapter(adapter);
        final Filter row = holder.data;
        Users.recommended( new Program.Loader(){
            @Override
            public void onLoad(Program[] filters) {
                if (filters == null || filters.length == 0) {
                    // Same removal as in program; for example, with 3 rows and pos 0, the first
                    // copy moves nothing and the second moves elements 1–2 into 0–1.
                    int pos = indexOfRow(row);
                    if (pos < 0) return;
                    Filter[] rebuild = new Filter[mDataSet.length-1];
                    System.arraycopy(mDataSet, 0, rebuild, 0, pos);
                    System.arraycopy(mDataSet, pos+1,
                            rebuild, pos, mDataSet.length - pos - 1);
                    set(rebuild);
                } else {
                    adapter.set(filters);
                }
            }
            @Override
            public void onError(int code, Message message) {

            }
        }, 0);

    }

    /**
     * Uses a horizontal grid with span count 2, so channels fill two rows that scroll sideways;
     * the data comes from the user's recommended channels, not from the row's Filter.
     */
    protected void channels(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new GridLayoutManager(view.getContext(), 2, LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        final PromoChannel adapter = new PromoChannel();
        rv.setAdapter(adapter);
        Users.channelsRecommended(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                adapter.set(channels);
            }

            @Override
            public void onError(int code, Message message) {

            }
        });
    }

    /**
     * PromoStandart is held as a PromoWides and fed the Filter's promo_standarts.
     */
    protected void promo_standard(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);
        HorizontalList rv = view.findViewById(R.id.listContainer);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        final PromoWides adapter = new PromoStandart();
        rv.setAdapter(adapter);
        holder.data.load(new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter filter) {
                if (filter != null && filter.promo_standarts != null)
                adapter.set(filter.promo_standarts);
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    /**
     * Auto scroll is turned off for this list only. When promo_wides arrives, the inner list
     * requests focus, and since every rebind reloads the row, this can happen again each time it
     * is bound.
     */
    protected void promo_wide(ViewGroup container, ItemHolder holder){
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View view = inflater.inflate(R.layout.home_promo_wide, container);

        final HorizontalList rv = (HorizontalList)view.findViewById(R.id.listContainer);
        rv.setAutoScroll(false);
        rv.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        initList(rv);
        final PromoWides adapter = new PromoWides();
        rv.setAdapter(adapter);
        holder.data.load(new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter filter) {
                if (filter != null && filter.promo_wides != null) {
                    adapter.set(filter.promo_wides);
                    rv.requestFocus();
                }
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null data set counts as zero rows.
        return mDataSet == null ? 0 : mDataSet.length;
    }

}
