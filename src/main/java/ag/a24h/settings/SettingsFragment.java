/*
 * Shows one settings page as a vertical list of its properties and returns focus to the right row
 * after paging or data updates. A Settings object and a page position arrive through the
 * newInstance arguments. onCreateView builds an ApiViewAdapter over the page's properties; its
 * select callback reports the page, remembers the row in currentId and forwards clicks. The
 * onEvent cases then look up a row holder and request focus. Holders exist only once the list has
 * laid out, so a lookup that finds nothing schedules a retry on a Handler, either directly or by
 * re-sending the same event.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Settings;
import ag.a24h.common.BaseFragment;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends BaseFragment {
    public final static String TAG = "SettingsFragment";
    private static final String ARG_Position = "position";
    private static final String ARG_Settings = "settings";
    protected View mMainView;
    protected int position;
    protected Settings settings;
    protected ApiViewAdapter mApiViewAdapter;
    protected ListVertical mContent;
    /**
     * Item id of the row last reported by the adapter's select callback. restoreState refocuses
     * this row.
     */
    protected long currentId;

    /**
     * Use this factory rather than the empty constructor. onCreate reads settings and position
     * only from these arguments, and onCreateView needs settings to be non-null.
     */
    public static SettingsFragment newInstance(Settings settings, int position) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_Settings, settings);
        args.putInt(ARG_Position, position);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            settings = (Settings) getArguments().getSerializable(ARG_Settings);
            position = getArguments().getInt(ARG_Position);

        }
    }

    /**
     * Focuses the first laid-out row, makes this page's adapter the active one and selects that
     * row's id. It then removes focus styling from the other property rows that have holders. If
     * row 0 has no holder yet, it re-sends "page2" with the same id after 100 ms to try again.
     */
    protected void restoreFocus(final long id) {
        Log.i(TAG, "page2:" + position);
        final JViewHolder holder1 = ((JViewHolder) mContent.findViewHolderForLayoutPosition(0));

        if (holder1 != null) {
            ApiViewAdapter.activeAdapter = mApiViewAdapter;
            holder1.itemView.requestFocus();
            mApiViewAdapter.selectID = holder1.data().getId();
            holder1.itemView.requestFocus();
            for (Settings.SettingsProperty setting : settings.settingsProperty) {
                JViewHolder holder2 = ((JViewHolder) mContent.findViewHolderForItemId(setting.getId()));
                // Row 0 keeps its focus look. Properties with no holder are not laid out and are
                // skipped.
                if (holder2!=null && holder2.getAdapterPosition()
                        !=0) holder2.focus(false);
            }
        } else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("page2", id);
                }
            }, 100);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            // The four restore cases differ only in page id and row id. Each applies only on its
            // page, focuses the row with that item id, and otherwise re-sends its own event every
            // 10 ms until the holder exists.
            case "restoreStream":
                if (settings.id == 4) {
                    ApiViewAdapter.activeAdapter = mApiViewAdapter;
                    JViewHolder holder1 = ((JViewHolder) mContent.findViewHolderForItemId(40));
                    if (holder1 != null) {
                        holder1.itemView.requestFocus();
                    } else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("restoreStream", 0);
                            }
                        }, 10);
                }
                break;
            case "restoreTimeout":
                if (settings.id == 4) {
                    ApiViewAdapter.activeAdapter = mApiViewAdapter;
                    JViewHolder holder1 = ((JViewHolder) mContent.findViewHolderForItemId(45));
                    if (holder1 != null) {
                        holder1.itemView.requestFocus();
                    } else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("restoreTimeout", 0);
                            }
                        }, 10);
                }
                break;
            case "restoreDisplay":
                if (settings.id == 4) {
                    ApiViewAdapter.activeAdapter = mApiViewAdapter;
                    JViewHolder holder1 = ((JViewHolder) mContent.findViewHolderForItemId(41));
                    if (holder1 != null) {
                        holder1.itemView.requestFocus();
                    } else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("restoreDisplay", 0);
                            }
                        }, 10);
                }
                break;
            case "restoreTime":
                if (settings.id == 3) {
                    ApiViewAdapter.activeAdapter = mApiViewAdapter;
                    JViewHolder holder1 = ((JViewHolder) mContent.findViewHolderForItemId(22));
                    if (holder1 != null) {
                        holder1.itemView.requestFocus();
                    } else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("restoreTime", 0);
                            }
                        }, 10);
                }
                break;
            case "page2":
                // The event id is one more than the target page's position. For example, id 3 is
                // handled only by the fragment at position 2.
                if (id - 1 != position) return;
                // The 50 ms delay gives the list time to lay out before restoreFocus looks up row
                // 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreFocus(id);
                    }
                }, 50);
                break;
            case "updateSettingsData":
            // Every page refreshes its rows. Only the page whose position equals the event id
            // restores focus, 100 ms later, so that the rebound holders exist.
            case "updateSettingsDataVal":
                mApiViewAdapter.notifyDataSetChanged();
                Log.i(TAG, "updateSettingsData:" + event + " position:" + position);
                if (id == position)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreState();
                        }
                    }, 100);

                break;
        }
    }

    /**
     * Refocuses the row with currentId and applies its focus styling. Until a holder exists and
     * requestFocus returns true, it reschedules itself every 10 ms.
     */
    protected void restoreState() {
        Log.i(TAG, "restoreState:" + currentId);
        JViewHolder holder = ((JViewHolder) mContent.findViewHolderForItemId(currentId));
        boolean f = false;
        if (holder != null) {
            ApiViewAdapter.activeAdapter = mApiViewAdapter;
            f = holder.itemView.requestFocus();
            holder.focus(true);
        }
        if (f == false)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreState();
                }
            }, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings, container, false);
        mContent = (ListVertical) mMainView.findViewById(R.id.content);
        Context context = mMainView.getContext();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        mContent.setLayoutManager(linearLayoutManager);
        // The adapter gets the page's properties, the first property's id narrowed to int, and
        // whether position is 0. settingsProperty must hold at least one element, or the index
        // throws.
        mApiViewAdapter = new ApiViewAdapter(
                settings.settingsProperty
                , new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View parent, JObject item, FocusType focusType) {
                // Each selection announces this page's id before storing the row. Only a click,
                // not a focus change, also sends "clickItem".
                action("page", settings.getId());
                currentId = item.getId();
                if (focusType == FocusType.click)
                    action("clickItem", item.getId());

            }
        }, SettingsPropertyHolder.class
                , (int) settings.settingsProperty[0].getId(), position == 0);
        mContent.setAdapter(mApiViewAdapter);

        return mMainView;
    }

}
