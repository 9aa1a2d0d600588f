/*
 * Runs a TV search screen: an on-screen keyboard builds a query string, a grid of popular search
 * titles is shown while the query is empty, and a results fragment shows matches once it is not.
 * Key presses update the idle timestamp that showValue compares against the configured bouncing
 * interval, so a search starts only once typing pauses. Keyboard, grid and results exchange
 * control through named actions handled in onEvent. Shared flags isActiveKeyboard and keyBoardShow
 * track whether input focus belongs to the keyboard and whether its panel is visible.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.search.SearchResult;
import ag.a24h._leanback.activities.fragments.search.TopVerticalGrid;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Search;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends Base24hFragment implements StackItem {
    protected static final String TAG = "SearchFragment";

    protected TextView topTitle;
    protected TextView placeholder;
    protected TopVerticalGrid verticalGrid;
    protected FrameLayout border;
    protected SearchResult searchResult;
    protected LinearLayout searchResultEmpty;
    protected FrameLayout inputKeyBoard;
    protected KeyboardFragment keyboard;
    protected TextView valueView;
    /**
     * Current query text; an empty string selects the popular-titles view, anything else the
     * results view.
     */
    protected String value = "";
    protected RowSets rowSets;
    /**
     * Popular titles from the last successful load; null until it arrives, and keyboard_down only
     * moves focus into the grid when it holds at least one item.
     */
    protected Search.SearchTopTitle[] searchTopTitles;
    protected Search.SearchTopTitle nameCurrent;
    /**
     * Tracks whether the keyboard panel is shown, so the hide and show animations run only on a
     * real change.
     */
    protected boolean keyBoardShow = true;
    /**
     * Grid position to restore when focus enters the popular list; position 0 holds the spacer row
     * added in setup, so 1 is the first real title.
     */
    int focusPosition = 1;
    /**
     * Time of the last key-down in milliseconds, read by the debounce check in showValue.
     */
    protected long idle = 0;
    protected long lastClick = 0;
    /**
     * Whether input focus belongs to the keyboard rather than the grid or the results; showMenu
     * keeps it set so focus can go back to the keyboard later.
     */
    protected boolean isActiveKeyboard = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_search, container, false);
        init();
        placeholder = mMainView.findViewById(R.id.placeholder);
        topTitle = mMainView.findViewById(R.id.topTitle);

        valueView = mMainView.findViewById(R.id.value);
        border = mMainView.findViewById(R.id.border);
        inputKeyBoard = mMainView.findViewById(R.id.inputKeyBoard);
        searchResultEmpty = mMainView.findViewById(R.id.searchResultEmpty);

        // The results fragment receives whatever rowSets holds at this point, so setRowSets must
        // be called before the view is created.
        searchResult = new SearchResult();
        searchResult.setRowSets(rowSets);

        FragmentManager fragmentManager = getChildFragmentManager();
        Log.i(TAG, "fragmentTransaction:" + searchResult.getClass().getName());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.searchResult, searchResult, searchResult.getClass().getName()).commitAllowingStateLoss();

        // The delayed call reads keyboard only after 50 ms, by which point the assignment below
        // has run.
        new Handler().postDelayed(() -> keyboard.restoreFocus(WinTools.getContext().getResources().getInteger(R.integer.search_start_index), 0), 50);
        // setup and showValue both touch the views found above, so they must follow the
        // findViewById calls.
        setup();
        showValue(true);
        keyboard = (KeyboardFragment) getChildFragmentManager().findFragmentById(R.id.keyboard_search);
        return mMainView;
    }

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Logs a page view only when the current metrics page is not already search, so
        // re-attaching does not count twice.
        if (!Metrics.getCurrentPage().equals("search")) {
            Metrics.pageIndex("search");
        }
    }

    protected void setup() {
        verticalGrid = (TopVerticalGrid) getChildFragmentManager().findFragmentById(R.id.topSearchList);
        if (verticalGrid != null) {
            // Selecting a title only reports it through actions and metrics; the query text does
            // not change until the title is clicked.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Search.SearchTopTitle) {
                    nameCurrent = (Search.SearchTopTitle) item;
                    action("select_value_item", nameCurrent.getId(), nameCurrent);
                    if ("search".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_top", nameCurrent.getId());
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Search.SearchTopTitle) {
                    nameCurrent = (Search.SearchTopTitle) item;
                    // Stores the clicked position before the action, then the delayed block resets
                    // the grid and focusPosition to 1, so the next trip into the list starts at
                    // the first title.
                    focusPosition = verticalGrid.getVerticalGridView().getSelectedPosition();
                    action("search_title_value", nameCurrent.getId(), nameCurrent);
                    if ("search".equals(Metrics.getCurrentPage())) {
                        Metrics.event("click_top", nameCurrent.getId());
                    }
                    new Handler().postDelayed(() -> {
                        verticalGrid.setSelectedPositionQuick(1);
                        focusPosition = 1;
                    }, 50);
                }
            });
        }
        action("show_main_loader", 0);
        Search.searchTop(new Search.SearchTopTitle.Loader() {
            @Override
            public void onLoad(Search.SearchTopTitle[] items) {
                // A HeightEmpty spacer 60 scaled units tall goes in front of the titles, shifting
                // each title's adapter position up by one; for example, three titles end up at
                // positions 1, 2 and 3.
                int start_size = 0;
                List<DataObject> list = new ArrayList<>();
                HeightEmpty heightEmpty = new HeightEmpty(start_size, GlobalVar.scaleVal(60));
                list.add(heightEmpty);

                searchTopTitles = items;
                list.addAll(Arrays.asList(items));
                // The heading is hidden when the server returns no titles; onError hides it as
                // well.
                topTitle.setVisibility(items.length == 0 ? View.GONE : View.VISIBLE);
                Log.i(TAG, "searchTop: " + items.length);
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(list.toArray(new DataObject[0]));
                verticalGrid.getVerticalGridView().scrollTo(0, 0);
                verticalGrid.getVerticalGridView().setGravity(Gravity.CENTER_HORIZONTAL);

                action("hide_main_loader", 0);
            }

            @Override
            public void onError(int code, Message message) {
                topTitle.setVisibility(View.GONE);
                action("hide_main_loader", 0);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down updates idle, which pushes back any pending debounced search in
            // showValue.
            lastClick = System.currentTimeMillis();
            idle = System.currentTimeMillis();
            Log.i(TAG, "dispatchKeyEvent keyCode:" + event.getKeyCode() + " idle: " + idle + " isActiveKeyboard: " + isActiveKeyboard);
            if (getActivity() != null) {
                // The results fragment gets the event first when it has focus; a DPAD_DOWN it
                // consumes ends handling here.
                if (searchResult.isFocused()) {
                    result = searchResult.dispatchKeyEvent(event);
                    if (result && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return true;
                    }
                }
                // Back deactivates the keyboard and opens the menu, but the switch below still
                // runs for the same key code.
                if (GlobalVar.isBack(event)) {
                    if (keyboard != null) keyboard.setActive(false, false);
                    action("showMenu", 0);
                    result = true;
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // UP is handled here only while the keyboard is inactive, that is, while
                        // focus sits in the grid or the results.
                        if (!isActiveKeyboard) {
                            if (value.length() == 0) {
                                if (verticalGrid != null) {
                                    int position = verticalGrid.getVerticalGridView().getSelectedPosition();
                                    Log.i(TAG, "up: " + position);
                                    // Above the first title the grid moves selection itself; at
                                    // position 1 (or the spacer at 0), UP returns focus to the
                                    // keyboard, but only if that item's view really has focus.
                                    if (position > 1) {
                                        result = verticalGrid.dispatchKeyEvent(event);
                                    } else {
                                        Log.i(TAG, "up: start");
                                        RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);
                                        if (holder != null && holder.itemView.isFocused()) {
                                            new Handler().postDelayed(() -> {
                                                action("select_object", 0);
                                                action("stop_play", 0);
                                            }, 100);

                                            border.setVisibility(View.GONE);
                                            focusPosition = 1;
                                            isActiveKeyboard = true;
                                            keyboard.setActive(true);
                                            action("keyboardFocus", 0);
                                            action("focus_show", 0);
                                            result = true;
                                        }
                                    }
                                }
                            } else {
                                if (searchResult != null) {
                                    BaseRow baseRow = searchResult.getBaseRow();
                                    // From the first results row (index 0), UP asks for keyboard
                                    // focus.
                                    if (baseRow != null && baseRow.getIndex() == 0) {
                                        action("keyboardFocus", 0);
                                        action("focus_show", 0);
                                    }
                                }
                            }
                        }
                        Log.i(TAG, "Left: " + result);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // While the popular list is shown and has focus, DOWN is forwarded to the
                        // grid.
                        if (!isActiveKeyboard && value.isEmpty() && verticalGrid != null) {
                            result = verticalGrid.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        Log.i(TAG, "Left: " + event);
                        if (searchResult != null && searchResult.isFocused()) {
                            break;
                        }
                        // LEFT first lets the keyboard move within its keys; only when it cannot,
                        // focus leaves to the menu. The event is consumed in both cases, while
                        // LEFT inside the results goes to the default handling.
                        if (!(keyboard != null && keyboard.focusLeft())) {
                            if (keyboard != null) keyboard.setActive(false, false);
                            action("showMenu", 0);
                        }
                        result = true;
                        break;
                }
            }
        }
        // Falls back to the base class only when nothing above consumed the event.
        return result || super.dispatchKeyEvent(event);
    }

    // Debounces typing: the search starts only after the bouncing interval passes without a key press.
    protected void showValue(boolean top) {
        Log.i(TAG, "showValue:" + value + " time:" + Configuration.getBouncingInterval());
        placeholder.setVisibility(value.isEmpty() ? View.VISIBLE : View.GONE);
        placeholder.setText(R.string.search_placeholder);
        // The popular-titles area and the results area are mutually exclusive, switched on whether
        // the query is empty.
        mMainView.findViewById(R.id.topSearch).setVisibility(value.isEmpty() ? View.VISIBLE : View.GONE);
        mMainView.findViewById(R.id.searchResult).setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        if (!value.isEmpty()) {
            String currentValue = value;
            // With top set there is no debounce: prepareTime is 0, so startTime2 becomes 100 minus
            // idle, which is 100 before any key press and negative after one, and the task is
            // posted to run at once.
            long time = top ? 0 : Configuration.getBouncingInterval();
            long prepareTime = top ? 0 : Configuration.getBouncingInterval() + System.currentTimeMillis();
            Log.i(TAG, "startTime: " + time);
            Log.i(TAG, "prepareTime: " + (prepareTime - idle) + " value:" + currentValue);
            // Example with a 500 ms interval: a key at idle = T calls this at about T, so
            // prepareTime is T+500 and the delay is 600 ms; when it runs, dif is 600 and the
            // search starts.
            long startTime2 = prepareTime - idle + 100;
            Log.i(TAG, "startTime2: " + startTime2);
            new Handler().postDelayed(() -> {
                long cur = System.currentTimeMillis();
                long dif = (cur - idle);
                Log.i(TAG, "runTime: " + (prepareTime - idle) + " value:" + currentValue + " idle: " + idle + " current: " + cur + " dif: " + dif);
                // If another key came at T+300, idle became T+300, so at T+600 dif is 300, under
                // 500; the search is skipped and the check is posted again rather than searching
                // with a stale pause.
                if (!top && dif < Configuration.getBouncingInterval()) {
                    Log.i(TAG, "SkipSearchSearch:" + (cur - idle));
                    if (!value.equals(searchResult.searchText))
                        showValue(false);
                } else {
                    Log.i(TAG, "Start search: " + value);
                    // Comparing against searchText avoids repeating a search for text the results
                    // already show.
                    if (!value.equals(searchResult.searchText))
                        searchResult.search(value);
                }
            }, startTime2);
        } else {
            // With an empty query the old results and the no-results notice are cleared so the
            // popular list appears alone.
            searchResult.clear();
            searchResultEmpty.setVisibility(View.GONE);
            action("focus_show", 0);
        }
        valueView.setVisibility(View.VISIBLE);
        valueView.setText(value);
    }


    @Override
    public void restoreFocus() {
        if (!Metrics.getCurrentPage().equals("search")) {
            Metrics.back("search");
        }
        // If the keyboard owned focus, it gets focus back after 100 ms. Otherwise focus returns to
        // the results when they hold at least one row, and falls back to the keyboard when they
        // are empty.
        if (isActiveKeyboard) {
            if (keyboard != null)
                keyboard.setActive(true);
            action("stop_play", 0);
            new Handler().postDelayed(this::keyboardFocus, 100);
        } else {
            if (searchResult.getAdapter() != null && searchResult.getAdapter().size() > 0) {
                if (keyboard != null)
                    keyboard.setActive(false, false);
                searchResult.focus();
            } else {
                if (keyboard != null) {
                    keyboard.setActive(true);
                    isActiveKeyboard = true;
                }
                action("stop_play", 0);
                new Handler().postDelayed(this::keyboardFocus, 100);
            }
        }
    }

    @Override
    public void setActive(boolean value) {

    }

    /**
     * Fades the keyboard panel out and slides it up 200 scaled units; the flag makes repeated
     * calls do nothing until keyboardFocus shows it again.
     */
    protected void selectObject() {
        if (keyBoardShow) {
            keyBoardShow = false;
            inputKeyBoard.animate()
                    .setDuration(200)
                    .alpha(0.0f)
                    .translationY(GlobalVar.scaleVal(-200))
                    .start();
        }
    }

    /**
     * Reverses selectObject: it cancels any running hide animation first so it cannot finish over
     * the show. The 1000 ms delay lets the panel settle before keyboard focus and the preview,
     * selection and playback resets are sent.
     */
    protected void keyboardFocus() {
        if (border != null) border.setVisibility(View.GONE);
        if (!keyBoardShow) {
            isActiveKeyboard = true;
            Log.i(TAG,"keyboard_ " + isActiveKeyboard);
            keyboard.setActive(true);
            new Handler().postDelayed(() -> {
                keyboard.focus();
                action("hide_preview_content", 0);
                action("select_object", 0);
                action("stop_play", 0);
            }, 1000);
            keyBoardShow = true;
            inputKeyBoard.animate().cancel();
            inputKeyBoard.animate()
                    .setDuration(200)
                    .alpha(1.0f)
                    .translationY(GlobalVar.scaleVal(0))
                    .start();
        }
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "voice_input_value":
                // Voice input replaces the whole query and searches immediately, with no debounce.
                Name name = (Name) intent.getSerializableExtra("obj");
                if (name != null) {
                    value = name.name;
                    showValue(true);
                    changeShift();
                }
                break;
            case "longKeyPress":
            case "longInputKey":
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key != null) {
                    Log.i(TAG, "longKeyPress:" + key.code);
                    // A long press on delete clears the query and searchText, so the next search
                    // is not skipped as a duplicate.
                    if (key.code == KeyEvent.KEYCODE_DEL) {
                        value = "";
                        searchResult.searchText = "";
                        showValue(true);
                        changeShift();
                    }
                }
                break;
            case "search_title_value":
                Search.SearchTopTitle title = (Search.SearchTopTitle) intent.getSerializableExtra("obj");
                if (title != null) {
                    keyboard.setActive(true);
                    isActiveKeyboard = true;
                    // A clicked title fills the query with its text, or with its title when text
                    // is null, then searches at once.
                    value = title.text;
                    if (value == null) value = title.title;
                    action("keyboardFocus", 0);
                    showValue(true);
                    changeShift();
                }
                break;
            case "cancelMenu":
                // While results have been found, closing the menu leaves focus where it was
                // instead of reactivating the keyboard.
                if (searchResult != null && searchResult.isFind) {
                    break;
                }
                keyboard.setActive(true, true);
                isActiveKeyboard = true;
                break;
            case "showMenu":
                // Keeps isActiveKeyboard true if it was already true or the keyboard was active,
                // so cancelMenu and restoreFocus know to return to the keyboard.
                isActiveKeyboard = isActiveKeyboard || keyboard.getActive();
                keyboard.setActive(false, false);
                break;
            case "inputKey":
                // Typed keys are ignored while the keyboard is inactive, for example while the
                // menu is open.
                if (!keyboard.getActive()) return;
                KeyView k = (KeyView) intent.getSerializableExtra("obj");
                if (k != null) {
                    if (k.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0) {
                            value = value.substring(0, value.length() - 1);
                            changeShift();
                        }
                    } else {
                        Metrics.eventUnique("add_char");
                        // Uppercase is applied only when shift is on; changeShift turns shift on
                        // for an empty query, so the first character is capitalized.
                        String v = value + (keyboard.getShift() ? k.showValue().toUpperCase() : k.showValue());
                        // A character is added only if the result stays under 28, so the query
                        // holds at most 27 characters; a 28th key press is dropped.
                        if (v.length() < 28) {
                            value = v;
                            changeShift();
                        }
                    }
                    Activity activity = getActivity();
                    // showValue(false) starts the debounced path, and running it on the UI thread
                    // keeps the view updates there.
                    if (activity != null) activity.runOnUiThread(() -> showValue(false));
                }
                break;
            case "keyboardFocus":
                keyboardFocus();
                break;
            case "select_object":
                // Only a non-zero id hides the keyboard panel; id 0 is how this class posts
                // select_object when it only resets selection.
                if (id != 0) {
                    Log.i(TAG, "select_object:" + id + " object: " + intent.getSerializableExtra("obj"));
                    selectObject();
                }
                break;
            case "keyboard_down":
                Log.i(TAG, "keyboard_down: " + value.length() + " isActiveKeyboard: " + isActiveKeyboard + " isFind: " + searchResult.isFind);
                // With a query, DOWN from the keyboard enters the results only when they found
                // something; otherwise focus stays on the keyboard.
                if (!value.isEmpty() ) {
                    if (keyboard.getActive()) {
                        if (searchResult.isFind) {
                            isActiveKeyboard = false;
                            keyboard.setActive(false, false);
                            searchResult.focus();
                        } else action("keyboardFocus", 0);
                    }
                } else if (isActiveKeyboard && verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                    Log.i(TAG, "keyboard_down: " + value.length() + " focusPosition: " + focusPosition);
                    // With an empty query, DOWN moves into the popular list at focusPosition and
                    // shows the focus border, or keeps the keyboard when no titles are loaded.
                    if (searchTopTitles != null && searchTopTitles.length > 0) {
                        isActiveKeyboard = false;
                        keyboard.setActive(false, false);
                        border.setVisibility(View.VISIBLE);
                        verticalGrid.getVerticalGridView().requestFocus();
                        Log.i(TAG, "focusPosition: " + focusPosition);
                        verticalGrid.getVerticalGridView().setSelectedPosition(focusPosition);
                        verticalGrid.setSelectedPositionQuick(focusPosition);
                    } else {
                        action("keyboardFocus", 0);
                    }
                }
                break;
            case "result_empty":
                searchResultEmpty.setVisibility(View.VISIBLE);
                break;
            case "result_exist":
                searchResultEmpty.setVisibility(View.GONE);
                break;
            case "focus_show_page":
                restoreFocus();
                break;
            case "resume_parent_control":
                if (isActiveKeyboard) {
                    // The keyboard is reactivated only if it owned focus, with id 0 meaning active
                    // and any other id inactive.
                    keyboard.setActive(id == 0, false);
                }
                break;
            case "start_say":
                // During voice capture the placeholder shows a prompt in place of the typed text;
                // stop_say restores the normal display through showValue.
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say);
                valueView.setVisibility(View.GONE);
                break;
            case "start_say_begin":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say_bigin);
                valueView.setVisibility(View.GONE);
                break;
            case "stop_say":
                showValue(true);
                break;
        }
    }

    /**
     * Shift is on only when the query is empty, so it turns off after the first character and
     * comes back when the text is cleared.
     */
    protected void changeShift() {
        if (value.length() > 0) keyboard.setShift(false);
        else keyboard.setShift(true);
    }
}
