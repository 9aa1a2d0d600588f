/*
 * Shows the category list of the programme guide's left panel and drives the channel panel through
 * broadcast events. onEvent takes named events and either slides the parent panel in (translation
 * 0) or out (-460 scaled), or schedules a channel load. Outgoing events go through action:
 * "show_channels" and "show_channels_focus" make EpgChannelFragment load a category, and
 * "epg_select_category" moves focus to it. The fields focus, current and bFirst carry state
 * between events. onCreateView must run first, because every handler uses mList, mClose and
 * mSelectCategory.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.epg.adapter.CategoriesAdapter;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.ListDelegate;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EpgCategoriesFragment extends BaseFragment {
    public static final String TAG = "EpgCategoriesFragment";
    /**
     * Duration in milliseconds of the slide animations in show_category and hideCatalog.
     */
    static int timeHide = 300;
    protected View mClose;

    protected Categorie[] data;
    /**
     * True while this list owns navigation. show_category and show_epg (with no current channel)
     * set it, show_epg clears it when a channel exists, and it gates "categorie_focus" and
     * isFocus.
     */
    protected boolean focus = false;
    protected CategoriesAdapter categoriesAdapter;
    protected TextView mSelectCategory;
    protected VerticalList mList;
    protected Channel channel;
    protected Categorie current;

    /**
     * Makes show_epg force category 0 only the first time it runs without a current channel, so
     * later reopenings keep the earlier selection.
     */
    protected boolean bFirst = true;
    protected boolean firstStart = true;
    /**
     * The last pending delayed channel load, kept so a newer focus change or show_epg can cancel
     * it.
     */
    private Runnable runShowChannels;
    private Handler showChannels = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epgcategorie, container, false);
        init();

        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.GONE);

        mSelectCategory = mMainView.findViewById(R.id.selectCategory);

        categoriesAdapter = new CategoriesAdapter();
        // Catalogs are read once when the view is created, and nothing in this class refreshes the
        // adapter afterwards.
        Categorie[] items = DataMain.instanse().getCatalogs();
        categoriesAdapter.set(items);

        mList = mMainView.findViewById(R.id.epgCategoryMainList);
        mList.setVisibility(View.GONE);
        // Scroll step derived from the category count. For 10 categories, integer division gives
        // 10 / 4 = 2, and adding 1 gives 3.
        mList.dyScroll = Math.round(items.length / 4) + 1;
        mList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        mList.setListDelegate(new ListDelegate() {
            @Override
            public boolean isFocus() {
                return focus;
            }

            @Override
            public boolean onRight() {
                // Sends the highlighted category; EpgChannelFragment only takes focus if it holds
                // a non-empty list for that same category id.
                if (current != null)
                    action("epg_select_category", current.getId());
                return true;
            }


            @Override
            public boolean onLeft() {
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
        mList.setAdapter(categoriesAdapter);

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "show_category_text":
                showCategoryTitle(id);
                break;
            case "hide_category":
                hideCatalog(id);
                break;
            case "show_epg":
                show_epg();
                break;
            case "show_category":
                focus = true;
                show_category(id);
                break;
            case "categorie_focus":
                // Debounces focus moves: each one cancels the previous task and schedules a new
                // one 100 ms later, so fast scrolling loads channels only for the category where
                // focus stops.
                if (focus) {
                    if (runShowChannels != null)
                        showChannels.removeCallbacks(runShowChannels);
                    showChannels.postDelayed(runShowChannels = new Runnable() {
                        @Override
                        public void run() {
                            showChannels(id);
                            mList.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
                break;
        }
    }

    protected void show_epg() {
        // With no current channel the category list opens. Otherwise the category holding the
        // channel is chosen, the panel collapses at once and the channel list is asked to focus.
        channel = Channel.current;
        if (channel == null) {
            focus = true;
            if (bFirst)
                show_category(0);
            bFirst = false;
            mList.setVisibility(View.VISIBLE);
        } else {
            focus = false;
            // Keeps the current category if it already contains the channel; otherwise looks the
            // category up from the channel id.
            if (current == null || !current.existChannel(channel.id))
                current = Categorie.Search((int) channel.getId());

            hideCatalogQuick(current.id);
            action("show_channels_focus", current.getId());
        }
        if (current != null)
            showCategoryTitle(current.getId());
        // Drops any channel load still pending from an earlier focus event so it cannot override
        // this state.
        if (runShowChannels != null)
            showChannels.removeCallbacks(runShowChannels);
    }

    protected void show_category(long id) {
        mList.setVisibility(View.VISIBLE);
        // Width is 520 scaled while sliding in and is narrowed to 540 - 80 = 460 once the
        // animation ends.
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520 /*560-40*/);
        mList.selectItem(id);

        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0))
                .setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Selection is repeated after the slide finishes, together with hiding the close
                // indicator.
                mList.selectItem(id);
                mClose.setVisibility(View.GONE);
                mMainView.getLayoutParams().width = GlobalVar.scaleVal(540 - 80);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Same end state as hideCatalog (close indicator shown, width 520, shift -460, list invisible)
     * but applied without animation.
     */
    protected void hideCatalogQuick(long id) {
        mClose.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = (GlobalVar.scaleVal(540 - 20));
        showCategoryTitle(id);
        ((View) mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-460));
        mList.setVisibility(View.INVISIBLE);
    }

    protected void hideCatalog(long id) {
        mClose.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(540 - 20);
        showCategoryTitle(id);
        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-460))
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
        }).start();
    }


    protected void showCategoryTitle(long id) {
        // Also updates current, so later right-key presses and showChannels act on this category.
        current = categoriesAdapter.getItem(id);
        mSelectCategory.setText(current.name);
    }

    protected void showChannels(long id) {
        showCategoryTitle(id);
        // Broadcasts the category id; EpgChannelFragment answers by loading that catalog's sorted
        // channels.
        action("show_channels", current.getId());
    }

}
