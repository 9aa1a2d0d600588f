/*
 * Shows one channel's program schedule in a vertical list driven by remote-control keys. Named
 * events in onEvent pick or forget the channel, clear the list, or ask for focus on a row.
 * Schedule data arrives in onLoad, which builds a new adapter, chooses the row to highlight, then
 * keeps scrolling and requesting focus through delayed handler callbacks until that row is bound.
 * mChannel, mSelectGuide and nGuideId are shared by the events, the key handler and the adapter's
 * select callback. A click plays the program or asks for a second click to start live playback,
 * and a long click opens a channel menu.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgGuideHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class EpgGuide2  extends BaseFragment implements Schedule.Loader, ApiViewAdapter.OnLongClickListener {

    protected ListVertical mGuideView;
    protected int overallYScroll = 0;
    public final static String TAG = "EpgGuide2";
    protected Channel mChannel;
    /**
     * True until onLoad fills the list; "clearEpgGuide" sets it back, and "selectGuideList" is
     * ignored while it holds.
     */
    protected boolean bEmpty = true;
    /**
     * Id of the schedule item to scroll to and focus; -1 means none. "loadEpgGuide" sets 0 for a
     * cached channel, and selectGuide(boolean) only looks it up when it is above 0.
     */
    protected long nGuideId = -1;
    /**
     * Id of the row most recently reported by the adapter's select callback.
     */
    protected long nGuideSelectId = -1;
    /**
     * Program last chosen or passed in through "showEpgGuide". onLoad keeps it as the target only
     * if it belongs to mChannel, but any non-null value makes onLoad start with focus.
     */
    protected Schedule mSelectGuide = null;
    protected ApiViewAdapter mGuidesAdapter;
    protected int scroll = 8;
    protected ScheduledExecutorService myScheduledExecutorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_guide, container, false);
        init();
        mGuideView = (ListVertical)mMainView.findViewById(R.id.epgGuideVerticalList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        // Number of rows added to or taken from the target position when scrolling, in
        // updateScroll and selectGuide(boolean, int).
        mGuideView.scroll = 6;
        mGuideView.setLayoutManager(layoutManager);
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);

        // Left is the only direction the delegate answers false. This fragment's own
        // dispatchKeyEvent handles the keys.
        mGuideView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onRight() {
                return true;
            }

            @Override
            public boolean onUp() {
                return true;
            }

            @Override
            public boolean onDown() {
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }
        });
        return  mMainView;
    }

    @Override
    protected void onEvent(String act, long id, Intent data) {
        switch (act) {
            case "updateScroll": {
                // Starts the scroll retry counter at zero; updateScroll stops after 100 tries.
                int nShow = 0;
                updateScroll(nShow);
                break;
            }
            case "productHideDetail_epg":
            case "epgProductHide":
                action("epgProductHideInfo", id);
                break;
            case "return_epg": {
                // If the row is already bound and takes focus, nothing more is needed. Otherwise
                // scroll two rows above it and re-send "return_epg" every 100 ms until the row
                // takes focus; an id not in the list ends it. For example, position 5 scrolls to 3,
                // and positions 0 or 1 scroll to 0.
                JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(id));
                if (holder != null && holder.itemView.requestFocus()) {
                    break;
                }
                int pos = mGuidesAdapter.getPositionId(id);
                if (pos < 0) {
                    break;
                }
                if (pos >= 2) {
                    pos -= 2;
                } else {
                    pos = 0;
                }
                mGuideView.scrollToPosition(pos);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("return_epg", id);
                    }
                }, 100);
                break;
            }

            case "selectGuideList": {
                // Ignored until a schedule has been loaded into the list.
                if (bEmpty)
                    break;

                if ((mGuidesAdapter == null) || mGuidesAdapter.getItemCount() == 0)
                    break;
                // Marks this list's adapter as the one shared through the static activeAdapter
                // field.
                if (mGuidesAdapter != null)
                    ApiViewAdapter.activeAdapter = mGuidesAdapter;

                // Reloads the channel from the DataMain cache only when the id differs from the
                // channel already held.
                if (mChannel == null || mChannel.getId() != id) {
                    mChannel  = DataMain.instanse().get(id);
                }
                // With true, selectGuide tries once more after 100 ms if the row is not bound yet.
                selectGuide(true);
                break;
            }
            case "clearEpgGuide":
                // Clearing the channel already shown is skipped, so its list stays on screen.
                if (mChannel != null && mChannel.getId() == id)
                    break;
                bEmpty = true;
                mChannel = null;
                Schedule[] guides = new Schedule[1];
                guides[0] = new Schedule();
                guides[0].program = new Program();
                guides[0].program.name = "";
                if (mGuidesAdapter != null) {
                    mGuideView.setVisibility(View.GONE);
                }
                ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(getString(R.string.loading_epg));
                mMainView.findViewById(R.id.emptyEpg).setVisibility(View.VISIBLE);
                break;

            case "loadEpgGuide":
                // Asking again for the channel already shown keeps the current target and
                // selection.
                if(mChannel != null && mChannel.getId() == id)
                    break;
                nGuideId = -1;

                mChannel = DataMain.instanse().get(id);
                if (mChannel == null) {
                    // The channel is not cached, so it is fetched. mChannel is set only on
                    // success; on an error it stays null and onLoad then returns early.
                    Channel.one((int) id, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel channel) {
                            mChannel = channel;
                        }

                        @Override
                        public void onError(int code, Message msg) {
                        }
                    });
                } else {
                    // A cached channel drops the old selection. nGuideId becomes 0, not -1, so
                    // selectGuide(boolean) treats it as no target.
                    mSelectGuide = null;
                    nGuideId = 0;
                }
                break;

            case "showEpgGuide":
                // The program stored in DataMain, which may belong to another channel.
                Schedule guide  = DataMain.instanse().getGuide();
                if (guide != null && mSelectGuide != null && mSelectGuide.channel_id == guide.channel_id) {
                    // If the stored program is already selected on this channel and its row can
                    // take focus, nothing else changes. A null mChannel skips this check.
                    if (mChannel != null && mChannel.getId() == guide.channel_id && mSelectGuide.getId() == guide.getId()) {
                        JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(guide.getId()));
                        if(holder != null && holder.itemView.requestFocus()) {
                            break;
                        }
                    }
                }

                // Set before the null check, so the adapter becomes active even when no program is
                // stored.
                ApiViewAdapter.activeAdapter = mGuidesAdapter;
                if (guide == null)
                    break;

                if (mChannel == null || mChannel.getId() != guide.channel_id) {
                    mChannel  = DataMain.instanse().get(guide.channel_id);
                }


                // The stored program becomes the target, so onLoad keeps it and highlights it when
                // its channel's schedule arrives.
                mSelectGuide = guide;
                nGuideId = mSelectGuide.getId();
                action("hideChannels", id);
                break;

            case "channel":
                // For the current channel the bound rows refresh their state. For any other
                // channel all selection state is dropped.
                if (mChannel != null && mChannel.getId() == id)
                    updateGuides();
                else {
                    mChannel = null;
                    mSelectGuide = null;
                    nGuideId = -1;
                }
                break;
            case "guideUpdate":
                updateGuides();
                break;
        }
    }

    /**
     * Visits only the rows attached to the list now and asks each EpgGuideHolder to refresh its
     * state.
     */
    protected void updateGuides() {
        if (mGuideView == null)
            return;
        for (int i = 0; i < mGuideView.getChildCount(); i++) {
            View view = mGuideView.getChildAt(i);
            RecyclerView.ViewHolder holder = mGuideView.getChildViewHolder(view);
            if (holder instanceof EpgGuideHolder)
                ((EpgGuideHolder) holder).updateState(false) ;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(GlobalVar.isEnter(event)) {
                // A zero nClickTime makes the three-minute check in the select callback fail,
                // because the difference is the whole current time.
                nClickTime = 0;
            }

            switch (event.getKeyCode()) {
                // Up and down are consumed here on key down and again on key up below, so they
                // never reach the default handling.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.i(TAG, "KeyFack");
                    return true;
                // Left drops the selection and hands focus back to the channel list with the
                // current channel's id.
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    Channel channel = mChannel;
                    if (channel != null) {
                        mSelectGuide = null;
                        action("selectChannelListReturn", channel.getId());
                    }
                    return true;
                }
                // Right opens details for the selected program and passes the Schedule object
                // along.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mSelectGuide != null) {
                        action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                    }
                    return true;
            }
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                    event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                return true;
            }
        }

        // Other keys, and any key-up other than up or down, are not consumed.
        return false;
    }

    /**
     * Focuses the stored program's row, or on another channel the program airing now. If the row
     * is not bound, it scrolls there and retries once. If no program can be found, focus falls
     * back to the channel list.
     */
    protected void selectGuide(boolean bFocused) {
        Schedule guide = DataMain.instanse().getGuide();
        if(mChannel != null) {
            // The stored guide belongs to another channel: look up the program airing now
            if (guide != null && guide.channel_id != mChannel.getId()) {
                // mGuidesAdapter must be non-null here; "selectGuideList" checks this before
                // calling. Example: timestamps 1000, 2000, 3000 with now at 2500. The first later
                // item is at index 2, so index 1 is chosen. If no item starts after now, the other
                // channel's stored program is kept.
                int now = (int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt();
                for (int i = 1; i < mGuidesAdapter.getItemCount(); i++) {
                    if (((Schedule) mGuidesAdapter.getObjectByPos(i)).timestamp  > now) {
                        guide = (Schedule) mGuidesAdapter.getObjectByPos(i - 1);
                        Log.i(TAG, "mGuidePlay" + guide.program.name);
                        break;
                    }
                }
            }
        }


        if (guide != null) {
            JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(guide.getId()));
            Log.i(TAG, "mGuidePlay" + guide.program.name);
            // An unbound row is scrolled into view. A focused call retries once after 100 ms with
            // false; on that retry an unbound row leaves focus on the list as a whole.
            if (holder == null) {
                Log.i(TAG, "mGuidePlay" + guide.program.name + " null");
                mGuideView.scrollToPosition(mGuidesAdapter.getPositionId(guide.getId()));
                if (bFocused) {
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            selectGuide(false);
                        }
                    }, 100);
                } else {
                    mGuideView.requestFocus();
                }

            } else {
                Log.i(TAG, "mGuidePlay" + guide.program.name + " select");
                holder.itemView.requestFocus();
            }
        } else if (mChannel != null) {
            // When no row can be focused, focus goes back to the channel list; this path runs
            // only when mChannel is non-null.
            if (nGuideId > 0) {
                JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(nGuideId));
                if (holder != null && holder.itemView.requestFocus()) {
                    // ok
                } else
                    action("selectChannelListReturn", mChannel.getId());
            } else
                action("selectChannelListReturn", mChannel.getId());
        }
    }


    @Override
    public void onLoad(Schedule[] guides) {
        isLoading = false;
        // An empty result only changes the placeholder text and keeps the previous adapter and
        // list.
        if (guides == null || guides.length == 0) {
            ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(getString(R.string.empty_epg));
            return;
        }

        if (mChannel == null) {
            return;
        }

        Log.i(TAG, "onLoad channel:" + mChannel.name);

        int  now = (int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt();

        // Drops a response for a channel other than the one now held, for example after a quick
        // channel switch.
        if (guides.length > 0 && guides[0].channel_id != mChannel.id) {
            return;
        }

        // True for any held selection, even one from another channel. It controls both the
        // adapter's start state and the focused retries.
        boolean bPlay = (mSelectGuide != null);

        nGuideId =  (mSelectGuide != null &&  mSelectGuide.channel_id == mChannel.getId()) ?
                mSelectGuide.getId() : -1;

        // With no target, picks the program airing now. Example: timestamps 100, 200, 300 with now
        // at 250 gives the 200 item. If the first item is already in the future, or every item has
        // started, nGuideId stays -1.
        if (nGuideId  < 0) {
            Schedule nowGuide = null;
            for (Schedule guide : guides) {
                if (now < guide.timestamp) {
                    if (nowGuide != null) {
                        nGuideId = nowGuide.getId();
                        Log.i(TAG, "Search auto:" + nowGuide.program.name);
                    }
                    break;
                }
                nowGuide = guide;
            }
        } else {
            // A kept target that is missing from the new schedule falls back to the first item.
            boolean bFind =  false;
            for (Schedule guide : guides) {
                if (guide.getId() == nGuideId) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind && guides.length > 0)
                nGuideId = guides[0].getId();
        }
        mGuideView.scroll = 6;

        mGuideView.setVisibility(View.VISIBLE);
        mGuidesAdapter = new ApiViewAdapter(guides, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject guide, FocusType focus) {
                // Runs on focus and on click. A null view is ignored.
                if (v == null)
                    return;

                // A newly selected view clears the other rows first. If updateFocus returns true,
                // the callback stops before recording anything.
                if (v.isSelected() == false) {
                    mGuideView.clearSelect();
                    if (mGuidesAdapter.updateFocus()) {
                        return;
                    }
                    v.setSelected(true);
                }
                nGuideSelectId = guide.getId();
                // Everything below needs the channel, so the selection is not recorded without it.
                if (mChannel == null) return;

                action("hideChannels", mChannel.getId());
                // The holder is only found when its row is bound. Otherwise the focus call is
                // skipped.
                JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(guide.getId()));
                if (holder != null) {
                    holder.focus(true);
                    int pos = holder.getAdapterPosition();
                }

                mSelectGuide = (Schedule) guide;
                // The steps below run only on a click, not on a plain focus change.
                if (focus == FocusType.click) {
                    // Items that report themselves available play straight away. Others depend on
                    // whether the channel has archive days.
                    if (mSelectGuide.isAvaible()) {
                        mSelectGuide.playBack();
                    } else {
                        if (mChannel.archived_days == 0) {
                            // A second click within three minutes starts live playback
                            if (System.currentTimeMillis() - nClickTime <= 3 * 60 * 1000L) {
                                // Live playback starts only if playBack returns true. The catalog
                                // then hides, the player shows, the active adapter is cleared, and
                                // the player controls appear 100 ms later.
                                if (mChannel.playBack(0L, false, true)) {
                                    action("hideCatalog", 0);
                                    action("showPlayer", 0);
                                    ApiViewAdapter.activeAdapter = null;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            action("showPlayerControls", 0);
                                        }
                                    }, 100);

                                }
                            } else {
                                // A first click, or one after more than three minutes, records the
                                // time and shows a toast with the program name.
                                nClickTime = System.currentTimeMillis();
                                Toasty.info(getContext(), getString(R.string.schedule_no_archive, mSelectGuide.program.name), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Channels with archive days open the program's product view by
                            // program id.
                            action("showGuideProduct", mSelectGuide.program.id);
                        }
                    }
                }
                // Every selection that gets this far is reported with the item, whether focused or
                // clicked.
                action("selectGuide", guide.getId(), guide);

                Log.i(TAG, "select:" + ((Schedule) guide).program.name + " focus:" + focus);
            }
        }, EpgGuideHolder.class, nGuideId, bPlay);
        mGuidesAdapter.setOnLongClickListener(this);
        // The static bBlock flag stays set from here until the delayed callback below clears it,
        // and only when a selection exists.
        if (bPlay)
            ApiViewAdapter.bBlock = true;

        mGuideView.setAdapter(mGuidesAdapter);
        Log.i(TAG,"set guide:" + nGuideId);
        boolean bFocused = bPlay;

        // After 100 ms, unblocks the adapter, starts the scroll-and-focus retries from count 0,
        // and hides the placeholder.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                ApiViewAdapter.bBlock = false;
                selectGuide(bFocused, 0);
                mMainView.findViewById(R.id.emptyEpg).setVisibility(View.GONE);
            }
        }, 100);

        bEmpty = false;
    }

    /**
     * Time in milliseconds of the first click on a program without archive; 0 means no click is
     * pending.
     */
    protected long nClickTime = 0;

    @Override
    public void onError(int code, Message msg) {
    }

    boolean isLoading = false;
    /**
     * Scrolls to the target's position plus the list offset. For example, position 4 with offset 6
     * scrolls to 10. After one second, if the vertical offset is still 0, it tries again, up to
     * 100 times.
     */
    protected void updateScroll(int nShow) {
        if (nShow > 100)
            return;

        if (mGuidesAdapter == null)
            return;

        int  pos = mGuidesAdapter.getPositionId(nGuideId)  + mGuideView.scroll;
        mGuideView.scrollToPosition(pos);
        Log.i(TAG,"Scroll:" + mGuideView.getVerticalScrollOffset() + " position:" + pos + " dif:" + mGuideView.scroll);

        mGuideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGuideView.getVerticalScrollOffset() == 0)
                    updateScroll(nShow + 1);
            }
        }, 1000);
    }

    /**
     * Scrolls near the target, then retries until its row is bound, and with bFocused until it
     * takes focus. Retries stop at nShow 100.
     */
    protected void selectGuide(boolean bFocused, int nShow) {
        if (mGuidesAdapter == null)
            return;
        int oPos = mGuidesAdapter.getPositionId(nGuideId);
        // Positions above 8 are moved one further. For example, 10 becomes 11.
        if (oPos > 8)
            oPos += 1;

        Schedule guide3 = (Schedule) mGuidesAdapter.getObject(nGuideId);

        int scroll = mGuideView.scroll;

        if (oPos < 0)
            oPos = 0;

        // Even tries scroll below the target and odd tries above it. With oPos 11 and offset 6,
        // the tries alternate between 17 and 5.
        int pos2 = oPos + ((nShow %2 == 0) ? mGuideView.scroll : - mGuideView.scroll);
        mGuideView.scrollToPosition(pos2);

        Log.i(TAG,"scrollToPosition:" + pos2 + " or:" + oPos);
        int pos = oPos;
        // Repeats the same scroll one second later.
        mGuideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGuideView.scrollToPosition(pos2);
                Log.i(TAG,"scrollToPosition:" + pos2);
            }
        }, 1000);

        Log.i(TAG,"Search auto:" + pos + " count:" + mGuidesAdapter.getItemCount() );


        // Focus goes to the row's mainHolder view first; holder.focus(true) runs only if that
        // succeeds. Retries come every 100 ms, so up to about 10 seconds.
        if (bFocused) {
            JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(nGuideId));
            if (holder != null && holder.itemView.findViewById(R.id.mainHolder).requestFocus()) {
                holder.focus(true);
            } else {
                if (nShow < 100)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectGuide(bFocused, nShow + 1);
                        }
                    }, 100);
            }
        } else {
            // Without focus it only waits for the row to be bound, retrying every 50 ms, and
            // requests no focus.
            JViewHolder holder = (JViewHolder) (mGuideView.findViewHolderForItemId(nGuideId));
            if(holder == null && nShow < 100)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectGuide(bFocused, nShow + 1);
                    }
                }, 50);
        }
    }

    @Override
    public boolean onLongClick(final JViewHolder holder) {
        Schedule guide = (Schedule) holder.data();
        if (mChannel == null)
            return true;
        // The menu text depends on whether the channel is a favorite.
        Name[] names = Name.fromStrings(getResources().getStringArray(Channel.isFav(mChannel)? R.array.channel_delete : R.array.channel_action));
        WinTools.select(getActivity().getResources().getString(R.string.channel_management, mChannel.name), names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Starts live playback of the channel.
                        mChannel.playBack(0, false, true);
                        break;
                    case 1:
                        // Toggles the favorite: deletes it by its favorite id, or adds it. Either
                        // path then reloads the favorites list.
                        if (Channel.isFav(mChannel)) {
                            Users.favoritesDelete(Channel.Fav(mChannel).favorite.id, new Program.LoaderOne() {
                                @Override
                                public void onLoad(Program prog) {
                                    Channel.favorites(new Channel.Loader() {
                                        @Override
                                        public void onLoad(Channel[] chnls) {

                                        }

                                        @Override
                                        public void onError(int code, Message msg) {

                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, Message msg) {

                                }
                            });
                        } else {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel prog) {
                                    Channel.favorites(null);
                                }

                                @Override
                                public void onError(int code, Message msg) {

                                }
                            });

                        }
                        break;
                    // в избранное
                    case 2:
                        // Adds the channel to favorites and, once added, reloads favorites and
                        // starts playback. An existing favorite does nothing.
                        if (!Channel.isFav(mChannel)) {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel prog) {
                                    Channel.favorites(null);
                                    mChannel.playBack(0, false, true);
                                }

                                @Override
                                public void onError(int code, Message msg) {

                                }
                            });
                        }
                        break;
                    // Does nothing.
                    case 3:
                        break;
                }
            }
        });


        return true;
    }
}
