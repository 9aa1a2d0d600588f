/*
 * Builds a home screen of horizontal rows and keeps them filled. loadData fetches the main filters
 * and adds one row per filter. The row's class decides its presenter through the selector made in
 * onActivityCreated. loadData then schedules loadRow for each row, which fetches content by filter
 * type, fills the row's adapter and retries every failed request after 100 ms. For history and
 * channel rows, loadRow records the adapter and index in fields that partUpdate reuses, at most
 * once a second, while "fullUpdate" rebuilds every row.
 */
package ag.a24h.home;

import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.AtvFragment;
import ag.a24h.common.EventsFrame;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

/**
 * Категория главная: каналы, программы, видео, рекомендации, история
 */
public class HomeAtvFragment extends AtvFragment {
    /**
     * Points at the most recently created instance; it is set in onActivityCreated and never
     * cleared here.
     */
    public static EventsFrame self;
    private final static String TAG = HomeAtvFragment.class.getName();

    /**
     * Time in milliseconds of the last refresh that passed the throttle in partUpdate; starting at
     * 0 lets the first call through.
     */
    private long lastTimeUpdate = 0;

    class ChannelListRow extends ListRow {

        ChannelListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    class PromoListRow extends ListRow {

        PromoListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    /**
     * Runs the base handling first, then maps two event names to refreshes; any other name gets
     * only the base handling. "partUpdate" refreshes the recorded history and channel rows, and
     * "fullUpdate" rebuilds every row.
     */
    @Override
    protected void onEvent(String event_name, long id, Intent data) {
        super.onEvent(event_name, id, data);
        switch (event_name) {
            case "partUpdate":
                partUpdate();
                break;
            case "fullUpdate":
                loadData();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports the return with the counter's current value, then increments it
        // (post-increment), before asking for a throttled partial refresh.
        Metrics.back("home", String.valueOf(init_count++));
        super.onActivityResult(requestCode, resultCode, data);
        action("partUpdate", 0);
    }

    /**
     * Refreshes the channel, archive and video history rows in place, using the adapters and
     * indexes stored by loadRow. A request whose row was never loaded still goes out, but its
     * result is dropped because that adapter field is still null. Unlike loadRow, errors here are
     * only reported and not retried.
     */
    private void partUpdate() {
        // Skip refreshes requested less than a second after the previous one
        if (System.currentTimeMillis() - lastTimeUpdate < 1000) return;
        // The timestamp is taken before the requests start, so the one-second window counts from
        // when the refresh was issued, not from when its results arrive.
        lastTimeUpdate = System.currentTimeMillis();

        Users.channelsRecommended(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                if (channelAdapter != null)
                    channelAdapter.setDataIndex(channel_index, channels);
            }

            @Override
            public void onError(int result_id, Message content) {
                GlobalVar.GlobalVars().error(content, 2);
            }
        });

        Users.recommended(new Program.Loader() {
            @Override
            public void onLoad(Program[] data) {
                // Items are flagged as history before they reach the adapter, as loadRow does for
                // the same row.
                for (Program d : data)
                    d.isHistory = true;
                if (programAdapter != null)
                    programAdapter.setDataIndex(program_index, data);
            }

            @Override
            public void onError(int result_id, Message content) {
                GlobalVar.GlobalVars().error(content, 2);
            }
        });

        Video.recommended(new Video.Loader() {
            @Override
            public void onLoad(Video[] data) {
                for (Video d : data)
                    d.isHistory = true;
                if (videoAdapter != null)
                    videoAdapter.setDataIndex(video_index, data);
            }

            @Override
            public void onError(int result_id, Message content) {
                GlobalVar.GlobalVars().error(content, 2);
            }
        }, 0);
    }

    class PromoListRowPresenter extends ListRowPresenter {
        PromoListRowPresenter() {
            // Zoom factor 0 and no focus dimmer: promo cards neither scale nor dim on focus, and
            // shadows are off.
            super(0, false);
            setShadowEnabled(false);
            setHeaderPresenter(new HomeHideHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            super.initializeRowViewHolder(vh);
            ListRowPresenter.ViewHolder view = (ListRowPresenter.ViewHolder) vh;
            view.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(70));
            // The large left padding (400 before scaling) offsets the first promo card from the
            // row's left edge, and cards sit 70 scaled pixels apart.
            view.getGridView().setPadding(GlobalVar.scaleVal(400), 0, 0, 0);
            setHeaderPresenter(new HomeHideHeaderPresenter());
        }
    }

    class ChannelListRowPresenter extends ListRowPresenter {
        ChannelListRowPresenter() {
            super(0, false);
            setShadowEnabled(false);
            setHeaderPresenter(new HomeHideHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            // Shadows are switched on just before the base setup runs, so the grid built for this
            // holder gets them; the flag then stays on for the presenter.
            setShadowEnabled(true);
            super.initializeRowViewHolder(vh);
            ListRowPresenter.ViewHolder view = (ListRowPresenter.ViewHolder) vh;
            // With two grid rows, the horizontal grid fills each column top to bottom, so the
            // first two channels share the leftmost column; the selection listener relies on this.
            view.getGridView().setNumRows(2);
            view.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(14));
            view.getGridView().setVerticalSpacing(GlobalVar.scaleVal(14));
            setHeaderPresenter(new HomeHeaderPresenter());
        }
    }

    class CommonListRowPresenter extends ListRowPresenter {
        CommonListRowPresenter() {
            super(0, false);
            setHeaderPresenter(new HomeHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            super.initializeRowViewHolder(vh);
            setShadowEnabled(false);
        }
    }

    /**
     * Header presenter for rows that should show no title; it hides the header view on every bind.
     */
    class HomeHideHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            super.onBindViewHolder(vh, item);
            RowHeaderPresenter.ViewHolder view = (RowHeaderPresenter.ViewHolder) vh;
            RowHeaderView header = view.view.findViewById(R.id.row_header);
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Header presenter for titled rows: it scales size and margins with GlobalVar.scaleVal, sets a
     * semibold bold font, and shows the header only when its text is non-empty.
     */
    class HomeHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            super.onBindViewHolder(vh, item);
            RowHeaderPresenter.ViewHolder view = (RowHeaderPresenter.ViewHolder) vh;
            RowHeaderView header = view.view.findViewById(R.id.row_header);
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(28));
            header.setPadding(0, 0, 0, 0);
            // The cast requires the header's parent to be a LinearLayout; the negative bottom
            // margin pulls the row content 8 scaled pixels closer to its title.
            LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) view.view.getLayoutParams();
            parms.setMargins(0, 0, 0, -GlobalVar.scaleVal(8));
            // Font resources can be read with getFont only from API 26; older systems load the
            // same font from assets instead.
            if (Build.VERSION.SDK_INT >= 26) {
                header.setTypeface(getResources().getFont(ag.a24h.R.font.opensans_semibold));
                // Applies bold on top of the semibold face just set.
                header.setTypeface(header.getTypeface(), Typeface.BOLD);
            } else {
                if (getActivity() != null)
                    try {
                        // A failure to load the asset is only logged, which leaves the header in
                        // its default typeface.
                        header.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts2/OpenSans-Semibold.ttf"));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
            }
            // Rows whose header text is empty get no visible title line.
            if (header.getText().equals(""))
                header.setVisibility(View.GONE);
            else
                header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses a row presenter by row class; it is built in onActivityCreated and required by
     * loadData, which wraps its rows adapter around it.
     */
    private ClassPresenterSelector mPresenterSelector;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        self = this;

        // The selector must be complete before loadData runs below, since the rows adapter takes
        // it at construction.
        mPresenterSelector = new ClassPresenterSelector();

        // The selector picks a presenter by the row's class: PromoListRow gets the promo
        // presenter, ChannelListRow the channel presenter, a plain ListRow the common one.
        ListRowPresenter presenter = new PromoListRowPresenter();
        mPresenterSelector.addClassPresenter(PromoListRow.class, presenter);
        // Rows of class Filter.promoWides share the same promo presenter.
        mPresenterSelector.addClassPresenter(Filter.promoWides.class, presenter);

        ListRowPresenter lrp = new ChannelListRowPresenter();
        mPresenterSelector.addClassPresenter(ChannelListRow.class, lrp);

        lrp = new CommonListRowPresenter();
        mPresenterSelector.addClassPresenter(ListRow.class, lrp);

        setupUIElements();

        loadData();

        // On each selection, a "select_left" action reports whether focus is at the left edge of
        // its row: 1 means at the edge, 0 means not. Rows with no adapter or no items send
        // nothing.
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (row instanceof ListRow) {
                ListRow r = (ListRow) row;
                if (r.getAdapter() == null) return;
                if (r.getAdapter().size() <= 0) return;
                Object i0 = r.getAdapter().get(0);
                if (item instanceof DataObjectAdapter.DataView) {
                    DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
                    if (data.object instanceof Channel) {
                        // Channel rows span two grid rows, so positions 0 and 1 both sit in the
                        // first column; for example, position 1 sends 1 and position 2 sends 0.
                        GlobalVar.GlobalVars().action("select_left", data.position >= 2 ? 0 :1);
                        return;
                    }
                }
                Log.i(TAG, "select_left:" + String.valueOf(i0 == item ? 1:0));
                // Other rows count as at the edge only when the selected item is the very object
                // at position 0 of the row's adapter, compared by reference.
                GlobalVar.GlobalVars().action("select_left", i0 == item ? 1 : 0);
            }
        });
    }

    /**
     * Adapter and index of the last video history row given to loadRow, read by partUpdate; the
     * adapter is null until that row loads. The two pairs below do the same for the archive and
     * channel rows, and when several rows share a type, the last one loaded wins.
     */
    private DataObjectAdapter videoAdapter;
    private int video_index = 0;
    private DataObjectAdapter programAdapter;
    private int program_index = 0;
    private DataObjectAdapter channelAdapter;
    private int channel_index = 0;

    /**
     * Fetches one row's content by filter type and writes it into the adapter at the given index.
     * History rows use the archive program list when the template is "archive" and the video list
     * otherwise. Channel rows use the recommended channels, and every other type loads the filter
     * itself. Each failure is reported and the same call is retried after 100 ms, with no limit on
     * attempts.
     */
    private void loadRow(int index, Filter filter, DataObjectAdapter adapter) {
        switch (filter.type) {
            case "history":
                if (filter.template.equals("archive")) {
                    programAdapter = adapter;
                    program_index = index;
                    Users.recommended(new Program.Loader() {
                        @Override
                        public void onLoad(Program[] data) {
                            for (Program d : data)
                                d.isHistory = true;
                            adapter.setDataIndex(index, data);
                        }

                        @Override
                        public void onError(int result_id, Message content) {
                            GlobalVar.GlobalVars().error(content, 2);
                            new Handler().postDelayed(() -> loadRow(index, filter, adapter), 100);
                        }
                    });
                } else {
                    video_index = index;
                    videoAdapter = adapter;
                    Video.recommended(new Video.Loader() {
                        @Override
                        public void onLoad(Video[] data) {
                            for (Video d : data)
                                d.isHistory = true;
                            adapter.setDataIndex(index, data);
                        }

                        @Override
                        public void onError(int result_id, Message content) {
                            GlobalVar.GlobalVars().error(content, 2);
                            new Handler().postDelayed(() -> loadRow(index, filter, adapter), 100);
                        }
                    }, 0);
                }
                break;
            case "channel":
                channel_index = index;
                channelAdapter = adapter;
                Users.channelsRecommended(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] data) {
                        adapter.setDataIndex(index, data);
                    }

                    @Override
                    public void onError(int result_id, Message content) {
                        GlobalVar.GlobalVars().error(content, 2);
                        new Handler().postDelayed(() -> loadRow(index, filter, adapter), 100);
                    }
                });
                break;
            default:
                filter.load(new Filter.LoaderOn() {
                    @Override
                    public void onLoad(Filter loaded) {
                        // Branches on the requested filter's type, not the loaded one. Program
                        // rows are filled only with a non-empty list and video rows with any
                        // non-null list. A promo row is filled with whatever array arrives, and
                        // unknown types leave the row untouched.
                        switch (filter.type) {
                            case "program":
                                if (loaded != null && loaded.programs != null && loaded.programs.length > 0)
                                    adapter.setDataIndex(index, loaded.programs);
                                break;
                            case "video":
                                if (loaded != null && loaded.videos != null)
                                    adapter.setDataIndex(index, loaded.videos);
                                break;
                            case "promo_wide":
                                adapter.setDataIndex(index, loaded.promo_wides);
                                break;
                            case "promo_standart":
                                adapter.setDataIndex(index, loaded.promo_standarts);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(int result_id, Message content) {
                        GlobalVar.GlobalVars().error(content, 2);
                        new Handler().postDelayed(() -> loadRow(index, filter, adapter), 100);
                    }
                });
                break;
        }
    }

    /**
     * Rebuilds all rows from scratch: a new rows adapter is set at once and filled when the main
     * filter list arrives. Each call also makes new row adapters, so the adapters stored from an
     * earlier build are replaced as the new rows load.
     */
    private void loadData() {
        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(mPresenterSelector);
        // Without an activity nothing is built, and the current rows adapter stays in place.
        if (getActivity() == null) return;

        // One card presenter selector is shared by the item adapters of all rows in this build.
        CardPresenterSelector cardPresenter = new CardPresenterSelector();

        Filter.mainFilters(new Filter.Loader() {
            @Override
            public void onLoad(Filter[] filters) {
                int index = 0;
                for (Filter filter : filters) {
                    DataObjectAdapter adapter = new DataObjectAdapter(cardPresenter);
                    String name = filter.name;
                    // Promo rows get a null header name, and their presenter hides the header.
                    if (filter.type.equals("promo_standart") || filter.type.equals("promo_wide"))
                        name = null;

                    HeaderItem header = new HeaderItem(filter.id, name);
                    // ChannelListRow and PromoListRow are separate classes only so the presenter
                    // selector can give channel and promo rows their own presenters.
                    if (filter.type.equals("channel"))
                        mRowsAdapter.add(new ChannelListRow(header, adapter));
                    else if (filter.type.equals("promo_standart") || filter.type.equals("promo_wide"))
                        mRowsAdapter.add(new PromoListRow(header, adapter));
                    else
                        mRowsAdapter.add(new ListRow(header, adapter));
                    // The first rows load at once, the rest are staggered
                    int delay = index < 3 ? 0 : index * 200;
                    index++;
                    // The index passed to loadRow is taken after the increment, so it is one more
                    // than the row's position. The first row gets index 1 and no delay, the fourth
                    // (position 3) gets index 4 after 600 ms, and the fifth gets index 5 after 800
                    // ms.
                    int finalIndex = index;
                    new Handler().postDelayed(() -> loadRow(finalIndex, filter, adapter), delay);
                }
            }

            @Override
            public void onError(int result_id, Message msg) {
                // If the filter list fails, the whole build is retried after 500 ms, which creates
                // and sets a fresh rows adapter again.
                new Handler().postDelayed(() -> loadData(), 500);

            }
        });

        // Set before the rows are added, so the list may appear empty until the filter list
        // arrives.
        setAdapter(mRowsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears the padding of the view made by the base class, so the rows use the view's full
        // area.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        if (mMainView != null)
            mMainView.setPadding(0, 0, 0, 0);
        return mMainView;
    }

    private void setupUIElements() {
        // Puts the selection on the first row.
        this.setSelectedPosition(0);
    }
}
