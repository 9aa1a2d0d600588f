/*
 * Shows the channels of one category in the guide's second panel, opens the highlighted channel's
 * schedule and starts playback. "show_channels" and "show_channels_focus" load a catalog's sorted
 * channel list into channelAdapter and remember it in mCatalogCurrent. Focus moves
 * ("channel_focus") are debounced by 100 ms before "show_schedule" is broadcast with the channel.
 * The panel slides out to -610 scaled or back to 0. A long click opens a menu to play the channel
 * or change its favourite state, and favourite calls reload the list and rebind the row.
 * mCatalogCurrent must be loaded before onLeft, focusList or startPlayback run, since each reads
 * its id.
 */
package ag.a24h.epg;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.epg.adapter.ChannelAdapter;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.ListDelegate;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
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

public class EpgChannelFragment extends BaseFragment {
    public static final String TAG = "EpgChannelFragment";
    /**
     * Slide animation duration in milliseconds.
     */
    static int timeHide = 300;
    protected Channel[] data;
    protected ChannelAdapter channelAdapter = new ChannelAdapter();
    protected View mClose;

    /**
     * Category whose channels fill the adapter. It is nulled while a new catalog loads and read by
     * onLeft, focusList, startPlayback and the "epg_select_category" check.
     */
    protected Categorie mCatalogCurrent;

    protected TextView mSelectChannel;
    protected VerticalList mList;

    protected Channel current; // активный канал

    /**
     * Pending delayed schedule request, kept so a newer focus move or show_channels_focus can
     * cancel it.
     */
    private Runnable runShowSchedule;
    private Handler showSchedule = new Handler();

    /**
     * True while the channel list is navigable. "epg_select_category", "return_channel" and
     * live-mode show_channels_focus set it, and "hide_channel" clears it; it gates
     * "channel_focus".
     */
    boolean focus = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_channel, container, false);
        init();

        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.GONE);

        mSelectChannel = mMainView.findViewById(R.id.selectChannels);

        mList = mMainView.findViewById(R.id.channelList);
        mList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        mList.dyScroll = 5;
        mList.setListDelegate(new ListDelegate() {
            @Override
            public boolean onLeft() {
                // Hands focus back to the category panel, which slides in and selects this
                // category id.
                action("show_category", mCatalogCurrent.getId());
                return true;
            }

            @Override
            public boolean onRight() {
                // Sends the highlighted channel on to the next panel via "epg_select_channel".
                if (current != null)
                    action("epg_select_channel", current.getId());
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
            public boolean isFocus() {
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }
        });
        mList.setAdapter(channelAdapter);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "show_channels":
                Log.i(TAG, "show_channels:" + id);
                showChannels(id);
                break;
            case "epg_select_category":
                Log.i(TAG, "epg_select_category:" + id);
                // Ignores the selection unless this fragment has a loaded, non-empty list for that
                // exact category. For example, selecting category 7 while the list holds category
                // 5 does nothing.
                if (mCatalogCurrent == null || mList.getAdapter().getItemCount() == 0 || id != mCatalogCurrent.getId())
                    break;
                focus = true;
                focusList();
                break;
            case "channel_focus":
                if (focus) {
                    Log.i(TAG, "channel_focus:" + id);
                    channel_focus(id);
                }
                break;
            case "channel":
                Log.i(TAG, "channel:" + id);
                updateChannel(id);
                break;
            case "channel_play":
                Log.i(TAG, "channel_play:" + id);
                // The id is resolved against the adapter, so only channels of the loaded category
                // can be played this way.
                startPlayback(channelAdapter.getItem(id));
                break;
            case "return_channel":
                Log.i(TAG, "return_channel:" + id);
                focus = true;
                mList.setVisibility(View.VISIBLE);
                return_channel(id);
                break;
            case "hide_channel":
                focus = false;
                // focus is cleared even when the list is already hidden; only the slide is
                // skipped, so it is not run twice.
                if (mList.getVisibility() == View.INVISIBLE)
                    break;
                Log.i(TAG, "hide_channel:" + id);
                mList.setVisibility(View.INVISIBLE);
                hide_channel(id);
                break;
            case "show_channels_focus":
                Log.i(TAG, "show_channels_focus:" + id);
                show_channels_focus(id);
                break;
            case "channel_click_long":
                Log.i(TAG, "channel_click_long:" + id);
                // Acts only on the channel currently highlighted, so long clicks from other ids
                // are ignored.
                if (current != null && id == current.getId())
                    channel_click_long();
                break;
        }
    }


    protected void hide_channel_quick(long id) {
        mClose.setVisibility(View.VISIBLE);
        // The no-animation version of hide_channel: same width 670 and shift of -610 scaled,
        // applied instantly.
        mMainView.getLayoutParams().width = (GlobalVar.scaleVal(670));
        showChannelTitle(id);
        ((View) mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-610));
    }


    protected void hide_channel(long id) {
        mClose.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = (GlobalVar.scaleVal(670));
        showChannelTitle(id);
        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-610))
                .setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    protected void showChannelTitle(long id) {
        // Replaces current even when the lookup fails; the title keeps its old text in that case.
        current = channelAdapter.getItem(id);
        if (current != null)
            mSelectChannel.setText(current.name);
    }

    protected void return_channel(long id) {
        // Acts only when the id matches the highlighted channel. The caller has already set focus
        // and made the list visible either way.
        if (current == null)
            return;
        if (current.getId() == id) {
            mList.selectItem(id);
            mClose.setVisibility(View.GONE);
            // Width 540 + 20 = 560, the same width show_channels_focus uses for the open panel.
            mMainView.getLayoutParams().width = GlobalVar.scaleVal(540 + 20);
            showChannelTitle(id);
            ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0))
                    .setDuration(timeHide).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    protected void channel_focus(long id) {
        // Each focus move cancels the previous schedule request and posts a new one after 100 ms,
        // so only the channel where focus rests loads its schedule.
        current = channelAdapter.getItem(id);
        if (current == null)
            return;
        showChannelTitle(current.getId());
        if (runShowSchedule != null)
            showSchedule.removeCallbacks(runShowSchedule);
        showSchedule.postDelayed(runShowSchedule = new Runnable() {
            @Override
            public void run() {
                showSchedule();
            }
        }, 100);
    }


    protected void showSchedule() {
        if (current == null) return;
        // Passes the channel object along with its id so receivers need no second lookup.
        action("show_schedule", current.id, current);
    }

    protected void updateChannel(long id) {
        // Rebinds every attached row, not only the one matching id, so all visible rows pick up
        // the change.
        for (int i = 0; i < mList.getChildCount(); i++) {
            View view = mList.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = mList.getChildViewHolder(view);
            if (viewHolder instanceof ChannelAdapter.ItemHolder) {
                ((ChannelAdapter.ItemHolder) viewHolder).update();
            }
        }
    }

    protected void startPlayback(final Channel channel) {
        // The rest runs only when playBack returns true: the category id is saved (cast to int)
        // under "selectCatalog", then the catalog is hidden, the player shown, and its controls
        // shown 100 ms later.
        if (channel.playBack(0, false, true)) {
            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) (mCatalogCurrent.getId()));
            action("hideCatalog", 0);
            action("showPlayer", 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("showPlayerControls", 0);
                }
            }, 100);
        }

    }

    protected void show_channels_focus(long id) {
        // Cleared first so that while the catalog loads, the catalog and the adapter cannot be
        // seen out of step.
        mCatalogCurrent = null;
        final Categorie catalog = DataMain.instanse().getCatalog(id);
        final Channel[] data = catalog.getSortList();
        channelAdapter.set(data);
        mCatalogCurrent = catalog;
        final Channel channel = Channel.current;
        // For live playback the list takes focus, is shown at width 560, and its parent jumps to 0
        // with a zero-length animation. Otherwise, after 500 ms, "epg_select_channel_archive" is
        // sent with the current channel.
        if (Channel.bPlaybackLive) {
            focus = true;
            mList.setVisibility(View.VISIBLE);
            mList.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Selection waits 10 ms after the adapter and focus change; channel is
                    // Channel.current captured when this method ran.
                    mList.selectItem(channel.getId());
                }
            }, 10);
            mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
            ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0))
                    .setDuration(0).start();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("epg_select_channel_archive", channel.getId(), channel);
                }
            }, 500);
        }
        // Cancels any schedule request from before the reload, since it may refer to the previous
        // catalog's channel.
        if (runShowSchedule != null)
            showSchedule.removeCallbacks(runShowSchedule);
    }


    protected void showChannels(long id) {
        mCatalogCurrent = null;
        final Categorie catalog = DataMain.instanse().getCatalog(id);
        final Channel[] data = catalog.getSortList();

        channelAdapter.set(data);
        mCatalogCurrent = catalog;
    }

    protected void focusList() {
        // Defaults to the first row; if DataMain's channel is also in this category, that channel
        // is selected instead.
        long item = channelAdapter.getItemId(0);

        Channel channel = DataMain.instanse().getChannel();
        if (channel != null) {
            channel = channelAdapter.getItem(channel.getId());
            if (channel != null) {
                item = channel.getId();
                Log.i(TAG, "channel:" + channel.name);
            }
        }
        mList.selectItem(item);
        // Collapses the category panel to its title, now that the channel list holds focus.
        action("hide_category", mCatalogCurrent.getId());
    }

    protected void updateFav() {
        // Rebinds only the current channel's row, found by its stable item id, then reselects it
        // so the highlight stays.
        RecyclerView.ViewHolder fragment = mList.findViewHolderForItemId(current.getId());
        if (fragment != null) {
            ((ChannelAdapter.ItemHolder) fragment).update();
        }
        mList.selectItem(current.getId());

    }

    protected void fav() {
        // Toggles the favourite: an existing one is removed by its favourite record id, otherwise
        // the channel is added. Either success reloads the favourites and then refreshes the row,
        // while errors do nothing.
        if (Channel.isFav(current)) {
            Users.favoritesDelete(Channel.Fav(current).favorite.id, new Program.LoaderOne() {
                @Override
                public void onLoad(Program data) {
                    loadFav();
                }

                @Override
                public void onError(int code, Message mes) {

                }
            });
        } else Users.favorites(current, new Channel.LoaderOne() {
            @Override
            public void onLoad(Channel data) {
                loadFav();
            }

            @Override
            public void onError(int code, Message mes) {

            }
        });
    }

    protected void loadFav() {
        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] data) {
                updateFav();
            }

            @Override
            public void onError(int code, Message mes) {

            }
        });
    }

    protected void channel_click_long() {
        // Menu text comes from channel_delete or channel_action depending on favourite state.
        // Index 0 plays, 1 toggles the favourite, and 2 adds the channel to favourites and then
        // plays it.
        Name[] items = Name.fromStrings(
                getResources().getStringArray(Channel.isFav(current) ? R.array.channel_delete : R.array.channel_action));
        DialogTools.select(getActivity().getResources().getString(R.string.channel_management, current.name),
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((PlayActivity) getActivity()).restoreView();
                        switch (i) {
                            case 0:
                                startPlayback(current);
                                break;
                            case 1:
                                fav();
                                break;
                            case 2:
                                if (!Channel.isFav(current)) {
                                    // The channel is captured so the asynchronous callback plays
                                    // the one that was long-clicked, even if current changes
                                    // before it returns.
                                    final Channel chosen = current;
                                    Users.favorites(chosen, new Channel.LoaderOne() {
                                        @Override
                                        public void onLoad(Channel data) {
                                            // Favourites are reloaded with no loader before
                                            // playback starts.
                                            Channel.favorites(null);
                                            startPlayback(chosen);
                                        }

                                        @Override
                                        public void onError(int code, Message mes) {

                                        }
                                    });
                                }
                                break;
                        }
                    }
                });
    }

}
