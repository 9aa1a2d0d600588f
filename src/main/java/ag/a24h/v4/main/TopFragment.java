/*
 * Shows a horizontal list of promotions and keeps it fresh by reloading it on a timer.
 * onCreateView inflates the layout, wires the list's key delegate and requests promotions with
 * this fragment as the loader. onLoad builds the adapter and starts the reload cycle: reloadData
 * reschedules itself an hour after a success or a minute after an error, until onDestroyView
 * cancels the pending callback. ser_id holds the id of the last selected promotion, and focus and
 * restoreFocus use it to find the item view to focus. If the activity intent carries a "promo" id
 * that matches a loaded promotion, that promotion's destination runs shortly after loading.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Promotion;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.TopVodHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TopFragment extends BaseFragment implements Promotion.Loader {
    public static final String TAG = "TopFragment";

    protected ApiViewAdapter mChannelAdapter;
    protected ListHorizontal mContent;
    /**
     * Id of the most recently selected promotion, written only in select, so it stays 0 until an
     * item is first selected or clicked.
     */
    protected long ser_id;

    /**
     * Bound to the main looper so reloadData runs on the UI thread. Keeping one runnable instance
     * lets removeCallbacks in scheduleReload and onDestroyView cancel exactly this pending reload.
     */
    private final Handler mReloadHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_top, container, false);
        init();

        mContent = mMainView.findViewById(R.id.topList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(layoutManager);

        // Only the down key is consumed here: it sends selectFavorite and returns true, while
        // left, right and up return false and are not handled by this delegate.
        mContent.setDelegate(new ListHorizontal.Delegate() {
            @Override
            public boolean onLeft(long new_position) {
                return false;
            }

            @Override
            public boolean onRight(long new_position) {
                return false;
            }

            @Override
            public boolean onUp(long new_position) {
                return false;
            }

            @Override
            public boolean onDown(long new_position) {
                action("selectFavorite", 0);
                return true;
            }

        });

        // The result arrives in this fragment's onLoad or onError.
        Api.promotions(this);

        return mMainView;
    }

    /**
     * Returns false when no holder is bound for ser_id, for example while the list is empty or
     * that item is scrolled out of layout.
     */
    public boolean focus() {
        RecyclerView.ViewHolder holder = mContent.findViewHolderForItemId(ser_id);
        if (holder != null)
            return holder.itemView.requestFocus();
        return false;
    }

    @Override
    public void onLoad(Promotion[] promotions) {
        // A null result returns before the adapter is built, so no reload is scheduled from this
        // call.
        if (promotions == null)
            return;
        if (getActivity() != null) {

            // With no "promo" extra, viewId is 0 and only a promotion whose id is 0 would match;
            // each match posts its destination with a 100 ms delay instead of running it inline.
            long viewId = getActivity().getIntent().getLongExtra("promo", 0);
            if (promotions != null) {
                for (Promotion item : promotions) {
                    if (item.getId() == viewId) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                item.destination.run(TopFragment.this);
                            }
                        }, 100);
                    }
                }
            }
        }

        // On focus or click the menu is hidden with value 2. An unselected view is marked selected
        // unless updateFocus returns true, which ends the call early. The id is then kept in
        // ser_id and its adapter position sent as listPos, and only a click opens the promotion's
        // destination.
        ApiViewAdapter.onSelectItem action = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View newView, JObject item, FocusType type) {
                action("menuHide", 2);
                if (!newView.isSelected()) {
                    if (mChannelAdapter.updateFocus())
                        return;
                    newView.setSelected(true);
                }
                ser_id = item.getId();
                action("listPos", mChannelAdapter.getPositionId(item.getId()));

                if (type == FocusType.click) {
                    // открыть обьект нд который указывает ссылка
                    ((Promotion) item).destination.run(TopFragment.this);
                }
            }
        };

        // The first promotion's id is passed to the adapter, or 0 when the array is empty.
        long id = promotions.length != 0 ? promotions[0].getId() : 0;

        mChannelAdapter = new ApiViewAdapter<Promotion>(promotions, action, TopVodHolder.class, id, false);
        mContent.setAdapter(mChannelAdapter);

        // запускаем автоматическое обновление списка промоушен
        scheduleReload(3600000L);
    }

    @Override
    public void onDestroyView() {
        // Removes the pending reload so reloadData does not fire after the view is gone.
        mReloadHandler.removeCallbacks(mReloadRunnable);
        super.onDestroyView();
    }

    /**
     * Removing first keeps at most one reload pending; when getView() returns null nothing is
     * posted, which ends the reload cycle.
     */
    private void scheduleReload(long delay) {
        mReloadHandler.removeCallbacks(mReloadRunnable);
        if (getView() != null)
            mReloadHandler.postDelayed(mReloadRunnable, delay);
    }

    @Override
    public void onError(int code, Message msg) {

    }

    protected void reloadData() {
        Api.promotions(new Promotion.Loader() {
            @Override
            public void onLoad(Promotion[] promotions) {
                // mChannelAdapter already exists here, because reloads are scheduled only from
                // onLoad after the adapter is set or from this loader.
                mChannelAdapter.setDataSet(promotions);
                scheduleReload(3600000L);
            }

            @Override
            public void onError(int code, Message msg) {
                // При ошибке запускаем обновление ы минутку
                scheduleReload(60000L);
            }

        });
    }

    @Override
    protected void onEvent(String function, long value, Intent intent) {
        super.onEvent(function, value, intent);
        switch (function) {
            case "restoreProduct":
                restoreFocus();
                break;
        }
    }

    /**
     * Clears the adapter's activeAdapter, then focuses the holder for ser_id. If that holder is
     * not bound, or it neither takes nor already holds focus, the method retries every 100 ms with
     * no limit on attempts.
     */
    protected void restoreFocus() {
        Log.i(TAG, "restoreFocus");
        mChannelAdapter.activeAdapter = null;
        JViewHolder viewHolder = (JViewHolder) mContent.findViewHolderForItemId(ser_id);
        if (viewHolder == null || !viewHolder.itemView.requestFocus() && !viewHolder.itemView.isFocused()) {
            Log.i(TAG, "restoreFocus -delay");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreFocus();
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult:" + resultCode);
        // Only result code 1 restores focus; other codes are just logged.
        switch (resultCode) {
            case 1:
                restoreFocus();
                break;
        }
    }

    @Override
    public void playChannel(Channel channel, long position) {
        // The catalog hides and the player shows only when playBack accepts the position; the
        // player controls are then requested 100 ms later.
        if (channel.playBack(position, false, true)) {
            action("hideCatalog", 0);
            action("showPlayer", 0);
            // Убираем отметку активного каталога, для этого элемента
            mChannelAdapter.activeAdapter = null;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("showPlayerControls", 0);
                }
            }, 100);
        }
    }

}
