/*
 * Drives the main menu screen: a row of five buttons above a vertical list of category rows whose
 * holders are EpgCategoryHolderTop. Buttons either broadcast an "event" intent through action() or
 * start another activity, and D-pad down from any button resets category_id to 0 and enters the
 * list through top_down(). The list is filled when EpgCategory.LoadAll calls back onLoad().
 * Broadcasts received while attached update category_id and product_id, and dispatchKeyEvent uses
 * category_id to find the current row by item id, then moves between rows or steps within one.
 * onCreateView must run before any broadcast or key event that touches mMain or mCategoryView.
 */
package ag.tv.a24h.frame;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.AmediaActivity;
import ag.tv.a24h.R;
import ag.tv.a24h.archive.ArchiveActivity;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.views.EpgCategoryHolderTop;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainSelectFragment extends Fragment implements Common, JObject.Loader {
    public static final String TAG = MainSelectFragment.class.getSimpleName();

    /**
     * Item id of the current category row. It is set by a selectTopCategory broadcast, reset to 0
     * by D-pad down on a button, and used by every row lookup below.
     */
    protected long category_id;
    /**
     * Product id from the last showTopProduct broadcast, handed to the row in restoreTop().
     */
    protected long product_id;

    public View mMain;
    protected RecyclerView mCategoryView;
    protected ApiViewAdapter mCategory;

    protected void restoreTop() {
        Log.i(TAG, "restore selectGenre:" + category_id);
        // Prefers the row of the current category. findViewHolderForItemId returns null when no
        // attached row has that id, so the first row is the fallback. Both lookups see only
        // laid-out rows, so if neither row is on screen nothing is restored.
        JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(category_id);
        if (vh == null) {
            vh = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(0);
        }
        if (vh!=null) {
            Log.i(TAG, "restore selectGenreProduct:" + category_id);
            EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vh;
            gh.restore(product_id);
        }
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Every event broadcast must carry an action extra, because a switch on a null String
            // throws NullPointerException. A missing value reads as 0.
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);

            switch (action) {
                case "restoreMain":
                    restoreTop();
                    break;
                case "showMain":
                    mMain.findViewById(R.id.live).requestFocus();
                    break;
                case "selectTopCategory":
                    Log.i(TAG, "selectTopCategory:" + value);
                    selectCategory(value);
                    break;
                case "showTopProduct":
                    // Only stored here; it takes effect later, when a restoreMain broadcast calls
                    // restoreTop().
                    product_id = value;
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_main_select, container, false);

        // Each button below either broadcasts through action() (catalog 1 for live, 5 for search,
        // settings 0 for profile) or starts another activity directly.
        mMain.findViewById(R.id.live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("showCatalog", 1);
            }
        });

        mMain.findViewById(R.id.arhive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), ArchiveActivity.class);
                getActivity().startActivity(myIntent);
            }
        });

        mMain.findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("showSettings", 0);
            }
        });

        mMain.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("showCatalog", 5);
            }
        });

        mMain.findViewById(R.id.amedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), AmediaActivity.class);
                getActivity().startActivity(myIntent);
            }
        });



        mCategoryView = (RecyclerView) mMain.findViewById(R.id.categoryList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);
        // Reports back to onLoad(), which attaches the adapter; until then mCategoryView has no
        // adapter.
        EpgCategory.LoadAll(this);

        // Shared by all five buttons. Down enters the list from its top row, because category_id 0
        // makes top_down() take its first-row branch unless some row has id 0. Other keys are left
        // unconsumed.
        View.OnKeyListener forButton = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    category_id = 0;
                    top_down();
                    ret = true;
                }
                return ret;
            }
        };

        mMain.findViewById(R.id.amedia).setOnKeyListener(forButton);
        mMain.findViewById(R.id.search).setOnKeyListener(forButton);
        mMain.findViewById(R.id.profile).setOnKeyListener(forButton);
        mMain.findViewById(R.id.live).setOnKeyListener(forButton);
        mMain.findViewById(R.id.arhive).setOnKeyListener(forButton);

        return mMain;
    }

    /**
     * The intent action is "event", the filter every receiver here listens on, including this
     * fragment's own. A negative newVal omits the value extra, so receivers read their default of
     * 0.
     */
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (newVal >= 0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From API 33 the receiver is registered as not exported. Older versions lack that flag,
        // so delivery is limited to senders holding the app's dynamic-receiver permission.
        // onDetach unregisters it, so the two calls must stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public void onLoad(JObject[] list) {
        // Replaces any earlier adapter. The select callback is empty, so row selection reaches
        // this fragment only through broadcasts such as selectTopCategory.
        mCategory = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
            }
        }, EpgCategoryHolderTop.class, 0, true);
        mCategoryView.setAdapter(mCategory);
    }

    protected void selectCategory(long category) {
        category_id = category;
    }

    /**
     * Moves down one row. If the current row is laid out at position ps, the list scrolls to ps +
     * 2, capped at itemCount − 2; with 10 rows, ps 3 scrolls to 5 and ps 7 to 8. The row at ps + 1
     * gets restorePos(0) only if it is already bound and loaded, and true is returned. If the
     * current row is not found, the list returns to row 0, resets that row and returns false.
     */
    protected boolean top_down() {
        boolean ret = false;
        Log.i(TAG, "genre_id:" + category_id);

        JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(category_id);
        if (vh != null) {
            int ps = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + category_id + " position:" + ps);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mCategoryView.getLayoutManager();

            if (ps < mCategoryView.getAdapter().getItemCount()) {
                Log.i(TAG, "Position:" + ps);

                int newPos = ps + 2;
                if (newPos >= mCategoryView.getAdapter().getItemCount() - 2) newPos = mCategoryView.getAdapter().getItemCount() - 2;

                Log.i(TAG, "Position new :" + newPos);
                mCategoryView.scrollToPosition(newPos);

                JViewHolder vhn = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(ps + 1);
                EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vhn;
                if (gh != null && gh.loaded()) {
                    if (gh != null) {
                        Log.i(TAG, "getAdapterPosition new :" + vhn.getAdapterPosition());
                        gh.restorePos(0);
                    } else mCategoryView.scrollToPosition(newPos);
                }
                ret = true;
            }
        } else {
            mCategoryView.scrollToPosition(0);
            JViewHolder vh1 = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(0);
            EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vh1;
            if (gh != null) {
                gh.restorePos(0);
            }
        }
        return ret;
    }

    /**
     * Left and right only step within the current category row, and do nothing if that row is not
     * laid out.
     */
    protected void productLeft() {
        JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(category_id);
        if (vh != null) {
            EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vh;
            gh.prevPos();
        }
    }

    protected void productRight() {
        JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(category_id);
        if (vh != null) {
            EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vh;
            gh.nextPos();
        }
    }

    /**
     * Moves up one row and returns whether it did. For ps > 0 the list scrolls to ps − 2 and the
     * row above gets restorePos(0); ps 5 scrolls to 3 and resets row 4. If that row is not bound
     * yet, the lookup is retried once after the same scroll. It returns false when the current row
     * is at position 0 or not laid out, which dispatchKeyEvent treats as leaving the list.
     */
    protected boolean top_up() {
        boolean ret = false;
        Log.i(TAG, "genre_id:" + category_id);

        JViewHolder vh = (JViewHolder) mCategoryView.findViewHolderForItemId(category_id);
        if (vh != null) {
            int ps = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + category_id + " position:" + ps);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mCategoryView.getLayoutManager();
            if ((layoutManager.findFirstVisibleItemPosition() + 1) != ps) {
                mCategoryView.scrollToPosition(ps - 2);
                EpgCategoryHolderTop top = (EpgCategoryHolderTop) vh;
            }
            if (ps > 0) {
                Log.i(TAG, "Position:" + ps);
                mCategoryView.scrollToPosition(ps - 2);
                JViewHolder vhn = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(ps - 1);
                EpgCategoryHolderTop gh = (EpgCategoryHolderTop) vhn;
                if (gh != null) {
                    Log.i(TAG, "getAdapterPosition new :" + vhn.getAdapterPosition());

                    mCategoryView.scrollToPosition(ps - 2);
                    gh.restorePos(0);
                } else {
                    mCategoryView.scrollToPosition(ps - 2);
                    JViewHolder vhn1 = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(ps - 1);
                    gh = (EpgCategoryHolderTop) vhn1;
                    if (gh != null) {
                        gh.restorePos(0);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

    public boolean focus() {
        return false;
    }

    /**
     * Returns true when the key is consumed. Codes 19 to 22 are the KeyEvent D-pad up, down, left
     * and right constants.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean bRet = true;

        Log.i(TAG, "dispatchKeyEvent keyCode: " + code);
        // Right on profile and left on live are consumed and do nothing, so focus cannot run off
        // either end of the button row. Any other key while a button has focus is returned
        // unconsumed for normal focus handling.
        if (mMain.findViewById(R.id.profile).isFocused() && code == 22) Log.i(TAG, "dispatchKeyEvent keyCode: " + code+" block!");
        else if (mMain.findViewById(R.id.live).isFocused() && code == 21) Log.i(TAG, "dispatchKeyEvent keyCode: " + code+" block!");
        else if (mMain.findViewById(R.id.live).isFocused() ||
                mMain.findViewById(R.id.profile).isFocused() ||
                mMain.findViewById(R.id.search).isFocused() ||
                mMain.findViewById(R.id.amedia).isFocused() ||
                mMain.findViewById(R.id.arhive).isFocused()) bRet = false;
        else switch (code) {
            case 20: // Down
                top_down();
                break;
            case 19: // Up
                // With no row above, focus goes back to the live button and the key is reported
                // unconsumed.
                if (!top_up()) {
                    mMain.findViewById(R.id.live).requestFocus();
                    bRet = false;
                }
                break;
            case 21: // Left
                productLeft();
                break;
            case 22: // Right
                productRight();
                break;
            default:
                bRet = false;
                break;
        }
        return bRet;
    }


}
