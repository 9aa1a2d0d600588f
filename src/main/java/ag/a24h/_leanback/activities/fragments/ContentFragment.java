/*
 * Drives a TV detail card for one content item: a column of action buttons (buttonsList), a
 * secondary column (subButtonsList), a detail list (moreList) and an overlay of similar items. The
 * integer state decides which column owns D-pad navigation: 1 the buttons, 2 the secondary column,
 * 3 the detail list. focusRight and focusLeft step that state, and focusRow moves the on-screen
 * highlight to match. Button clicks branch on IconMenu.MenuType into playback, payment, favourites
 * or the similar overlay. Most visual changes are broadcast as action events, and page names for
 * Metrics are built by metrics() from showMore and state.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.activities.fragments.content.ButtonsScrollList;
import ag.a24h._leanback.activities.fragments.content.ContentLoader;
import ag.a24h._leanback.activities.fragments.content.SimilarFragment;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.DeeplinkExitDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentFragment extends Base24hFragment implements StackItem {

    protected final static String TAG = "ContentFragment";
    /**
     * These flags are static, so every ContentFragment instance shares them. allowHideCard gates
     * closing the card on back, collapse and deeplink exit. allowMore makes focusRight consume the
     * key without moving. allowSimilar gates some(). payAllow gates pay(Content, boolean).
     * playAllow gates trailer() and playMetaData().
     */
    public static boolean allowHideCard = true, allowMore = true, allowSimilar = true, payAllow = true, playAllow = true;
    protected Content content;
    /**
     * Picks the Metrics prefix in metrics(): "content" when true and "content_similar" when false.
     * It also decides whether the hide_content_system event closes the card.
     */
    protected boolean showMore= false;
    private ContentLoader contentLoader;
    SimilarFragment similarFragment;

    protected Content[] similar;
    protected boolean showSeason = false;

    protected Content.Metadata contentMetadata;
    protected IconMenu currentMenu, mainIconMenu, subCurrentMenu;
    protected Content[] seasons = new Content[]{};
    protected Content[] episodes = new Content[]{};

    /**
     * Navigation level: 1 is the main buttons, 2 is the secondary column and 3 is the detail list.
     * It is changed by description(), seasons(), focusRight(), focusLeft(), dispatchKeyEvent() and
     * the public setter.
     */
    protected int state = 1;
    /**
     * Adapter position of the last selected or clicked main button, as returned by the adapter's
     * getPosition for that menu's id.
     */
    protected int buttonPosition = 0;
    /**
     * Number of scroll steps the description text has been moved down. scrollText(int) scrolls to
     * LineNumber times scaleVal(28) and never lets the count go below zero.
     */
    private int  LineNumber = 0;
    protected FrameLayout detailListFrame, detail, focus2, similarContainer, menuBorder, subMenuLayout, mainDescription, menuContainer;
    protected TextView textDescription;
    protected final ArrayList<IconMenu> iconMenus = new ArrayList<>();
    protected final ArrayList<DataObject> subMenuIconMenus = new ArrayList<>();
    protected Presenter.ViewHolder currentItemViewHolder, moreViewHolder;
    protected ButtonsScrollList buttonsList;
    protected ButtonsList subButtonsList, moreList;
    protected FromState fromState = FromState.home;
    /**
     * Gate for the list listeners, key handling, focusRow and some(). It is cleared while a
     * trailer, playback, the similar overlay or a closing animation owns the screen.
     * restoreFocus(), setActive(true) and hide_similar set it again.
     */
    protected boolean active = true;
    /**
     * Time in milliseconds of the last accepted UP or DOWN move in state 3. focusUP and focusDown
     * share it, so a repeat of either key arriving within 10 ms of the last move is swallowed.
     */
    private long upTime = 0;
    /**
     * Direction of the last description scroll. It starts at 1, so the first UP press only sets it
     * to 0 and refreshes the scrims. A second UP press sets it to -1 and actually scrolls.
     * Reversing direction therefore always costs one extra press.
     */
    private int dx = 1;
    /**
     * scrollText(int) returns at once while this is above 5. The shown code never changes it from
     * 0.
     */
    protected int needScroll = 0;
    /**
     * Playback snapshot handed back with the return_playback action when the card was opened from
     * playback (fromState playback) and is then closed.
     */
    protected SaveState saveState;


    public Content getContent() {
        return content;
    }

    public boolean getShowMore() {
        return showMore;
    }
    public void setShowMore(boolean s) {
        showMore = s;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setContentMetadata(Content.Metadata metaData) {
        this.contentMetadata = metaData;
    }

    public boolean getShowSeason() {
        return showSeason;
    }

    public void setShowSeason(boolean b) {
        showSeason = b;
    }

    /**
     * Builds the page name reported to Metrics. It is "similar" while the overlay fragment exists
     * and its container is showing. Otherwise the prefix depends on showMore and the suffix on
     * state. For example, showMore true with state 3 gives "content_episodes", and state 2 appends
     * "_" plus the main menu's own metrics string. State 1 adds nothing.
     */
    public String metrics(){
        if (similarFragment != null && similarContainer.getVisibility() == View.VISIBLE)
            return "similar";

        String metrics = showMore ? "content" : "content_similar";
        switch (state) {
            case 2:
                metrics += "_" + mainIconMenu.metrics();
                break;
            case 3:
                metrics += "_episodes";
            break;
        }
        return metrics;
    }

    /**
     * Hides the focus highlight and then, on the next 10 ms tick, focuses the first button; at
     * this point that is the placeholder added in onCreateView. It then hands this fragment to the
     * shared ContentLoader and hides the main loader.
     */
    protected void load() {
        action("focus_show", 0);
        mMainView.requestFocus();

        new Handler().postDelayed(() -> {
            if (buttonsList.getVerticalGridView() != null) {
                buttonsList.getVerticalGridView().requestFocus();
                // focusButtons retries for about 100 ms, because the grid may not have bound a
                // view holder for the first item yet.
                if (iconMenus.size() > 0)
                    focusButtons(iconMenus.get(0));
            }
        }, 10);

        // The loader reference is kept so that hideSystem() and onDetach() can cancel a load that
        // is still running.
        contentLoader = ContentLoader.getInstance();
        contentLoader.load(this);

        action("hide_main_loader", 0);
    }

    public void setSeasons(Content[] seasons) {
        this.seasons = seasons;
    }
    public void setEpisodes(Content[] episodes) {
        this.episodes = episodes;
    }

    public ButtonsScrollList getButtonsList() {
        return buttonsList;
    }

    public void setState( int state){
        this.state = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_content, container, false);
        mMainView.requestFocus();
        init();
        mainDescription = mMainView.findViewById(R.id.main_description);
        textDescription = mMainView.findViewById(R.id.text_description);
        subMenuLayout = mMainView.findViewById(R.id.sub_menu_layout);
        menuBorder = mMainView.findViewById(R.id.menu_border);
        // The three lists are child fragments found by id in the inflated layout. Each may be
        // null, and the null checks in this method, setup() and setupMoreList() cover that case.
        buttonsList = (ButtonsScrollList) getChildFragmentManager().findFragmentById(R.id.buttonList);
        moreList = (ButtonsList) getChildFragmentManager().findFragmentById(R.id.detailList);
        detail = mMainView.findViewById(R.id.detail);
        detailListFrame = mMainView.findViewById(R.id.detailListFrame);
        focus2 = mMainView.findViewById(R.id.focus2);
        similarContainer = mMainView.findViewById(R.id.similar);
        menuContainer = mMainView.findViewById(R.id.menu_container);

        if (buttonsList != null) {

            iconMenus.clear();

            // A single empty IconMenu stands in until show() fills the real buttons, so the grid
            // has one row for load() to focus.
            iconMenus.add(new IconMenu());

            ((DataObjectAdapter)buttonsList.getAdapter()).setData(iconMenus.toArray(new IconMenu[0]));
            // Selection is ignored while inactive. Otherwise it moves the highlight, records the
            // menu, and after one second calls selectButtons with whatever currentMenu is by then.
            // During fast scrolling each delayed call therefore acts on the latest menu, and
            // repeats for the same id stop at the early return in selectButtons.
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (active && item instanceof IconMenu) {
                    focusRow();
                    IconMenu iconMenu = (IconMenu) item;
                    currentMenu = iconMenu;

                    buttonPosition = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(currentMenu.getId());
                    currentItemViewHolder = itemViewHolder;
                    if (content != null) {

                        Log.i(TAG, "select IconMenu:" + iconMenu.name + " row: " + content.getId());

                        new Handler().postDelayed(() -> {
                            selectButtons(currentMenu);
                        }, 1000);
                    }
                }
            });
            // Clicks are not gated by active, unlike selection. They record the position and view
            // holder that restoreFocus and pay later rely on, and then run clickMenu.
            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof IconMenu) {
                    IconMenu iconMenu = (IconMenu) item;
                    buttonPosition = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(iconMenu.getId());
                    Log.i(TAG, "click IconMenu:" + iconMenu.name);
                    currentItemViewHolder = itemViewHolder;
                    clickMenu(iconMenu);
                }
            });
        }
        // setup() runs after buttonsList has been resolved. subButtonsList and moreList must be
        // configured before load() can trigger selectButtons, which uses their adapters.
        setup();
        if (content != null)
            load();
        return mMainView;
    }

    /**
     * Takes over UP and DOWN only when the secondary column shows the description (state 2 with
     * the description menu). It returns true so that dispatchKeyEvent stops there and the grids
     * never see those keys.
     */
    protected boolean scrollText(KeyEvent event) {
        if (state == 2 && IconMenu.MenuType.getValue(mainIconMenu.getId()).equals(IconMenu.MenuType.description)) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    dx = dx > 0 ? 0 : -1;
                    scrollText(dx);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    dx = dx < 0 ? 0 : 1;
                    scrollText(dx);
                    return true;
            }
        }
        return false;
    }

    /**
     * Configures the secondary column: its padding, its alignment and its listeners. It then
     * configures the detail list through setupMoreList().
     */
    protected void setup() {

        subButtonsList = (ButtonsList) getChildFragmentManager().findFragmentById(R.id.subButtonList);
        if (subButtonsList != null) {
            VerticalGridView vg =subButtonsList.getVerticalGridView();
            if (vg != null) {
                vg.setPadding(0, GlobalVar.scaleVal(0), 0, GlobalVar.scaleVal(5 * 144));
                vg.setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            }

            // In state 2, moving through the secondary column re-syncs the detail list, for
            // example to that season's episodes. The focus_season event is logged only when the
            // row really holds focus, so selections made in code through setSelectedPosition do
            // not produce an event.
            subButtonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (active && item instanceof IconMenu) {

                    IconMenu iconMenu = (IconMenu) item;
                    subCurrentMenu = iconMenu;

                    Log.i(TAG, "IconMenu:" + iconMenu.name);
                    focusSubBorder();

                    if (state == 2) {
                        selectSubButtons(subCurrentMenu);

                        if (itemViewHolder != null && itemViewHolder.view.isFocused())
                            Metrics.event("focus_season", iconMenu.getId());
                    }
                }
            });
            // A click in state 2 on a focused row logs click_season and moves into the detail
            // list, going from state 2 to 3 through focusRight.
            subButtonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof IconMenu) {
                    IconMenu iconMenu = (IconMenu) item;
                    Log.i(TAG, "IconMenu:" + iconMenu.name);
                    if (state == 2 && itemViewHolder != null && itemViewHolder.view.isFocused()) {
                        Metrics.event("click_season", iconMenu.getId());
                        focusRight();
                    }

                }
            });
        }

        setupMoreList();
    }

    /**
     * Scrolls the description in steps of scaleVal(28) and shows or hides the top and bottom
     * scrims. Take text 400 tall, a container 300 tall and a scale of 1. Pressing down moves
     * LineNumber from 0 to 4, each time while scrollY is below 100. The last scrollTo asks for
     * 112, and ScrollView clamps that to 100. The next press fails the check, and dx becomes 0.
     */
    private void scrollText(int dx){
        ScrollView scrollContainer = mMainView.findViewById(R.id.scrollContainer);

        if (needScroll > 5)
            return;

        Log.i(TAG, "dx: " + dx);

        int value = GlobalVar.scaleVal(4 * 7);

        if (dx > 0) {
            if (scrollContainer.getScrollY() < textDescription.getHeight() - scrollContainer.getHeight()){
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber * value);
            }
            else
                dx=0;
        }
        // Scrolling up is not limited by scroll position, only by LineNumber staying at zero or
        // above.
        if (dx < 0){
            LineNumber--;
            if (LineNumber < 0)
                LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber * value);
        }
        Log.i(TAG, ">dx: " + dx + " needScroll: " + needScroll + " LineNumber: " + LineNumber + " textHeight: " + textDescription.getHeight() + " scroll: " + scrollContainer.getScrollY() + " height: " + scrollContainer.getHeight());
        // The top scrim hides at LineNumber 0, and the bottom scrim hides once the visible bottom
        // reaches the text height. A call with dx 0 therefore only refreshes both scrims.
        mMainView.findViewById(R.id.scrim_up).setVisibility(LineNumber == 0 ? View.GONE : View.VISIBLE);
        mMainView.findViewById(R.id.scrim_down).setVisibility(scrollContainer.getScrollY() + scrollContainer.getHeight() >= textDescription.getHeight() ? View.GONE : View.VISIBLE);
    }

    /**
     * Configures the detail grid's spacing, padding and alignment and installs its listeners.
     * selectButtons() and clickContent() call it again after the data changes. It does nothing
     * until the grid view exists.
     */
    protected void  setupMoreList() {

        if (moreList != null && moreList.getVerticalGridView() != null) {
            Log.i(TAG, "setupMoreList");

            moreList.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(40));
            moreList.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(0), 0, GlobalVar.scaleVal(5 * 140));
            moreList.getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(168));

            moreList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

                // A bare Content row re-syncs the secondary column from the card's own content
                // field, not from the row itself.
                if (item instanceof Content)
                    focusSeason(content);

                // Rows bound through the adapter index arrive as DataView wrappers. Episodes move
                // the season column to their season, and people move the role column to their
                // role.
                if (item instanceof DataObjectAdapter.DataView) {
                    DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                    if (dataView.object instanceof Content) {
                        Content content = (Content) dataView.object;
                        if (itemViewHolder != null) {
                            if (itemViewHolder.view.isFocused())
                                Metrics.event("focus_episode", content.getId());
                        }
                        focusSeason(content);
                    }
                    if (dataView.object instanceof People) {
                        focusPeople((People) dataView.object);
                    }
                }
            });
            // The clicked view holder is kept so that restoreFocus and a cancelled pay dialog for
            // an episode can put focus back on the same row.
            moreList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
               moreViewHolder = itemViewHolder;
                if (item instanceof DataObjectAdapter.DataView) {
                    DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                    if (dataView.object instanceof Content) {
                        Content content = (Content) dataView.object;
                        // click_episode is logged only while the current Metrics page is the
                        // episodes page, which metrics() produces for showMore true in state 3.
                        if ("content_episodes".equals(Metrics.getCurrentPage()))
                            Metrics.event("click_episode", content.getId());
                        clickContent(content);
                    }
                }
            });
        }
        else
            Log.i(TAG, "setupMoreList - skip");


    }

    /**
     * Acts on a detail-list row according to the main menu. For seasons it loads the episode's
     * metadata with keys blocked until the answer arrives. It then either opens payment or starts
     * playback. For similar items it fires show_more with the item. Other menu types do nothing.
     */
    protected void clickContent(Content content) {
        IconMenu.MenuType menuType = IconMenu.MenuType.getValue(mainIconMenu.getId());
        setupMoreList();
        switch (menuType){
            case seasons: {
                if (!PlaybackManagerFragment.noPlay) {
                    WinTools.blockKeyEvents(true);
                    content.metadata(new Content.Metadata.Loader() {
                        @Override
                        public void onLoad(Content.Metadata md) {

                            WinTools.blockKeyEvents(false);

                            // An unpurchased episode goes to pay(content). That overload has
                            // isRoot false, so a cancelled payment refocuses the clicked episode
                            // row rather than the first button.
                            if (!md.isPurchased) {
                                pay(content);
                            } else {
                                if (md.streamUsing != null && md.streamUsing.content != null) {
                                    // Copies the clicked episode's parent onto the content being
                                    // streamed, if the metadata names one, before playback starts.
                                    md.streamUsing.content.setParent(content.getParent());
                                }
                                playMetaData(md, content);
                            }

                        }

                        @Override
                        public void onError(int code, Message message) {
                            // Keys are unblocked first, so that a failure never leaves input
                            // blocked. The alert and the global error are shown only while the
                            // fragment is still attached to an activity.
                            WinTools.blockKeyEvents(false);
                            if (getActivity() != null) {
                                Metrics.page("playback_content_error", content.getId());
                                if (WinTools.CurrentActivity() != null) {

                                    String text = message == null ?
                                            WinTools.getString(R.string.error_playback_url) :
                                            message.getMessage();

                                    BaseDialog.alert(content.name, text,
                                            WinTools.getString(R.string.bt_close), new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    Metrics.back(metrics());
                                                }
                                                @Override
                                                public void onCancel() {
                                                    Metrics.back(metrics());
                                                }
                                            }).show();
                                }
                                GlobalVar.GlobalVars().error(new Message(new Message.Error(
                                        ContentFragment.this.getString(R.string.not_found))), 4);

                            }

                        }
                    });
                }
            } break;
            case same: {
                action("show_more", content.getId(), content);
            } break;
        }
    }

    /**
     * Selects the secondary-column row whose person role matches. The loop does not stop at a
     * match, so with duplicate roles the last match ends up selected. It assumes every adapter row
     * is an IconMenu holding a People.
     */
    protected void  focusPeople(People person) {
        IconMenu[] person_old = (IconMenu[]) ((DataObjectAdapter)subButtonsList.getAdapter()).getData();
        int pos = 0;
        for (IconMenu iconMenu: person_old) {
            People old = (People) iconMenu.content;
            if (old.role.equals(person.role)) {
                Log.i(TAG, "season:" + content.season + " id:" + content.getStringId() + " pos: " + pos);
                subButtonsList.setSelectedPosition(pos);
            }
            pos++;
        }
    }

    /**
     * Moves the secondary column to the given content's season, using the index of the first entry
     * in seasons whose season number matches as the grid position. Content with a season of 0 or
     * less leaves the selection as it is.
     */
    protected void focusSeason(Content content) {

        if (content.season > 0) {
            Log.i(TAG, "season:" + content.season);
            int pos = 0;
            for (Content content_old : seasons) {
                if (content_old.season == content.season) {
                    Log.i(TAG, "season:" + content.season + " id:" + content.getStringId() + " pos: " + pos);
                    subButtonsList.setSelectedPosition(pos);
                    return;
                }
                pos++;
            }
        }

    }

    /**
     * Keeps the detail list in step with the secondary-column row, according to the main menu
     * type. Seasons scroll to the first episode of that season. Actors select by role, looking in
     * the detail list as a people list in state 2 or as a role list in state 3. Similar items
     * reload the similar list. Every other type clears the list.
     */
    protected void selectSubButtons(IconMenu iconMenu) {
        IconMenu.MenuType buttonsObjectType = IconMenu.MenuType.getValue(mainIconMenu.getId());
        DataObjectAdapter   o_adapter = (DataObjectAdapter) moreList.getAdapter();
        switch (buttonsObjectType){
            case seasons:
            case season:
                focusSeason(((Content) iconMenu.content).season);
            break;
            case actors: {
                People person = (People) iconMenu.content;
                if(state == 2) {
                    focusPeoples(person);
                }
                if(state == 3) {
                    focusProfileType(person);
                }
            } break;
            case same: {
                o_adapter.setData(similar);
            } break;
            default: {

                o_adapter.setData(new DataObject[0]);

            }
        }
    }

    /**
     * Assumes the detail list holds People wrappers, as set by selectButtons for actors, and
     * selects the first row whose role matches.
     */
    protected void focusPeoples(People person){
        Log.i(TAG, "role: " + person.role);

        DataObjectAdapter.DataView[] objects = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) moreList.getAdapter()).getData();
        int pos = 0;
        for (DataObjectAdapter.DataView object: objects) {
            People p = (People) object.object;
            if (p.role.equals(person.role)){
                moreList.getVerticalGridView().setSelectedPosition(pos);
                Log.i(TAG, "position: " + pos + " name: " + person.role);
                break;
            }
            pos++;
        }
    }
    /**
     * Same search as focusPeoples, but here each row wraps an IconMenu whose content is a People.
     */
    protected void focusProfileType(People person){
        Log.i(TAG, "season_id: " + person.role);
        DataObjectAdapter.DataView[] objects = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) moreList.getAdapter()).getData();
        int pos = 0;
        for (DataObjectAdapter.DataView object: objects) {
            IconMenu iconMenu = (IconMenu) object.object;
            People p = (People) iconMenu.content;
            if (p.role.equals(person.role)){
                moreList.getVerticalGridView().setSelectedPosition(pos);
                Log.i(TAG, "position: " + pos + " name: " + content.name);
                break;
            }
            pos++;
        }
    }

    /**
     * Selects the first episode of the given season. Rows that are not Content, such as the spacer
     * that selectButtons puts first, are still counted. For data [spacer, s1e1, s1e2, s2e1] and
     * season 2 the result is position 3.
     */
    protected void focusSeason(int season_id) {
        Log.i(TAG, "season_id: " + season_id);
        DataObjectAdapter.DataView[] objects = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) moreList.getAdapter()).getData();
        int pos = 0;
        for (DataObjectAdapter.DataView object: objects) {
            if (object.object instanceof Content) {
                Content content = (Content) object.object;
                if (content.season == season_id){
                    moreList.getVerticalGridView().setSelectedPosition(pos);
                    Log.i(TAG, "position: " + pos + " name: " + content.name);
                    return;
                }
            }
            pos++;
        }
    }

    public void focusButtons(IconMenu iconMenu) {
        focusButtons(iconMenu, 0);
    }

    /**
     * Tries up to 10 times, 10 ms apart, to focus the button whose stable item id equals the menu
     * id, because the grid may not have bound it yet. On success it fills the other lists through
     * selectButtons. A pending showSeason flag is then consumed once by clicking the same menu 100
     * ms later.
     */
    protected void focusButtons(IconMenu iconMenu, int cnt) {
        try {
            if (cnt < 10 && active) {
                RecyclerView.ViewHolder viewHolder = buttonsList.getVerticalGridView().findViewHolderForItemId(iconMenu.getId());
                Log.i(TAG, "focus:" + iconMenu.getId() + " key:" + key + " viewHolder: " + viewHolder);

                if (viewHolder != null) {
                    if (viewHolder.itemView.isFocused() || viewHolder.itemView.requestFocus()) {

                        Log.i(TAG, "focus: Ok");

                        selectButtons(iconMenu);

                        if (showSeason) {
                            showSeason = false;
                            new Handler().postDelayed(() -> clickMenu(iconMenu), 100);
                        }
                        return;
                    }
                    Log.i(TAG, "focus: noFocus");
                }
                new Handler().postDelayed(() -> focusButtons(iconMenu, cnt+1), 10);
            }
        }catch (NullPointerException e){
        e.printStackTrace();}
    }

    protected void selectButtons(IconMenu iconMenu){
        selectButtons(iconMenu, false);
    }

    /**
     * Rebuilds the secondary column and the detail list for a main menu. Unless clicked is true,
     * reselecting the current main menu is a no-op. The detail grid is reset to width
     * scaleVal(468) and only the actors case narrows it. The focus_ event is logged only in state
     * 1, only for a change of menu, and only when the type's metrics is not "none".
     */
    protected void selectButtons(IconMenu iconMenu, boolean clicked){
        Log.i(TAG, "selectButtons: " + iconMenu.getId());
        if (!clicked && mainIconMenu != null && mainIconMenu.getId() == iconMenu.getId())
            return;

        Log.i(TAG, "selectButtons: " + iconMenu.getId() + " start");

        IconMenu.MenuType menuType = IconMenu.MenuType.getValue(iconMenu.getId());
        DataObjectAdapter   o_adapter = (DataObjectAdapter) moreList.getAdapter();
        moreList.getVerticalGridView().getLayoutParams().width = GlobalVar.scaleVal(156 * 3);
        subMenuIconMenus.clear();
        if (mainIconMenu == null || (iconMenu.getId() != mainIconMenu.getId()))
            if (!"none".equals(menuType.metrics()))
            if (state == 1)
                Metrics.event("focus_" + menuType.metrics());

        // mainIconMenu is set before the switch because metrics(), selectSubButtons and focusRight
        // all read it to decide the current type.
        mainIconMenu = iconMenu;

        switch (menuType) {
            case seasons: {
                Log.i(TAG, "episodes: " + episodes.length);
                if (episodes.length > 0) {

                    // A spacer of height scaleVal(120) goes first, so the first episode sits at
                    // position 1. That matches seasons() selecting position 1 and focusUP refusing
                    // to move above it.
                    ArrayList<DataObject> result = new ArrayList<>();
                    result.add(new HeightEmpty(-1, GlobalVar.scaleVal(120)));

                    result.addAll(Arrays.asList(episodes));
                    o_adapter.setDataIndex(result.toArray(new DataObject[0]));
                } else {
                    o_adapter.setDataIndex(episodes);
                }
                for( Content season: seasons){
                    String title = "";
                    // Only entries whose content_type is "season" become secondary rows, and only
                    // while attached to an activity, since getString needs the fragment's context.
                    switch(season.content_type) {
                        case "season":
                            if(getActivity() != null) {
                                title = getString(R.string.season_n, season.season);
                                subMenuIconMenus.add(new IconMenu(season.getId(), title, season ));
                            }
                            break;
                    }
                }
            }
            break;
            case actors: {
                // The secondary column lists the person types and the detail list lists the
                // people. The narrower width scaleVal(382) replaces the default set above.
                subMenuIconMenus.addAll(Arrays.asList(content.getPersonTypes()));
                People[] persons =  content.getPerson();
                for (People person: persons)
                    Log.i(TAG, ">id:" + person.id + " name:" + person.person.name);

                moreList.getVerticalGridView().getLayoutParams().width = GlobalVar.scaleVal(156 * 2 + 70);
                o_adapter.setDataIndex(persons);
            }
            break;
            case schedule:
            case library:
            case fav: {
                o_adapter.setData(new DataObject[0]);
            } break;
            case same: {
                if (getContext() != null) {
                    subMenuIconMenus.add(new IconMenu(IconMenu.MenuType.same.index(),
                            getContext().getString(R.string.icon_menu_title_some),
                            R.drawable.menu_some ));

                    // The similar list is shown only if it has already been loaded and is not
                    // empty. Otherwise the detail list keeps its previous data.
                    if (similar != null && similar.length > 0)
                        o_adapter.setDataIndex(similar);
                }
            }
            break;
            case description: {

                // Three spacers with ids 0, -1 and -2 push the description entry to position 3.
                // The delayed task selects exactly that position and then refreshes the scrims
                // once the grid has the new data.
                subMenuIconMenus.add(new HeightEmpty(0, 53));
                subMenuIconMenus.add(new HeightEmpty(-1, 53));
                subMenuIconMenus.add(new HeightEmpty(-2, 53));

                subMenuIconMenus.add(new IconMenu(IconMenu.MenuType.description.index(),
                        WinTools.getContext().getString(R.string.icon_menu_title_description),
                        content ));
                Log.i(TAG, "subObjects: " + subMenuIconMenus.size());

                new Handler().postDelayed(() -> {
                    VerticalGridView vg = subButtonsList.getVerticalGridView();

                    if (vg != null) {
                        vg.setSelectedPosition(3);
                        scrollText(0);
                    }
                }, 10);
            }
            break;
        }
        Log.i(TAG, "subMenuIconMenus: " + subMenuIconMenus.size());
        ((DataObjectAdapter) subButtonsList.getAdapter()).setData(subMenuIconMenus.toArray(new DataObject[0]));

        VerticalGridView vg = subButtonsList.getVerticalGridView();

        if(vg != null){
            // This alignment is applied after every data change, so the secondary column keeps the
            // same position whatever menu filled it.
            vg.setWindowAlignmentOffset(-GlobalVar.scaleVal(26));
            vg.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        }
        setupMoreList();
    }

    /**
     * Marks the card inactive before asking for the trailer, so its listeners and keys stay quiet
     * until restoreFocus or setActive(true) runs.
     */
    protected void trailer() {
        if (playAllow && !PlaybackManagerFragment.noPlay) {
            active = false;
            action("play_trailer", content.getId(), content);
        }
    }

    /**
     * Toggles the favourite. An existing favourite record is deleted by its id, otherwise the
     * content is added. The delete path reloads the favourite state on success and on error. The
     * add path reloads it only on success, and its loader is hidden by loadFavor.
     */
    protected void fav() {
        if (contentMetadata != null && contentMetadata.favorite != null) {
            action("show_main_loader", 0);
            Users.favoritesDelete(contentMetadata.favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content c) {
                    loadFavor();
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int code, Message message) {
                    loadFavor();
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        } else if (content != null) {
            action("show_main_loader", 0);
            Users.favorites(content, new Content.LoaderOne() {
                @Override
                public void onLoad(Content c) {
                    loadFavor();
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }

    /**
     * Renames the fav button and swaps its icon to match contentMetadata.favorite, then refreshes
     * the grid. It dereferences contentMetadata, so it must only run after metadata has loaded, as
     * it does from loadFavor.
     */
    protected void showFav() {
        DataObjectAdapter adapter = (DataObjectAdapter) buttonsList.getAdapter();
        if (adapter != null) {
            IconMenu favButton = (IconMenu) adapter.get(adapter.getPosition(IconMenu.MenuType.fav.index()));
            if (favButton != null) {
                if (getContext() != null)
                    favButton.setName(getContext().getString(contentMetadata.favorite == null ? R.string.icon_menu_title_fav : R.string.icon_menu_title_fav_remove));
                if (contentMetadata.favorite == null)
                    favButton.setIcon(R.drawable.menu_fav);
                else
                    favButton.setIcon(R.drawable.menu_fav_remove);
            }
            adapter.notifyChangedData();
        }
    }

    /**
     * Asks for the current favourite record. When the fragment is still attached and metadata
     * exists, it stores the record and redraws the button. The main loader is hidden only on that
     * path or on error.
     */
    protected void loadFavor() {
        if (content != null)
            content.isFavorite(new Favorite.LoaderOne() {
                @Override
                public void onLoad(Favorite favorite) {
                    if (getActivity() != null) {
                        Log.i(TAG, "favorite: " + (favorite == null ? null : favorite.id));
                        if (contentMetadata != null) {
                            contentMetadata.favorite = favorite;
                            Log.i(TAG, "favorite:" + (contentMetadata.favorite == null));
                            showFav();
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
    }

    /**
     * Chooses the resume point from the metadata's history. A non-zero history on the content
     * itself takes precedence: history 300 with content 0 resumes at 300, while content 120
     * resumes at 120. Of the two callbacks passed to the playback manager, the first hides the
     * loader and deactivates the card. The second hides the loader and reports this page as the
     * one returned to.
     */
    protected void playMetaData(Content.Metadata metaData, Content content) {
        if (metaData == null)
            return;

        long seconds = metaData.history != null ? metaData.history.seconds : 0;
        long historySecond = content.getHistorySecond();
        if (historySecond != 0)
            seconds = historySecond;

        if (playAllow) {
            action("show_main_loader", 0);
            PlaybackManager.getPlaybackManager().playbackMetadata(metrics(), seconds, metaData, content, true, () -> {
                action("hide_main_loader", 0);
                active = false;
            }, () -> {
                action("hide_main_loader", 0);
                Metrics.back(metrics());
            });
        }
    }

    // Нажатие на кнопку
    protected void clickMenu(IconMenu menuItem) {

        // Click events are logged only from the main buttons (state 1). The switch then sends
        // playable and action types to their handlers. Seasons, description, actors and any other
        // type rebuild the lists with clicked set to true and move right into them.
        if (state == 1)
            Metrics.event("click_" + menuItem.metrics());

        switch (IconMenu.MenuType.getValue(menuItem.getId())){
            case trailer: {
                trailer();
            } break;
            case schedule:
            case library: {
                if (!PlaybackManagerFragment.noPlay)
                    playMetaData(contentMetadata, content);
            } break;
            case pay: {

               if(!PlaybackManagerFragment.noPlay)
                   pay();

            } break;
            case fav:{
                fav();
            } break;
            case same: {
                some();
            } break;
            default: {
                selectButtons(menuItem, true);
                Log.i(TAG, "focusRight");
                focusRight();
            } break;
        }
    }

    /**
     * Selects the seasons button and moves into the episodes 100 ms later. If the button is not
     * built yet, it polls every 100 ms while metadata is still missing or the content has child
     * contents. Loaded metadata with no child contents ends the polling.
     */
    protected void showEpisodes(){
        int position = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(IconMenu.MenuType.seasons.index());
        Log.i(TAG, "seasons position: " + position);
        if (position >=0 ){
            mainIconMenu = (IconMenu) buttonsList.getAdapter().get(position);
            buttonsList.getVerticalGridView().setSelectedPosition(position);
            new Handler().postDelayed(this::focusRight, 100);
        } else {
            if (contentMetadata == null ||
                    (content.contents != null && content.contents.length >0))
                new Handler().postDelayed(this::showEpisodes, 100);
       }
    }

    /**
     * Does nothing unless allowed and active. The first call loads the similar list with the card
     * set inactive, and an error makes it active again. Once the list is known, it selects the
     * similar button, fades in the border and the overlay, and adds a SimilarFragment if none
     * exists yet. The fragment's show() is called after 400 ms.
     */
    protected void some(){

        if (allowSimilar && active) {
        if (content != null)
            if (similar == null) {
                active = false;
                content.similar(new Content.Loader() {
                    @Override
                    public void onLoad(Content[] c) {
                        similar = c;
                        some();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        active = true;
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                });
            } else {
                int position = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(IconMenu.MenuType.same.index());
                Log.i(TAG, "position: " + position);
                buttonsList.getVerticalGridView().setSelectedPosition(position);
                active = false;
                menuBorder.setAlpha(0);
                menuBorder.setVisibility(View.VISIBLE);
                menuBorder.animate().alpha(1).setDuration(300).start();
                Metrics.page("similar", content.getId());
                if (similarFragment == null) {
                    // commitAllowingStateLoss lets the fragment be added even after the host's
                    // state has been saved. The IllegalArgumentException is caught so that a
                    // failed add does not crash the card.
                    try {
                        similarFragment = new SimilarFragment();
                        similarFragment.setContents(similar);
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.similar, similarFragment)
                                .commitAllowingStateLoss();
                    }catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }
                action("logo_state", 0);
                action("hide_preview_image", 0);
                new Handler().postDelayed(() -> {
                    if (similarFragment != null) similarFragment.show();
                }, 400);
                similarContainer.setAlpha(0);
                similarContainer.setVisibility(View.VISIBLE);
                similarContainer.animate().alpha(1).setDuration(300).translationY(0).start();
            }
        }
    }

    /**
     * Slides the overlay down by scaleVal(720) over 300 ms. When the animation ends it hides the
     * overlay, reports the return to this page if Metrics is elsewhere, refocuses the similar
     * button and redraws the highlight.
     */
    protected void hideSimilar(){
        similarContainer.animate().alpha(0).setDuration(300).translationY(GlobalVar.scaleVal(720)).start();
        new Handler().postDelayed(() -> {
           similarContainer.setVisibility(View.GONE);
            if (!metrics().equals(Metrics.getCurrentPage()) && content !=null)
                Metrics.back(metrics(), content.getId());
            buttonsList.getVerticalGridView().requestFocus();
            RecyclerView.ViewHolder viewHolder = buttonsList.getVerticalGridView().findViewHolderForItemId(IconMenu.MenuType.same.index());
            menuBorder.setAlpha(0);

            if (viewHolder != null) {
                try {
                    viewHolder.itemView.requestFocus();
                } catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
            focusRow();

        }, 300);
    }


    protected void pay() {
        pay(content, true);
    }

    protected void pay(Content content) {
        pay(content, false);
    }

    /**
     * Opens the payment dialog with the lists hidden, blocking keys for 50 ms so that the key that
     * opened it is not acted on again. isRoot marks the card's own content, as opposed to an
     * episode. On cancel, focus returns to the first button if isRoot is true, or to the clicked
     * row if not. On any other dismissal, metadata is reloaded and playback starts.
     */
    protected void pay(Content content, boolean isRoot) {

        if (!payAllow)
            return;

        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() ->{
            WinTools.blockKeyEvents(false);
            }, 50);

        action("focus_show", 0);
        detailListFrame.setVisibility(View.GONE);
        mMainView.findViewById(R.id.buttonList).setVisibility(View.GONE);

        if (WinTools.getActivity() != null) {
            PayDialog payDialog = new PayDialog(WinTools.getActivity());
            payDialog.setContent(content);
            payDialog.setShowContent(true);
            payDialog.setOnDismissListener(dialog -> {

                if (!metrics().equals(Metrics.getCurrentPage()))
                    Metrics.back(metrics(), content.getId());

                detailListFrame.setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.buttonList).setVisibility(View.VISIBLE);

                focusRow();

                restoreFocus();

                if (payDialog.isCancel()) {
                    mMainView.findViewById(R.id.buttonList).setVisibility(View.VISIBLE);
                    if (isRoot) {
                        if (mMainView.findViewById(R.id.buttonList) != null)
                            mMainView.findViewById(R.id.buttonList).requestFocus();

                        if (buttonsList != null) {
                            try {
                                RecyclerView.ViewHolder holder = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0);
                                if (holder != null)
                                    holder.itemView.requestFocus();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (moreViewHolder != null) moreViewHolder.view.requestFocus();
                    }
                } else {
                    // After a completed payment the button list is rebuilt from fresh metadata
                    // before playback, so the play button reflects the new purchase.
                    updateMenuContent(() -> playMetaData(contentMetadata, content));
                }
                action("all_property_visible", 1);
                action("focus_show", 1);
            });
            payDialog.show();
        }
    }

    public void setSimilar(Content[] content){
        similar = content;
    }

    /**
     * Returns null unless metadata is loaded and marked available. show() then leaves the play
     * button out.
     */
    protected IconMenu playIconMenu() {
        return contentMetadata != null && contentMetadata.isAvailable ? contentMetadata.playButton() : null;
    }

    /**
     * Rebuilds the main buttons in a fixed order: play, seasons, trailer, description, similar,
     * fav. Each is added only when its data supports it. With no current activity only the play
     * button can be added. Ten milliseconds later the first button is focused and the highlight
     * moved to it.
     */
    public void show() {

        IconMenu playButton = playIconMenu();

        iconMenus.clear();

        if (playButton != null)
            iconMenus.add(playButton);

        Activity a =  WinTools.CurrentActivity();

        if (a != null) {
            textDescription.setText(content.description);
            scrollText(0);

        if (content.hasEpisodes())  iconMenus.add(new IconMenu(IconMenu.MenuType.seasons.index(),
                a.getString(R.string.icon_menu_seasons),
                R.drawable.menu_seasons ));

        if (content.haveTrailers())  iconMenus.add(new IconMenu(IconMenu.MenuType.trailer.index(),
                a.getString(R.string.icon_menu_title_trailer),
                R.drawable.menu_trailer_play ));

        iconMenus.add(new IconMenu(IconMenu.MenuType.description.index(),
                a.getString(R.string.icon_menu_title_description),
                R.drawable.menu_description ));

        if (similar != null && similar.length > 0)
            iconMenus.add(new IconMenu(IconMenu.MenuType.same.index(),
                a.getString(R.string.icon_menu_title_some),
                R.drawable.menu_some ));

        if (contentMetadata !=null)
            iconMenus.add(new IconMenu(IconMenu.MenuType.fav.index(),
                    a.getString(contentMetadata.favorite == null ? R.string.icon_menu_title_fav : R.string.icon_menu_title_fav_remove),
                    contentMetadata.favorite == null ? R.drawable.menu_fav : R.drawable.menu_fav_remove));
        }
        ((DataObjectAdapter) buttonsList.getAdapter()).setData(iconMenus.toArray(new IconMenu[0]));
        new Handler().postDelayed(() -> {
            buttonsList.getVerticalGridView().requestFocus();
            buttonsList.setSelectedPosition(0);
            focusRow();
        }, 10 );
    }

    /**
     * Leaves focus alone while the similar overlay is showing. Otherwise it reactivates the card,
     * reports the return to its page if Metrics shows a different page, and starts the retrying
     * restore.
     */
    @Override
    public void restoreFocus() {
        Log.i(TAG, "restoreFocus  key: " + key );
        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) {
            Log.i(TAG, "restoreFocus  key: " + key );
        } else {
            active = true;
            if (!Metrics.getCurrentPage().equals(metrics()))
                Metrics.back(metrics(), content.getId());
            focusRow();
            restoreFocus(0);
        }
    }

    /**
     * Puts focus back according to state. Deeper levels refocus the detail list and its last
     * clicked row. At level 1 it selects the trailer button after a trailer, or the first button
     * otherwise. Each failed requestFocus schedules another attempt, and attempts stop after count
     * passes 100.
     */
    protected void restoreFocus(int count) {
        try {
            Log.i(TAG, "restoreFocus: " + state + "  key: " + key );
            if (count > 100)
                return;

            if (state > 1) {
                if (moreList != null) {
                    moreList.requireView().requestFocus();
                    if (moreViewHolder != null)
                        moreViewHolder.view.requestFocus();
                }
            } else {
                Log.i(TAG, "restoreFocus: " + PlaybackObjectType.getPlaybackObjectType());
                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case trailer:
                        Log.i(TAG, "restoreFocus");
                        if (buttonsList != null) {
                            int pos = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(IconMenu.MenuType.trailer.index());
                            new Handler().postDelayed(() -> {
                                try {
                                    buttonsList.setSelectedPosition(pos);
                                    if (currentItemViewHolder != null && !currentItemViewHolder.view.requestFocus())
                                        restoreFocus(count + 1);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }, 0);
                        }
                        break;
                    default: {
                        Log.i(TAG, "restoreFocus");
                        action("description_visible", 1);
                        if (buttonsList != null) {
                            new Handler().postDelayed(() -> {
                                try {
                                    if (buttonsList != null && buttonsList.getVerticalGridView() != null) {
                                        buttonsList.setSelectedPosition(0);
                                        if (currentItemViewHolder != null && currentItemViewHolder.view != null && !currentItemViewHolder.view.requestFocus())
                                            restoreFocus(count + 1);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }, 0);
                        }
                    }
                }
            }
        }catch (IllegalStateException|NullPointerException e){
            e.printStackTrace();}
    }

    /**
     * Positions the secondary highlight from the selected row, with the offset capped at 7 rows.
     * Position 2 gives y = 261 + 2 * 53 = 367, and any position of 7 or more gives 632. The shared
     * focus frame moves only in state 2, but focus2 is shifted in every state.
     */
    protected void focusSubBorder(){
        int pos = subButtonsList.getVerticalGridView().getSelectedPosition();
        int count = subButtonsList.getAdapter().size();

        int scroll = pos < 7 ? pos : 7;

        Log.i(TAG, "scroll: " + scroll + " pos: " + pos + " size: " + count );

        int y = 261 + scroll * 53;
        if (state == 2) {
            FocusPosition fp = new FocusPosition(GlobalVar.scaleVal(78), GlobalVar.scaleVal(y), GlobalVar.scaleVal(403), GlobalVar.scaleVal(49));
            action("focus_position_move", fp.getId(), fp);
        }
        focus2.setTranslationY(GlobalVar.scaleVal(53 * scroll));

    }

    public void setSaveState(SaveState state) {
        saveState = state;
    }

    /**
     * Redraws the focus marker for the current level and schedules focus_show 100 ms later. Level
     * 1 follows the selected button: at position 2 the border moves by 106 and the frame goes to y
     * 512. Level 3 sets a fixed frame whose left edge depends on whether the current menu is
     * seasons. This uses currentMenu, so a button must have been selected first.
     */
    protected void focusRow(){

        if (!active)
            return;

        switch (state) {
            case 2:

                focus2.setVisibility(View.GONE);
                focusSubBorder();

            break;
            case 3:

                focus2.setVisibility(View.VISIBLE);

                FocusPosition fp = new FocusPosition(GlobalVar.scaleVal(644), GlobalVar.scaleVal(25), GlobalVar.scaleVal(156 * 4 - 72), GlobalVar.scaleVal(146));

                if (currentMenu.getId() == IconMenu.MenuType.seasons.index())
                    fp.left = GlobalVar.scaleVal(644);
                else
                    fp.left = GlobalVar.scaleVal(644 + 8);
                action("focus_position", fp.getId(), fp);

                action("description_visible_quick", 0);
                action("logo_state", 0);
            break;
            case 1: {
                if (focus2 != null)
                    focus2.setVisibility(View.GONE);

                if (buttonsList != null) {
                    int y = buttonsList.getVerticalGridView().getSelectedPosition() * 53;
                    int py = 406 + buttonsList.getVerticalGridView().getSelectedPosition() * 53;

                    menuBorder.setTranslationY(GlobalVar.scaleVal(y));
                    FocusPosition _fp = new FocusPosition(GlobalVar.scaleVal(78), GlobalVar.scaleVal(py), GlobalVar.scaleVal(403), GlobalVar.scaleVal(49));
                    action("focus_position_move", _fp.getId(), _fp);
                }

                action("description_visible", 1);
                action("logo_state", 1);
            }
        }

        new Handler().postDelayed(() ->{
            action("focus_show", 1);
        }, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Shows the back control as soon as the card is attached.
        action("show_back", 1);
    }

    public void setFromState(FromState state){
        fromState = state;
    }

    public boolean getActive() {
        return active;
    }


    @Override
    public void setActive(boolean active){
        setActive(active, 0);
    }
    /**
     * While the similar overlay is up, it waits up to 100 retries of 10 ms for the overlay
     * fragment. On activation it hands focus to that fragment, and the field active stays
     * unchanged. Otherwise it stores the flag, and on activation it refreshes metadata and focuses
     * the detail list. The select and description actions are then posted and the highlight is
     * redrawn after 100 ms.
     */
    public void setActive(boolean active, int s){

        action("hide_preview_content", 0);

        if (similarContainer.getVisibility() == View.VISIBLE){

            if (similarFragment == null) {
                if (s < 100)
                    new Handler().postDelayed(()-> setActive(active, s + 1), 10);
            }
            else {
                if (active) {
                    action("logo_state", 0);
                    Metrics.back(metrics(), content.getId());
                    similarFragment.restoreFocus();
                }
            }
        } else {
            if (active)
                Metrics.back(metrics(), content.getId());

            this.active = active;
            if (active) {
                updateContent();
                moreList.getVerticalGridView().requestFocus();
                new Handler().postDelayed(() -> {
                    action("select_object", content.getId(), content);
                    action("pre_select_object", content.getId(), content);

                    new Handler().postDelayed(() -> {
                        action("description_visible", 0);
                    }, 10);

                }, 10);
                new Handler().postDelayed(this::focusRow, 100);
            }
        }
    }


    /**
     * Reloads metadata, rebuilds the buttons and then runs the given task. On error nothing
     * happens, so the task is not run.
     */
    protected void updateMenuContent(Runnable runnable){
        if (content != null)
        content.metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata metaData) {
                contentMetadata = metaData;
                show();
                runnable.run();
            }

            @Override
            public void onError(int code, Message message) {}
        });
    }

    /**
     * Restores focus at once and then reloads metadata in the background. If a play button is now
     * available, the existing button with the same id is renamed in place. Position 0, where
     * show() puts the play button, is the row notified.
     */
    public void updateContent() {
        if (content != null) {
            restoreFocus();
            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata metaData) {
                    contentMetadata = metaData;
                    IconMenu playButton = playIconMenu();

                    if (playButton != null)
                        if (buttonsList != null) {

                            DataObjectAdapter adapter = (DataObjectAdapter) buttonsList.getAdapter();
                            int position = adapter.getPosition(playButton.getId());
                            DataObject oldPlayButton = (DataObject) adapter.get(position);
                            if (oldPlayButton instanceof IconMenu) {
                                ((IconMenu) oldPlayButton).name = playButton.name;
                                adapter.notifyItemRangeChanged(0, 1);
                            }

                    }
                }

                @Override
                public void onError(int code, Message message) {}
            });
        }
    }


    /**
     * The first switch handles its events even while the card is inactive. The second returns
     * early unless active, so collapse, full-screen and back events are ignored when another view
     * owns the screen.
     */
    @Override
    protected void onEvent(String event, long delay, Intent data) {
        super.onEvent(event, delay, data);

        switch (event) {
            case "show_similar":
                some();
            break;
            case "hide_similar":
                if (content != null) {
                    action("pre_select_object", content.getId(), content);
                }
                active = true;
                hideSimilar();
            break;
            case "hide_playback":
                    // A trailer keeps playing when playback is hidden; any other playback type is
                    // stopped.
                    if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer)
                        action("stop_play", 0);
            break;
            case "app_restart":
                    if (content != null && !ScreenState.isFullScreen()) {
                        action("restore_select_object", content.getId(), content);
                        action("pre_select_object", content.getId(), content);
                    }
            break;

            case "show_episodes":
                showEpisodes();
            break;
       }

        if (!active)
            return;

        switch (event) {
            case "hide_content_system": {
                if (showMore) {
                    if (allowHideCard) {
                        hide();
                    } else {
                        restoreFocus();
                    }
                }
            }
            break;
            case "full_screen": {
                if (delay == 0)
                    updateContent();
            }
            break;
            // Closes the card according to where it was opened from, unless the similar overlay is
            // showing. Afterwards fromState becomes none, which also stops dispatchKeyEvent from
            // handling navigation keys. The deeplink case returns early and keeps its state, so
            // cancelling the exit dialog leaves the card usable.
            case "coll_back": {
                Log.i(TAG, "coll_back: " + fromState);

                if (similarContainer.getVisibility() != View.VISIBLE) {
                    switch (fromState) {
                        case more:
                            active = false;
                            mMainView.animate().alpha(0).setDuration(500).start();
                            hideSystem();
                            action("hide_more", 0);
                            break;
                        case playback:
                            active = false;
                            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                            mMainView.animate().alpha(0).setDuration(500).start();
                            action("hide_controls", 0);
                            action("return_playback", 0, saveState);
                            break;
                        case deeplink:
                            hideDeeplink();
                            return;
                        case epg:
                            hideSystem();
                            action("return_epg", 0);
                            break;
                        case none: {
                            mMainView.animate().alpha(0).setDuration(500).start();
                        }
                        break;
                        default:
                            if (allowHideCard || !showMore) {
                                active = false;
                                hide();
                            }
                            break;
                    }
                    fromState = FromState.none;
                }
            }
            break;
        }
    }

    /**
     * Fades the card out, cancels any load still running and clears errors at level 2. The second
     * fade on the same view uses a 1000 ms duration.
     */
    protected void hideSystem(){
        mMainView.animate().alpha(0).setDuration(500).start();
        if (contentLoader != null) {
            contentLoader.cancel();
        }
        GlobalVar.GlobalVars().hideError(2);
        mMainView.animate().alpha(0).setDuration(1000).start();
    }

    protected void hide() {
        hideSystem();
        // hide_content fires 500 ms after the fade starts.
        new Handler().postDelayed(() -> action("hide_content", 0), 500);
    }

    @Override
    public void onDetach() {
        // Cancels a load still running, so its results do not arrive after the fragment has left
        // its host.
        if (contentLoader != null)
            contentLoader.cancel();
        super.onDetach();
    }

    /**
     * Only asks the user to confirm leaving when hiding is allowed. Cancelling the dialog hands
     * focus back to the card.
     */
    protected void hideDeeplink(){
        if (WinTools.getActivity() != null && allowHideCard) {
            DeeplinkExitDialog exitDialog = new DeeplinkExitDialog(WinTools.getActivity());
            exitDialog.show();
            exitDialog.setOnCancelListener(dialog -> {
                restoreFocus();
            });
        }
    }

    /**
     * Handles only key-down events. When active, description scrolling is checked first, and
     * navigation runs only while fromState is not none. Back from state 3 sets state 2 and calls
     * focusLeft, which steps to 1, so one press returns to the main buttons. Back from state 1
     * hides the highlight and fires coll_back after 200 ms with keys blocked. When inactive, keys
     * are forwarded to the similar overlay if it is showing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean eventConsumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (active) {
                if (scrollText(event))
                    return true;
                Log.i(TAG, "keyCode: " + event.getKeyCode());

                if (fromState != FromState.none) {
                    Log.i(TAG, "keyCode: " + event.getKeyCode());

                    if (GlobalVar.isBack(event)) {
                        eventConsumed = true;
                        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE){
                            new Handler().postDelayed(()->{
                                if (similarFragment != null) {
                                   similarFragment.hide();
                                }
                            }, 10);
                            hideSimilar();
                            return true;
                        }

                        if (state > 1) {
                            state = 2;
                            focusLeft();
                        } else
                        if (allowHideCard || !showMore) {
                            if (active) {
                                action("focus_show", 0);
                                WinTools.blockKeyEvents(true);
                                new Handler().postDelayed(() -> {
                                    action("coll_back", 0);
                                    WinTools.blockKeyEvents(false);
                                }, 200);
                            }
                        }
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            eventConsumed = focusUP();
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            eventConsumed = focusDown();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            eventConsumed = focusRight();
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (similarContainer == null || similarContainer.getVisibility() != View.VISIBLE) {
                                // In state 1 there is nothing to the left, so LEFT closes the card
                                // through coll_back. The key is consumed in either case.
                                if (!focusLeft())
                                    action("coll_back", 0);

                                eventConsumed = true;
                            }
                            break;
                    }
                }
            } else {
                if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) {
                    if (similarFragment != null)
                        eventConsumed = similarFragment.dispatchKeyEvent(event);
                }
            }
        }

        if (eventConsumed)
            return  true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves the selection up one row in the list for the current state. In state 3 rows 0 and 1
     * stay put, since row 0 is the spacer, and the key is still consumed so that focus cannot
     * leave the list upward. Where no move is possible in states 1 and 2, it returns false and the
     * grid handles the key.
     */
    protected boolean focusUP() {
        if (similarContainer == null || similarContainer.getVisibility() == View.GONE) {
            switch (state) {
                case 1:
                    if (buttonsList == null)
                        return false;
                    VerticalGridView adapter = buttonsList.getVerticalGridView();
                    if (adapter != null) {
                        if (adapter.getSelectedPosition() > 0) {
                            adapter.setSelectedPosition(adapter.getSelectedPosition() - 1);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (subButtonsList == null)
                        return false;
                    Log.i(TAG, "CurrentSelectPosition: " + subButtonsList.getVerticalGridView().getSelectedPosition());
                    if (subButtonsList.getVerticalGridView().getSelectedPosition() > 0) {
                        subButtonsList.getVerticalGridView().setSelectedPosition(subButtonsList.getVerticalGridView().getSelectedPosition() - 1);
                        return true;
                    }
                    return false;
                case 3:
                    if (moreList == null)
                        return false;

                    Log.i(TAG, "CurrentSelectPosition: " + moreList.getVerticalGridView().getSelectedPosition());

                    if (moreList.getVerticalGridView().getSelectedPosition() > 1) {
                        long time = System.currentTimeMillis();
                        Log.i(TAG, "diff:" + (time - upTime));
                        // ignore key repeats closer than 10 ms
                        if (time - upTime < 10)
                            return true;
                        upTime = time;
                        int pos = moreList.getVerticalGridView().getSelectedPosition() - 1;
                        moreList.getVerticalGridView().setSelectedPositionSmooth(pos);
                        Log.i(TAG, "pos to:" + pos);
                        return true;
                    }
                    return true;
                }
            }
            return false;
        }

    /**
     * In state 1 it only smooth-scrolls when row 1 is selected, and it returns false so that the
     * grid still moves the selection. In state 3 it advances one row when a next row exists, and
     * the key is always consumed. Other states return false.
     */
    protected boolean focusDown() {

        if (similarContainer == null || similarContainer.getVisibility() != View.VISIBLE) {
            switch (state) {
                case 1:

                    if (buttonsList != null &&
                            buttonsList.getVerticalGridView() != null &&
                               buttonsList.getVerticalGridView().getSelectedPosition() == 1)
                    buttonsList.getVerticalGridView().smoothScrollToPosition(1);

                    break;
                case 3:
                    if (moreList == null)
                        return false;

                    Log.i(TAG, "CurrentSelectPosition: " + moreList.getVerticalGridView().getSelectedPosition() + " count: " + moreList.getAdapter().size() );

                    long time = System.currentTimeMillis();

                    Log.i(TAG, "diff:" + (time - upTime));
                    // ignore key repeats closer than 10 ms
                    if (time - upTime < 10)
                        return true;

                    upTime = time;
                    DataObjectAdapter adapter = (DataObjectAdapter) moreList.getAdapter();
                    int pos = moreList.getVerticalGridView().getSelectedPosition() + 1;
                    if (pos < adapter.size()) {
                        moreList.getVerticalGridView().setSelectedPositionSmooth(pos);
                        Log.i(TAG, "pos to:" + pos);
                    }
                    return true;
            }
        }
        return false;
    }

    /**
     * Enters the secondary column (state 2), fading in the detail panel and fading out the main
     * menu. After 400 ms it selects row 1 of the detail grid, which is the first row after the
     * spacer, and redraws the highlight.
     */
    protected void description() {
        state = 2;

        Metrics.page(metrics(), content.getId());
        action("focus_show", 0);
        action("description_visible", 0);
        detail.setAlpha(0);
        detail.animate().alpha(1).translationX(0).setDuration(300).start();
        menuContainer.animate().alpha(0).setDuration(300).start();
        new Handler().postDelayed(() -> {
            try {
                VerticalGridView verticalGridView = moreList.getVerticalGridView();
                if (verticalGridView != null) {
                    verticalGridView.setSelectedPosition(1);
                    verticalGridView.requestFocus();
                }
                focusRow();
            } catch (NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }
        }, 400);
    }

    /**
     * Same transition as description(), but into the detail list (state 3), for browsing episodes.
     */
    protected void seasons() {
        state = 3;

        Metrics.page(metrics(), content.getId());
        action("focus_show", 0);
        action("description_visible", 0);
        detail.setAlpha(0);
        detail.animate().alpha(1).translationX(0).setDuration(300).start();
        menuContainer.animate().alpha(0).setDuration(300).start();
        new Handler().postDelayed(() -> {
            try {
                VerticalGridView verticalGridView = moreList.getVerticalGridView();
                if (verticalGridView != null) {
                    verticalGridView.setSelectedPosition(1);
                    verticalGridView.requestFocus();
                }
                focusRow();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }, 400);

    }

    /**
     * In state 1 it opens the panel for the main menu: episodes only if the list has rows,
     * otherwise the similar overlay or the description. In state 2 it moves into the detail list
     * when the secondary column has rows. Description mode consumes the key without moving, and
     * with allowMore off every RIGHT press is consumed.
     */
    protected boolean focusRight() {

        if(!allowMore)
            return true;

        if (similarContainer == null || similarContainer.getVisibility() != View.VISIBLE) {

        action("logo_state", 0);

        Log.i(TAG, "state: " + state);

        switch (state) {
            case 1:
                if (mainIconMenu != null) {
                    IconMenu.MenuType menuType = IconMenu.MenuType.getValue(mainIconMenu.getId());
                    Log.i(TAG, "menuType: " + menuType + "count: " + moreList.getAdapter().size());
                    switch (menuType) {
                        case seasons:
                            Metrics.event("click_seasons", content.getId());
                            if (moreList.getAdapter().size() > 0)
                                seasons();
                            break;
                        case same:
                            some();
                            break;
                        case description:
                            Metrics.event("click_description", content.getId());
                            mainDescription.animate().alpha(1).setDuration(300).start();
                            description();
                            break;
                    }
                }
                return true;
            case 2:
               if(mainIconMenu != null && IconMenu.MenuType.getValue(mainIconMenu.getId()) == IconMenu.MenuType.description) {
                   return true;
               }
                if (subButtonsList.getAdapter().size() > 0) {

                    state = 3;

                    Metrics.back(metrics(), content.getId());
                    moreList.getVerticalGridView().requestFocus();
                    focusRow();
                    return true;
                }
                break;
        }
        }
        return false;
    }

    /**
     * Steps back one level. From 2 it fades the menu back in and refocuses the buttons when the
     * detail panel's slide-out ends. From 3 it refocuses the secondary column and reports the
     * seasons page again. It returns false at level 1 or while the similar overlay is showing, so
     * callers can treat that as leaving the card.
     */
    protected boolean focusLeft(){

        mainDescription.animate().alpha(0).setDuration(300).start();

        if (similarContainer != null && similarContainer.getVisibility() == View.VISIBLE)
            return false;

        switch (state) {
            case 1:
                return false;
            case 2:

                state = 1;
                Metrics.back(metrics(), content.getId());

                action("logo_state", 1);

                focusRow();

                    action("focus_show", 0);
                    action("description_visible", 1);

                    menuContainer.animate().alpha(1).setDuration(300).start();

                    detail.animate().alpha(0).translationX(GlobalVar.scaleVal(160)).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            buttonsList.getVerticalGridView().requestFocus();
                            focusRow();
                        }
                    });
                return true;
            case 3:
                subButtonsList.getVerticalGridView().requestFocus();

                state = 2;

                if ("seasons".equals(mainIconMenu.metrics()))
                    Metrics.page(metrics(), content.getId());

                focusRow();
                return true;
        }
        return false;
    }

    /**
     * Where the card was opened from. It decides what coll_back does, and the value none also
     * turns off navigation in dispatchKeyEvent.
     */
    public enum FromState{
        none,
                home,
                playback,
                deeplink,
                more,
                epg
    }
}
