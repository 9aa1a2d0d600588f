/*
 * Main screen of the leanback build. Without sign-in, the intent is passed on to InitAppActivity
 * and this activity finishes. Otherwise the rows fragment is wired: a selection sends
 * "pre_select_object" for the object under focus, and a click goes to open(). The start row set is
 * loaded through RowSets, and createRow builds one BaseRow per row by its content_type; each row
 * loads its own cards, which CardPresenterSelector presents by class. At most one screen lies over
 * the rows: stackFragment, set by showStack and cleared by closeStack. Focus, the back key and
 * several actions check it, and call() drives all of this by action name.
 */
package ag.a24h._leanback.activities;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.activities.fragments.settings.presenter.PurchasesBigPresenter;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.epg.presenters.ChannelsPresenter;
import ag.a24h._leanback.playback.epg.presenters.ContentPlaybackPresenter;
import ag.a24h._leanback.presenters.cards.PromoWidePresenter;
import ag.a24h._leanback.presenters.cards.PromotionBackGroundPresenter;
import ag.a24h._leanback.presenters.cards.PromotionPresenter;
import ag.a24h._leanback.presenters.cards.PurchasesPresenter;
import ag.a24h._leanback.presenters.cards.QuickPacketsPresenter;
import ag.a24h._leanback.presenters.rows.ButtonRow;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalRow;
import ag.a24h._leanback.presenters.rows.HistoryRow;
import ag.a24h._leanback.presenters.rows.PromoWideRow;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

/**
 * Main screen of the leanback build (ActivityManager's main activity): the rows of a row set under
 * the preview (PreviewFragment, with the player behind it), and over them a stack of screens -
 * a content card (ContentFragment) or search (SearchFragment). Deep links arrive here through
 * DeepLinkManger, which calls startMain(), call() and callMain().
 */
public class MainActivity extends CommonV3Activity {
    protected static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The leanback rows under the preview; it may be absent from the layout, so each use checks it
     * for null.
     */
    protected RowsSupportFragment rowsFragment;
    protected ArrayObjectAdapter rowsAdapter;
    protected View home;
    protected View stackContainer;
    protected PlaybackManagerFragment playbackFragment;
    /**
     * The one screen shown over the rows, null while the rows are visible; focusRows,
     * dispatchKeyEvent and "pay_restore_focus" check it.
     */
    protected Fragment stackFragment;
    /**
     * The row set shown last; null means startMain has to load the start row set. "restore_data"
     * and "reload_data" clear it.
     */
    protected RowSetsDetail rowSetsDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Auth.isAuth()) {
            // a link that starts the process goes through the start screen's sign-in, profile and load first
            startActivity(new Intent(getIntent()).setClass(this, InitAppActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_leanback_main);
        home = findViewById(R.id.home);
        stackContainer = findViewById(R.id.stack_container);
        playbackFragment = (PlaybackManagerFragment) getSupportFragmentManager().findFragmentById(R.id.playback_fragment);
        // the frame that promo cards run their destinations with
        HomeAtvFragment.self = playbackFragment;
        rowsFragment = (RowsSupportFragment) getSupportFragmentManager().findFragmentById(R.id.home_rows);
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        if (rowsFragment != null) {
            rowsFragment.setAdapter(rowsAdapter);
            rowsFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // A DataView is unwrapped so that the selection is reported for the object it
                // holds; other items are reported only if they are DataObjects.
                Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
                if (object instanceof DataObject)
                    action("pre_select_object", ((DataObject) object).getId(), (DataObject) object);
            });
            rowsFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof DataObjectAdapter.DataView)
                    open(((DataObjectAdapter.DataView) item).object);
                else if (item instanceof DataObject)
                    open((DataObject) item);
            });
        }
        // The first intent may carry a link; startMain is the runnable handed to DeepLinkManger
        // for it.
        DeepLinkManger.run(getIntent(), this, this::startMain);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the newest intent.
        setIntent(intent);
        // The rows already exist by now, so the runnable is empty.
        DeepLinkManger.run(intent, this, () -> { });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for UpdateManager's request code are passed on to it.
        if (requestCode == UpdateManager.UPDATE_CODE)
            UpdateManager.onRequestPermissionsResult(permissions, grantResults, this, () -> { });
    }

    /**
     * Shows the start row set with nothing over it.
     */
    public void startMain() {
        startMain(null, false);
    }

    /**
     * Shows the start row set; page "search" opens search over it (focus on the keyboard when
     * focus is set).
     */
    public void startMain(String page, boolean focus) {
        Log.i(TAG, "startMain: " + page);
        // Any screen over the rows is closed first, so the rows and the search below start from a
        // clean stack.
        closeStack();
        // The row set loads once; later calls keep the rows already shown until rowSetsDetail is
        // cleared.
        if (rowSetsDetail == null)
            loadStart();
        if ("search".equals(page)) {
            SearchFragment search = new SearchFragment();
            // the row set whose rows answer the search, the first entry RowSets.load adds to the list
            search.setRowSets(new RowSets("search", getString(R.string.menu_search)));
            showStack(search);
            // Focus moves after a delay, once the transaction from showStack has had time to run.
            if (focus) new Handler().postDelayed(search::restoreFocus, 300);
        } else
            Metrics.pageIndex("home");
    }

    /**
     * Loads the start row set, first the list of row sets that names it when it is not known yet.
     */
    protected void loadStart() {
        // The loader is hidden on every answer below; the recursive call shows it again for the
        // second request.
        action("show_main_loader", 0);
        String start = RowSets.getStartRowSet();
        // The name of the start row set comes from the list of row sets; if it is still unknown
        // after the list loads, loading stops instead of repeating.
        if (start == null) {
            RowSets.load(new RowSets.Loader() {
                @Override
                public void onLoad(RowSets[] list) {
                    if (RowSets.getStartRowSet() != null)
                        loadStart();
                    else
                        action("hide_main_loader", 0);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    action("hide_main_loader", 0);
                }
            });
            return;
        }
        RowSets.load(start, new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                showRowSet(detail);
                action("hide_main_loader", 0);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                action("hide_main_loader", 0);
            }
        });
    }

    protected void showRowSet(RowSetsDetail detail) {
        // Remembered so that startMain does not load it again.
        rowSetsDetail = detail;
        rowsAdapter.clear();
        if (detail.rows == null) return;
        int index = 0;
        for (RowSetsDetail.Row row : detail.rows) {
            BaseRow baseRow = createRow(row, index);
            // Only the first row is marked showFirst.
            baseRow.showFirst = index == 0;
            rowsAdapter.add(baseRow);
            // Each row is added empty and then loads its own cards.
            baseRow.load();
            index++;
        }
        focusRows();
    }

    /**
     * The focus goes to the rows (the player's root takes it only in full screen), once they are
     * laid out.
     */
    protected void focusRows() {
        // No focus while a screen is over the rows, or before the rows fragment has a view.
        if (stackFragment != null || rowsFragment == null || rowsFragment.getView() == null)
            return;
        View rows = rowsFragment.getView();
        rows.requestFocus();
        // A second request after layout; it is skipped if a screen opened meanwhile or the player
        // went full screen.
        rows.post(() -> {
            if (stackFragment == null && !ScreenState.isFullScreen())
                rows.requestFocus();
        });
    }

    /**
     * Replaces all rows with this single row; rowSetsDetail keeps the earlier row set, so
     * startMain does not reload it.
     */
    protected void showRow(RowSetsDetail.Row row) {
        rowsAdapter.clear();
        BaseRow baseRow = createRow(row, 0);
        baseRow.showFirst = true;
        rowsAdapter.add(baseRow);
        baseRow.load();
    }

    /**
     * A row of the kind its data asks for.
     */
    protected BaseRow createRow(RowSetsDetail.Row row, int index) {
        HeaderItem header = new HeaderItem(row.getId(), row.title == null ? "" : row.title);
        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenterSelector());
        // The row starts with no cards; BaseRow.load fills the adapter.
        adapter.setData(new DataObject[0]);
        // The row set sends plain rows: the kind of cards comes from content_type (and the
        // promotion template).
        String type = row.content_type == null ? "" : row.content_type;
        // Example: "promotion" with template "promo-wide" gives PromoWideRow, and any other
        // template gives ButtonRow; a null or unknown type gives ContentVerticalRow.
        switch (type) {
            case "channel":
                return new ChannelRow(header, adapter, row, index);
            case "history":
                return new HistoryRow(header, adapter, row, index);
            case "promotion":
                if ("promo-wide".equals(row.template))
                    return new PromoWideRow(header, adapter, row, index);
                return new ButtonRow(header, adapter, row, index);
        }
        return new ContentVerticalRow(header, adapter, row, index);
    }

    protected void removeRow(long id) {
        for (int i = 0; i < rowsAdapter.size(); i++) {
            Object row = rowsAdapter.get(i);
            // Only the first row with this id is removed.
            if (row instanceof BaseRow && ((BaseRow) row).getId() == id) {
                rowsAdapter.removeItems(i, 1);
                return;
            }
        }
    }

    /**
     * Opens a card for content; channels and other objects are started by the player.
     */
    protected void open(DataObject object) {
        // Content opens a card, a ChannelList is sent to "start_object", any other object goes out
        // as "open", and null does nothing.
        if (object instanceof Content) {
            ContentFragment contentFragment = new ContentFragment();
            contentFragment.setContent((Content) object);
            showStack(contentFragment);
        } else if (object instanceof ChannelList) {
            action("start_object", object.getId(), object);
        } else if (object != null) {
            action("open", object.getId(), object);
        }
    }

    /**
     * Plays a content from a link (its library and resume point set), as its card's watch button does.
     */
    protected void play(Content content) {
        // The metadata loads first; the content's own resume point is passed on with it.
        content.metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata metadata) {
                PlaybackManager.getPlaybackManager().playbackMetadata("deeplink", content.resume, metadata, content, true, () -> { }, () -> { });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    protected void showStack(Fragment fragment) {
        // Replacing the container's fragment means a new screen takes the place of the old one
        // rather than stacking on it.
        stackFragment = fragment;
        // the screen over the rows takes their place; the preview behind stays
        if (rowsFragment != null && rowsFragment.getView() != null)
            rowsFragment.getView().setVisibility(View.GONE);
        stackContainer.setVisibility(View.VISIBLE);
        // Allowing state loss lets this run from callbacks that come after the activity's state
        // was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.stack_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Closes the screen over the rows; the rows load if none were (a link opened that screen at the start).
     */
    protected void closeToRows() {
        closeStack();
        // The rows are empty only when no row set was shown yet, so the start row set loads now.
        if (rowsAdapter.size() == 0)
            loadStart();
    }

    protected void closeStack() {
        if (stackFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(stackFragment).commitAllowingStateLoss();
            stackFragment = null;
        }
        // The rows get their visibility and focus back whether or not a screen was open.
        stackContainer.setVisibility(View.GONE);
        if (rowsFragment != null && rowsFragment.getView() != null) {
            rowsFragment.getView().setVisibility(View.VISIBLE);
            rowsFragment.getView().requestFocus();
        }
    }

    @Override
    public void call(String action, long item, JObject object) {
        // The base class handles the action first; the cases below add this screen's handling.
        super.call(action, item, object);
        switch (action) {
            case "start_main":
                startMain();
                break;
            case "restore_data":
            case "reload_data":
                // Clearing the row set makes startMain load it again.
                rowSetsDetail = null;
                startMain();
                break;
            case "show_rowset":
                closeStack();
                if (object instanceof RowSetsDetail) showRowSet((RowSetsDetail) object);
                break;
            case "show_row":
                closeStack();
                if (object instanceof RowSetsDetail.Row) showRow((RowSetsDetail.Row) object);
                break;
            case "remove_row":
                removeRow(item);
                break;
            case "show_search":
                startMain("search", true);
                break;
            case "open":
            case "open_deeplink":
            case "show_more":
                // Content opens its card; a Promotion with a destination runs it on the playback
                // frame set in onCreate.
                if (object instanceof Content) open((DataObject) object);
                else if (object instanceof Promotion && ((Promotion) object).destination != null)
                    ((Promotion) object).destination.run(HomeAtvFragment.self);
                break;
            case "open_episode":
                if (object instanceof Content) open((DataObject) object);
                // The card opens first; "show_episodes" with the item id follows 500 ms later,
                // once the card is up to handle it.
                new Handler().postDelayed(() -> action("show_episodes", item), 500);
                break;
            case "play":
                if (object instanceof Promotion && ((Promotion) object).destination != null)
                    ((Promotion) object).destination.run(HomeAtvFragment.self);
                else if (object instanceof Content)
                    play((Content) object);
                break;
            case "hide_content":
                closeToRows();
                break;
            case "restore_home":
                // "full_screen" hides home, and this shows it again before going back to the rows.
                home.setVisibility(View.VISIBLE);
                closeToRows();
                break;
            case "deep_start":
                home.setVisibility(View.VISIBLE);
                break;
            case "full_screen":
                home.setVisibility(View.GONE);
                break;
            case "showSettings":
                startSettings(item);
                break;
            case "showPackets":
                startPackets(item);
                break;
            case "pay_restore_focus":
                if (stackFragment instanceof StackItem)
                    ((StackItem) stackFragment).restoreFocus();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go first to the full-screen player, then to the screen over the rows, then back
        // closes that screen, and everything else gets the default handling.
        if (ScreenState.isFullScreen() && playbackFragment != null && playbackFragment.dispatchKeyEvent(event))
            return true;
        if (stackFragment instanceof ag.a24h.common.Base24hFragment && stackFragment.isVisible()) {
            if (((ag.a24h.common.Base24hFragment) stackFragment).dispatchKeyEvent(event))
                return true;
        }
        // Back with no screen over the rows falls through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event) && stackFragment != null) {
            closeToRows();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Card presenters of the leanback screens by the class of the card's object (a DataView is
     * looked up by the object it wraps). Spacers (WidthEmpty, HeightEmpty) get an empty card of
     * their size.
     */
    public static class CardPresenterSelector extends PresenterSelector {
        /**
         * Presenters keyed by exact class; getPresenter walks the superclasses to match
         * subclasses.
         */
        private final HashMap<Class<?>, Presenter> presenters = new HashMap<>();

        public CardPresenterSelector() {
            presenters.put(RowSetsDetail.Row.PromotionBackground.class, new PromotionBackGroundPresenter());
            presenters.put(RowSetsDetail.Row.PromotionPromoWide.class, new PromoWidePresenter());
            presenters.put(ag.a24h.api.models.Promotion.class, new PromotionPresenter());
            presenters.put(Content.class, new ContentPlaybackPresenter());
            presenters.put(ChannelList.class, new ObjectPresenter(new ChannelsPresenter()));
            presenters.put(Purchase.class, new PurchasesPresenter());
            presenters.put(QuickPackets.class, new QuickPacketsPresenter());
            presenters.put(PayProduct.class, new PurchasesBigPresenter());
            presenters.put(Subscription.class, new PurchasesBigPresenter());
            presenters.put(Subscription.Packet.class, new PacketPresenter());
            presenters.put(WidthEmpty.class, new SpacePresenter());
            presenters.put(HeightEmpty.class, new SpacePresenter());
        }

        @Override
        public Presenter getPresenter(Object item) {
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            Class<?> c = object == null ? null : object.getClass();
            // Example: an object of a subclass of Content that has no entry of its own is matched
            // at Content and gets ContentPlaybackPresenter.
            while (c != null) {
                Presenter presenter = presenters.get(c);
                if (presenter != null) return presenter;
                c = c.getSuperclass();
            }
            // An unknown class or a null object gets the spacer presenter: an empty card of size
            // 1x1.
            return presenters.get(WidthEmpty.class);
        }

        @Override
        public Presenter[] getPresenters() {
            // Each entry holds its own presenter instance, so all twelve are returned.
            return presenters.values().toArray(new Presenter[0]);
        }
    }

    /**
     * Card of a packet that can be added (the subscriptions page): its name and monthly price.
     */
    public static class PacketPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setFocusable(true);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackgroundResource(R.drawable.item_background);
            // A fixed card of 300x160, scaled for the screen.
            view.setLayoutParams(new ViewGroup.LayoutParams(GlobalVar.scaleVal(300), GlobalVar.scaleVal(160)));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            // The cast holds because the selector hands this presenter only Subscription.Packet
            // objects.
            Subscription.Packet packet = (Subscription.Packet) object;
            ((TextView) viewHolder.view).setText(packet.name + "\n"
                    + viewHolder.view.getContext().getString(R.string.settings_packages_info, String.valueOf(Math.round(packet.price))));
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    /**
     * A card presenter that binds the object itself: rows hold their cards wrapped in DataViews,
     * presenters such as the channel card's take the object.
     */
    public static class ObjectPresenter extends Presenter {
        private final Presenter presenter;

        public ObjectPresenter(Presenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            return presenter.onCreateViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // The wrapped presenter receives the object itself, never the DataView.
            presenter.onBindViewHolder(viewHolder, item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            presenter.onUnbindViewHolder(viewHolder);
        }
    }

    /**
     * Empty, unfocusable card of a spacer's width or height.
     */
    public static class SpacePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = new View(parent.getContext());
            view.setFocusable(false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            // Default 1x1; WidthEmpty sets only the width and HeightEmpty only the height.
            int width = 1, height = 1;
            if (object instanceof WidthEmpty) width = ((WidthEmpty) object).width;
            if (object instanceof HeightEmpty) height = ((HeightEmpty) object).height;
            ViewGroup.LayoutParams params = viewHolder.view.getLayoutParams();
            // A view that already has layout params keeps them with the new size; otherwise new
            // margin params are made.
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(width, height);
            } else {
                params.width = width;
                params.height = height;
            }
            viewHolder.view.setLayoutParams(params);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
