/*
 * Shows the channels of one category as a vertical list inside the playback EPG overlay and keeps
 * a focus frame, the schedule panel and playback in step with the selected channel. Events arrive
 * through onEvent, and actions are sent out through action() or GlobalVar's action bus. Moving
 * through the list sends channel_focus, and receiving channel_focus leads, after a 100 ms settle,
 * to show_schedule. A click sends channel_play, which this fragment receives back and passes to
 * PlaybackManager. The fields current, channels and mCatalogCurrent are shared by the grid
 * listeners, the delayed Handler tasks and the key handling.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.preview.PreviewStack;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class EpgChannelsFragment extends Base24hFragment {

    protected final static String TAG = "EpgChannelsFragment";

    /**
     * Child grid fragment found in the inflated layout by setup(); most methods dereference it
     * without a null check, so they assume setup() found it.
     */
    private EpgVerticalGrid verticalGridSupportFragment;
    private CategoryList mCatalogCurrent;
    protected ChannelList current;
    private ChannelList[] channels;
    private int position = 0;
    /**
     * Row pitch in unscaled units; focusPosition multiplies it by the row index and then scales
     * the total through GlobalVar.scaleVal.
     */
    final int rowHeight = 82;
    /**
     * When true, the next focusPosition call places the frame without animation; the hide_epg
     * event sets it back to true so a reopened EPG starts that way again.
     */
    public boolean firstShow = true;
    protected TextView title;
    protected FrameLayout focus;
    protected View channelsList;
    /**
     * Stops a second startPlayback call while one is in progress; it is cleared by a 10 ms timer
     * and by either PlaybackManager callback.
     */
    private boolean isStarting = false;

    protected PreviewStack previewStack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_channels, container, false);

        previewStack = new PreviewStack();
        // Preview callback: the object is cast to ChannelList, so the stack is expected to hold
        // only channels.
        previewStack.setCollBack((object) -> {
            ChannelList item = (ChannelList) object;
            channelSelect(item,  object.getId());
                }
        );

        title = mMainView.findViewById(R.id.title);
        channelsList = mMainView.findViewById(R.id.channelsList);
        focus = mMainView.findViewById(R.id.focus_category);

        title.setVisibility(View.GONE);

        // init() runs before setup(), and setup() must run after the inflate because it looks up
        // the child grid inside mMainView's layout.
        init();

        setup();

        return mMainView;
    }

    private void setup() {

        // The cast assumes the fragment with id channelsList is an EpgVerticalGrid; if it is
        // missing, no listeners or grid settings are applied.
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager().findFragmentById(R.id.channelsList);

        if (verticalGridSupportFragment != null) {
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

                // Selection is ignored while the EPG dialog is hidden, so the list does not react
                // to changes made while the overlay is closed.
                if(!EpgPlayDialog.isShow || item == null) return;

                ChannelList channel = (ChannelList) item ;

                position = getPosition(channel.getId());

                focusPosition(position);

                // The frame follows every selection, but current and the broadcasts change only
                // when the selected row's view really has focus.
                if (itemViewHolder == null || !itemViewHolder.view.isFocused()) return;

                current = channel;

                // Metrics are counted only while the EPG channel page is the active metrics page.
                String pageId = Metrics.getCurrentPage();
                if("play_epg_channels".equals(pageId))
                    Metrics.event("focus_channel", current.getId());
                GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);
            });

            // A click only broadcasts channel_play; playback begins when onEvent receives that
            // event back.
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (!EpgPlayDialog.isShow) return;
                ChannelList channel = (ChannelList) item;
                String pageId = Metrics.getCurrentPage();
                if("play_epg_channels".equals(pageId))
                    Metrics.event("click_channel", channel.getId(), "", "offer");
                GlobalVar.GlobalVars().action("channel_play", channel.getId(), channel);
            });

            verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
            // A 50 percent alignment keeps the selected row near the centre while scrolling, which
            // is what lets focusPosition hold the frame fixed in mid list.
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffsetPercent(50);
            verticalGridSupportFragment.getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            // The top padding of 74 is the same 74 that focusPosition adds to every row offset.
            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(80));

        }
    }

    /**
     * Fades the focus frame in (true) or out (false) over 150 ms.
     */
    public void focusVisible(boolean view) {
        focus.animate().alpha(view?1:0).setDuration(150).start();
    }

    // Moves the focus frame to the row of the given position; in the middle of a long list the frame stays fixed
    protected void focusPosition(int position) {

        int scroll = 0;
        // Offset = row index times 82 plus 70 (74 minus 4); for example position 2 gives 82*2+70 =
        // 234 before scaling.
        int top = rowHeight*position + 74 - 4;
        if(verticalGridSupportFragment.getVerticalGridView().getAdapter() != null) {

            // Near the top of the list, or when there are fewer than 7 rows, the frame tracks the
            // row directly.
            if (position < 4 || verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() < 7) {
                top = rowHeight*position + 74 - 4;

            } else {
                if (position + 4 > verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) {
                    // Near the end the list stops scrolling, so the frame moves down into the last
                    // visible rows; with 20 items and position 18, row = 7-20+18 = 5 and top =
                    // 82*5+70 = 480.
                    int row = 7 - verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount() + position;

                    Log.i(TAG, "row: " + row);

                    top = rowHeight * row + 74 - 4;
                } else {
                    int deltaTop = 74 - 4;

                    // In mid list the grid scrolls and the frame stays on the fourth visible row:
                    // 3*82+70 = 316, with a 2 unit nudge of the list.
                    top = 3 * rowHeight + deltaTop;
                    scroll = 2;
                }
            }
        } else {
            // With no adapter yet, the mid-list placement is used.
            int deltaTop = 74 - 4;

            top = 3*rowHeight + deltaTop;
            scroll = 2;
        }

        // The list is shifted up by the scroll amount, which is 0 everywhere except the mid-list
        // case.
        channelsList.setTranslationY(-GlobalVar.scaleVal(scroll));

        String ln = TAG;
        Log.i(ln, "top:" + top + " position: " + position + " total: "
                + (verticalGridSupportFragment.getVerticalGridView().getAdapter() == null ? 0
                : verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount())) ;

        Log.i(ln, "focus: " + firstShow + " top: " + top) ;
        // The first placement jumps straight to the position; later ones animate.
        if(firstShow) {
            firstShow = false;
            focus.setTranslationY(GlobalVar.scaleVal(top));
        } else {
            // Wrap-around scrolling uses a 10 ms move so the jump from one end to the other is
            // almost instant.
            if (WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(10).start();
            } else {
                focus.animate().translationY(GlobalVar.scaleVal(top)).setDuration(150).start();
            }
        }

    }

    /**
     * Linear search over the loaded channels; returns the index of the first channel with that id,
     * or -1 when nothing is loaded or no channel matches.
     */
    private int getPosition(long id) {
        if(channels == null) return -1;

        int i = 0;
        for (ChannelList ch: channels) {
            if(ch.id == id) return i;
            i++;
        }
        return -1;
    }

    @Override
    protected void onEvent(String name, long id, Intent arg)
    {
        super.onEvent(name, id, arg);

        // Event names are the strings used with action() elsewhere, including by this fragment
        // itself.
        switch (name) {
            case "channel":
                if (verticalGridSupportFragment != null && verticalGridSupportFragment.getAdapter() != null)
                    ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).notifyChangedData();
                break;
            case "show_channels":
                Log.i(TAG, "show_channels:" + id);
                showChannels(id);
                break;
            case "select_category":
                title.setVisibility(View.GONE);
                break;
            case "epg_select_category":

                Log.i(TAG, "epg_select_category:" + id);

                // Without a current category the request is dropped; with no loaded channels or a
                // different category, the category list is asked to show that category instead.
                if(mCatalogCurrent == null) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                } else if(channels == null || channels.length == 0) {
                    action("show_category", id);
                    Log.i(TAG, "channels channels.length: skip");
                } else if(id != mCatalogCurrent.getId()) {
                    Log.i(TAG, "mCatalogCurrent: skip");
                    action("show_category", id);
                } else {
                    // Same category as already loaded: focus moves into the list and the channels
                    // are reloaded with focus handling.
                    focusList();
                    showChannels(id, true);
                }

                break;
            // Takes the default category from the "obj" extra; a null value leaves the title
            // unchanged.
            case "def_catalog":
                CategoryList catalog = (CategoryList) arg.getSerializableExtra("obj");

                mCatalogCurrent = catalog;

                if(mCatalogCurrent != null) {
                    title.setText(mCatalogCurrent.name);
                }

                break;
            case "channel_focus":
                Log.i(TAG, "channel_focus:" + id);

                ChannelList chl = (ChannelList) arg.getSerializableExtra("obj");

                channelSelect(chl, id);

                break;
            case "hide_epg":
                firstShow = true;
                break;
            case "channel_play":
                Log.i(TAG, "channel_play:" + id);

                ChannelList chl_play = (ChannelList) arg.getSerializableExtra("obj");

                // The EPG category is made the current category list before playback starts; a
                // null channel in the extra starts nothing.
                if(mCatalogCurrent != null) {
                    CategoryList.setCurrentCategoryList(mCatalogCurrent);
                }

                if(chl_play == null) {
                    break;
                } else {

                    startPlayback(chl_play);

                }
                break;
            case "return_channel":
                chl= (ChannelList) arg.getSerializableExtra("obj");
                // Without a channel in the extra, the current channel is used; if both are null,
                // nothing happens.
                if(chl == null)
                    chl = current;

                if(chl == null) {
                    break;
                } else {
                    return_channel(chl);
                }

                break;
        }
    }

    /**
     * Records the channel and its index at once, but shows the schedule only after 100 ms and only
     * if current still has the same id, so fast scrolling requests a schedule just for the channel
     * where focus settles.
     */
    private synchronized void channelSelect(ChannelList channel, long id) {

        current = channel;

        position = getPosition(id);

        if(current == null) return;

        Handler h = new Handler();
        h.postDelayed(() -> {

            if(current == null || current.getId() != id) return;
            showSchedule(id);

        },100);
    }

    /**
     * If the known category does not contain the channel, a category holding it is looked up; the
     * list is then loaded without taking focus.
     */
    public void setCurrent(ChannelList channel) {

        current = channel;

        Log.i(TAG, "ChannelList: " + current.name);

        if(mCatalogCurrent == null || !mCatalogCurrent.existChannel(channel.id)) {
            mCatalogCurrent = CategoryList.search(channel.id);
        }

        if(mCatalogCurrent != null) {
            Log.i(TAG, "CatalogCurrent: " + mCatalogCurrent.name);

            showChannels(mCatalogCurrent.id, false);
        }
    }

    /**
     * Focus target: the globally current channel if this list holds it, else the existing current,
     * else the first channel.
     */
    public void focusList() {
        title.setVisibility(View.VISIBLE);

        ChannelList chl = ChannelList.getCurrent();
        if(chl != null && getPosition(chl.getId()) != -1)
            current = chl;
        if(current == null) {
            current = channels[0];
        }

        // A NullPointerException here, for example with no current category, is printed and does
        // not stop the method.
        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
            verticalGridSupportFragment.getVerticalGridView().requestFocus();
            action("hide_category", mCatalogCurrent.getId());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends show_schedule only if the id still matches current, which is the check the delayed
     * callers rely on.
     */
    private void showSchedule(long channelId) {

        if(current == null) return;
        if(current.getId() != channelId) return;

        action("show_schedule", current.id, current);
    }

    /**
     * Blocks key input and marks that playback will start before handing the channel to
     * PlaybackManager.
     */
    private void startPlayback(final ChannelList channel) {

        if(channel == null) return;
        if(isStarting) return;

        isStarting = true;

        Log.i(TAG, "startPlayback?");

        WinTools.blockKeyEvents(true);

        WillPlay.set(true);

        // The page is captured before the call so the second callback can return metrics to it.
        String pageId = Metrics.getCurrentPage();

        // This timer releases the guard and the key block after 10 ms, even if neither callback
        // has run yet.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            isStarting = false;
            WinTools.blockKeyEvents(false);
        }, 10);

        // The first callback stores the category, sets the start status to epg, hides the EPG and
        // opens the learning screen after 100 ms.
        PlaybackManager.getPlaybackManager().playbackChannel(channel, () -> {
            if(mCatalogCurrent != null) {
                GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
            }
            isStarting = false;

            WinTools.blockKeyEvents(false);

            PlayStartStatus.setStatus(PlayStartStatus.epg);
            WillPlay.set(true);

            action("hide_epg", 0);

            handler.postDelayed( LearningScreenDialog::start, 100 );

        },
           () -> {
                // The second callback returns metrics to the captured page and releases the key
                // block and the start guard.
                Metrics.back(pageId);
                WinTools.blockKeyEvents(false);
                isStarting = false;
            }
        );

    }

    /**
     * Loads a category's channels without moving focus into the list.
     */
    public void showChannels(long id) {
        showChannels(id, false);
    }

    public void showChannels(long id, boolean focus){

        String pageId = Metrics.getCurrentPage();

        // With focus, the metrics page switches to the EPG channel page unless it is already
        // active.
        if(!pageId.equals("play_epg_channels") && focus) {
            Metrics.page("play_epg_channels", id);
        }

        if(focus) {
            title.setVisibility(View.VISIBLE);
        }

        // Nothing is loaded until the grid has an adapter, so early events are dropped.
        if (verticalGridSupportFragment.getAdapter() == null) {
            Log.i(TAG, "no Adpater");
            return;
        }

        mCatalogCurrent = CategoryList.getCategory(id);

        if(mCatalogCurrent == null) return;

        title.setText(mCatalogCurrent.name);

        mMainView.setVisibility(View.VISIBLE);

        // The category's sorted list replaces channels, and getPosition indexes into this same
        // array.
        channels = mCatalogCurrent.getSortList();

        // current takes the globally current channel, which may be null or belong to another
        // category.
        ChannelList chl = ChannelList.getCurrent();

        current = chl;

        if(chl != null) {
            Log.i(TAG, "channels length: " + channels.length
                    + " exist: " + mCatalogCurrent.existChannel(current.getId())
                    + " CatalogCurrent: " + mCatalogCurrent.getId()
                    + " id: " + mCatalogCurrent.name);
        }

        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);

        if(focus) {
            Log.i(TAG, "showChannels:" + (current == null ? "none" : current.getId()));

            Handler h = new Handler();
            // After 200 ms, the current channel is selected and focused if this category holds it;
            // otherwise the first channel gets the schedule and the list scrolls to the top.
            h.postDelayed(() -> {

                if (mCatalogCurrent != null && chl != null && mCatalogCurrent.existChannel(chl.id)) {

                    current = chl;

                    showSchedule(current.id);

                    Log.i(TAG, "setSelectedPositionQuick:" + current.getId());

                    int position_new = getPosition(current.getId());

                    verticalGridSupportFragment.setSelectedPositionQuick(position_new);
                    // The focus request waits a further 10 ms so the quick selection can lay out
                    // the row first.
                    h.postDelayed(() -> {
                        Log.i(TAG, ">focusChannel:" + position_new);
                        focusChannel(position_new, 0);
                    }, 10);

                } else {
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();
                    if(channels.length > 0)
                        current = channels[0];
                    if(current != null) {
                        showSchedule(current.id);
                    }
                    verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
                }
            }, 200);
        } else {
            // Without focus, the list is only positioned after 100 ms: to the current channel if
            // present, otherwise to the top.
            Handler h = new Handler();
            h.postDelayed(() -> {

                if (verticalGridSupportFragment != null) {
                    if (chl == null || !mCatalogCurrent.existChannel(chl.id)) {

                        try {
                            verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } else {
                        int position_new = getPosition(chl.getId());
                        Log.i(TAG, "getPosition: " + position_new);
                        try {
                            verticalGridSupportFragment.setSelectedPositionQuick(position_new);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Tries to focus row n, retrying every 100 ms while its view holder is missing or refuses
     * focus; nn counts tries, so it stops after 101 tries, about 10 seconds.
     */
    protected void focusChannel(int n, int nn) {
        if(nn > 100) return;

        RecyclerView.ViewHolder holder = verticalGridSupportFragment.getVerticalGridView().findViewHolderForAdapterPosition(n);
        if(holder == null || (!holder.itemView.isFocused() && !holder.itemView.requestFocus())) {

            Log.i(TAG, "focusChannel:" + n + " n:" + nn);

            Handler h = new Handler();
            h.postDelayed(() -> {
                focusChannel(n, nn + 1);
            }, 100);
        }
    }

    /**
     * Only key-down events are handled; up and down are consumed only when they wrap, so other
     * moves reach the grid normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        if(event.getAction() == KeyEvent.ACTION_DOWN){
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP:
                    // With circle_scroll_epg on, pressing up on the first row jumps to the last
                    // one and sends the same two events as the selection listener.
                    if (WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
                        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {
                            if(channels == null) break;
                            int pos = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                            Log.i(TAG, "UpPosition: " + pos + " size: " + channels.length);
                            if (pos == 0) {
                                int newPos = channels.length - 1;

                                Log.i(TAG, "UpPosition: " + pos + " new Pos: " + newPos);

                                verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(newPos);

                                current = channels[newPos];

                                GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                                GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);

                                result = true;
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (WinTools.getContext().getResources().getBoolean(R.bool.circle_scroll_epg)) {
                        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {
                            if(channels == null) break;
                            int pos = verticalGridSupportFragment.getVerticalGridView().getSelectedPosition();
                            Log.i(TAG, "DownPosition: " + pos + " size: " + channels.length);
                            // Down on the last row wraps to the first; the length check keeps an
                            // empty list from matching.
                            if (channels.length > 0 && pos == channels.length - 1) {
                                int newPos = 0;
                                Log.i(TAG, "DownPosition: " + pos + " newPos: " + newPos);

                                verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(newPos);

                                current = channels[newPos];

                                GlobalVar.GlobalVars().action("clear_channel", current.getId(), current);
                                GlobalVar.GlobalVars().action("channel_focus", current.getId(), current);

                                result = true;
                            }
                        }
                    }
                    break;

                // Left reloads the current category and sends show_category, returning focus to
                // the category list; the key is always consumed.
                case KeyEvent.KEYCODE_DPAD_LEFT:

                    if(mCatalogCurrent != null) {
                        action("show_category", mCatalogCurrent.getId());
                        showChannels(mCatalogCurrent.getId());
                    }
                    title.setVisibility(View.GONE);
                    result = true;
                    break;

                // Right asks the schedule to take focus for the current channel and is consumed
                // even when there is none.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(current != null){
                        Log.i(TAG, "focus:" + current.getId() + " name: " + current.name);
                        action("focus_schedule", current.getId());
                    }
                    result = true;
                    break;
            }
        }

        return result || super.dispatchKeyEvent(event);
    }

    /**
     * Puts metrics back on the EPG channel page, then focuses the grid and selects the given
     * channel.
     */
    private void return_channel(ChannelList channel) {

        if(mCatalogCurrent != null)
            Metrics.back("play_epg_channels", mCatalogCurrent.getId());

        Log.i(TAG, "return_channel: " + channel.name + " id:" + channel.getId());
        current = channel;

        // Focus is requested before the selection so the selected row is the one that receives it.
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));

    }

}
