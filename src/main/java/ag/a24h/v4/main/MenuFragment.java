/*
 * Builds the side menu: it inflates the menu layout, shows the current profile's name and icon,
 * and passes itself to Filter.all so that onLoad can fill the list adapter. Behaviour is driven by
 * named actions that go out through action and come back through onEvent. A "menu" action maps the
 * chosen entry id to a catalog, genre, settings or exit action. Focus actions switch between the
 * closed and open states and retry focusing until list rows are laid out. menu_id keeps the last
 * chosen entry so that "showMenu" can focus it again.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.MenuHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MenuFragment extends BaseFragment implements View.OnFocusChangeListener, Filter.Loader {

    public static final String TAG = "MenuFragment";
    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategory;
    protected TextView mAccount;
    protected ImageView mAccountImage;
    protected ImageView mPosState;
    /**
     * Last chosen entry id. 0 means none is chosen yet, so showMenu falls back to the first list
     * entry; -100 makes showMenu do nothing.
     */
    protected long menu_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu, container, false);
        init();
        mPosState = mMainView.findViewById(R.id.posState);


        mCategoryView = mMainView.findViewById(R.id.menuList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(layoutManager);

        mAccount = mMainView.findViewById(R.id.accountName);

        mMainView.findViewById(R.id.accountNameView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused account name turns dark grey; unfocused, it is light grey at alpha
                // 0xb2, about 70% opacity.
                if (hasFocus)
                    mAccount.setTextColor(Color.parseColor("#606060"));
                else
                    mAccount.setTextColor(Color.argb(0xb2, 0xee, 0xee, 0xee));
            }
        });

        mMainView.findViewById(R.id.accountNameView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuFragment.this.action("selectProfile", 0);
            }
        });

        // Profiles.current is dereferenced directly, so it must be non-null before the view is
        // created.
        mAccount.setText(Profiles.current.name);

        String url = Profiles.current.icon;
        mAccountImage =  mMainView.findViewById(R.id.accountImg);
        Picasso.get().load(url).into(mAccountImage);

        // This fragment is the Filter.Loader, so list and mCategory stay null until onLoad runs;
        // showMenu checks list for that reason.
        Filter.all(this);

        mMainView.setOnFocusChangeListener(this);

        // The menu starts closed: the closed-state view is shown and the list container is hidden
        // until a "focusList" action for menuList opens it.
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.menuListView).setVisibility(View.GONE);

        return mMainView;
    }

    /**
     * Both slide methods build the same 500 ms horizontal translation; the direction comes only
     * from the start and to values the caller passes. setFillAfter keeps the view at its end
     * offset.
     */
    public void slideToRight(View view, int start, int to) {
        TranslateAnimation animate = new TranslateAnimation(start,to ,0,0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }
    public void slideToLeft(View view, int start, int to){
        TranslateAnimation animate = new TranslateAnimation(start,to ,0,0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    @Override
    protected void onEvent(String actionFrom, long id, Intent data) {
        super.onEvent(actionFrom, id, data);
        Log.i(TAG, "EventAction:" + actionFrom);


        switch (actionFrom){
            case "focusMainMenu":
                // Defers "showMenu" by 100 ms so that the main menu focus change settles first.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MenuFragment.this.action("showMenu", 0);
                    }
                }, 100);
                break;

            case "focusList":
                if (id == R.id.menuList) {
                    mMainView.findViewById(R.id.menuListView).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                    // retry until the first item's holder is laid out
                    new  Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each attempt raises "focusList" again with the same id, so the list
                            // stays open and the lookup repeats every 10 ms until row 0 has a
                            // holder.
                            JViewHolder holder = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(0);
                            if (holder != null)
                                holder.itemView.requestFocus();
                            else
                                MenuFragment.this.action("focusList", R.id.menuList);
                        }
                    }, 10);
                }
                break;

            case "listPos":
                // The indicator image follows the list position: 0 gives menu_closed_1, 1 gives
                // menu_closed_2, and any other value, negatives included, gives menu_closed_3.
                switch ((int)id) {
                    case 0:
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1:
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                    default: mPosState.setImageResource(R.drawable.menu_closed_3);
                }
                break;

            case "menuHide":
                mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.Shadow).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 500);
                break;

            case "mainMenu":
                mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                break;

            case "focusMain":
                mCategoryView.requestFocus();
                break;

            case "showMenu":
                // Casting to int means only an exact -100 matches here.
                if ((int)menu_id == -100) break;
                // With no choice yet and the list loaded, the first entry is the air item, so
                // menu_id becomes -1.
                if (menu_id == 0 && list != null && list.length > 0)
                    menu_id = list[0].getId();

                ApiViewAdapter.activeAdapter = mCategory;

                // RecyclerView finds holders by item id only when the adapter reports stable ids
                // and the row is laid out; otherwise viewHolder is null and the delayed step below
                // does nothing.
                final JViewHolder viewHolder = (JViewHolder) mCategoryView.findViewHolderForItemId(menu_id);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The holder is captured before the delay. If it exists but refuses focus,
                        // the whole "showMenu" step is raised again 100 ms later.
                        if (viewHolder != null && !viewHolder.itemView.requestFocus()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    MenuFragment.this.action("showMenu", 0);
                                }
                            }, 100);
                        }
                    }
                }, 100);
                break;
        }

        // "menu" is handled outside the switch, after any matching case has run.
        if (actionFrom.equals("menu")) {
            actionOld("clearCatalog", 0);

            // Settings (-6) and exit (-7) leave the first view as it is; every other entry hides
            // it.
            if (id != -6 && id != -7)
                action("hideFirstView", 0);
            menu_id = id;


            // Fixed entries map to other actions: search (-5) gives showCatalog 5, air (-1) gives
            // showCatalog 2, and -3 goes through actionOld with showCatalog 7. Any unlisted id,
            // such as a loaded filter's id, becomes showGenre with that id.
            switch ((int)id){
                case -5:
                    action("showCatalog", 5);
                    break;
                case -4:
                    action("showGenre", -2);
                    break;
                case -3:
                    actionOld("showCatalog", 7);
                    break;
                case -2:
                    action("showGenre", -1);
                    break;
                case -1:
                    action("showCatalog", 2);
                    break;
                case -6:
                    action("showSettings", 0);
                    break;
                case -7:
                    action("exit", 0);
                    break;
                default:
                    action("showGenre", id);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the down event of back is consumed; it hides the menu and reports lost focus. Every
        // other key, and the back key's up event, returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            action("menuHide", 0);
            action("menuLostFocus", 0);
            return true;
        }
        else
            return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus that lands on the root view is passed on to the list.
        if (hasFocus)
            mCategoryView.requestFocus();
    }

    /**
     * Null until onLoad runs, then items.length + 4 entries long.
     */
    Filter list[];

    @Override
    public void onLoad(Filter[] items) {
        // loaded filters wrapped by fixed entries: air first, then search, settings and exit
        list = new Filter[items.length + 4];

        list[0] = new Filter() {
            @Override
            public long getId() {
                return -1;
            }
        };
        list[0].name = getString(R.string.menu_air);
        // After the loop i equals items.length, so each pre-increment writes the next fixed entry.
        // For example, with 3 items: air at 0, items at 1 to 3, search at 4, settings at 5, exit
        // at 6, which is the last index of a length-7 array.
        int i = 0;
        for (final Filter item : items) {
            list[i + 1] = items[i];
            i++;
        }

        list[++i] = new Filter() {
            @Override
            public long getId() {
                return -5;
            }
        };
        list[i].name = getString(R.string.menu_search);

        list[++i] = new Filter() {
            @Override
            public long getId() {
                return -6;
            }
        };
        list[i].name = getString(R.string.menu_settings);

        list[++i] = new Filter() {
            @Override
            public long getId() {
                return -7;
            }
        };
        list[i].name = getString(R.string.menu_exit);

        mCategory = new ApiViewAdapter<>(
                list,
                new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View v, JObject item, FocusType focus) {
                        // Any selection event, focus included, closes the closed-state overlay,
                        // but only a click raises "menu" with the entry's id.
                        MenuFragment.this.action("mainMenu", 0);
                        if (focus == FocusType.click) {
                            MenuFragment.this.action("menu", item.getId());
                        }
                    }
                },
                MenuHolders.class,
                (int) list[0].getId(),
                true
        );
        mCategory.bIsButtons = false;
        mCategoryView.setAdapter(mCategory);
    }

    @Override
    public void onError(int messageId, Message msg) {

    }
}
