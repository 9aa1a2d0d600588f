/*
 * Drives the category column of the guide: it lists the catalog categories, slides the column open
 * or collapses it to a title strip, and asks for a category's channels. Focus changes in the grid
 * are broadcast as "categorie_focus". While the focus flag is on, that event is debounced for 500
 * ms before the category's channels are requested with "show_channels". "show_epg" either opens
 * the column when nothing is playing, or collapses it at once to the category holding the current
 * channel and sends "show_channels_focus". current, position and focus are shared by the event
 * handlers, key handling and animations.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AtvEpgCategoriesFragment extends Base24hFragment {
    private View mList, mClose;
    private VerticalGrid verticalGridSupportFragment;
    /**
     * Index of the category last focused in the grid, used by the key handler to hold focus at the
     * top and bottom rows.
     */
    private int position =0;
    private Categorie current;
    private Categorie[]data;
    /**
     * Gates "categorie_focus": only while true does focusing a category trigger the delayed
     * channel request. show_epg clears it when a channel is already playing.
     */
    private boolean focus =true;
    private TextView mSelectCategory;
    /**
     * Pending delayed channel request, kept so that a newer focus or show_epg can cancel it.
     */
    private Runnable runShowChannels;
    private final Handler showChannels = new Handler();
    /**
     * True until the first "show_epg" without a playing channel, which is the only time the column
     * is opened on the category with id 0.
     */
    private boolean bFirst =true;
    /**
     * Duration in ms of the slide-open and slide-closed animations.
     */
    private static final int timeHide =300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_categories, container, false);

        init();

        mList = mMainView.findViewById(R.id.mList);
        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.VISIBLE);
        mSelectCategory = mMainView.findViewById(R.id.selectCategory);
        setup();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean verticalGridViewHas = false;
        // Keys flagged here are consumed so focus cannot leave the grid: Left and Right always, Up
        // on the first row, and Down on the last row or when no catalog is loaded.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right first asks for the focused category to be selected, then falls
                        // through to Left so the key is consumed as well.
                        if (current != null)
                                action("epg_select_category", current.getId());
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    verticalGridViewHas = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (position == 0)
                        verticalGridViewHas = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (data == null || position ==data.length-1)
                        verticalGridViewHas = true;
                    break;
            }
        }
        if( verticalGridViewHas || super.dispatchKeyEvent(event) ) {
            return true;
        }
        return false;
    }

    private void setup() {
        verticalGridSupportFragment =(VerticalGrid) getChildFragmentManager().findFragmentById(R.id.categoriesGridList);

        if(verticalGridSupportFragment!=null) {
            // The same catalog array feeds the adapter and the bounds checks in categorie_focus
            // and the key handler.
            data =DataMain.instance().getCatalogs();
            ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).setData(data);
            // selected categories
            verticalGridSupportFragment.setOnItemViewSelectedListener( (holder1, item, holder3, row)-> {
                    position =getPosition(item);
                    GlobalVar.GlobalVars().action("categorie_focus", position, (Categorie) item);
                });

            verticalGridSupportFragment.setOnItemViewClickedListener( (holder1, item, holder3, row)-> {
                GlobalVar.GlobalVars().action("categories_focus", getPosition(item), (Categorie) item);
            });
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);

        switch (event) {
            case "show_epg":
                show_epg();
                break;
            case "show_category":
                focus =true;
                show_category(id);
                break;
            case "hide_category":
                hideCatalog(id);
                break;
            case "show_category_text":
                showCategoryTitle(id);
                break;
            case "categorie_focus":
                if(focus)
                    categorie_focus((int)id);
                break;
        }
    }


    private void categorie_focus(int position) {
        // Ignores -1, which getPosition returns for an unknown item, and any index beyond the
        // loaded array.
        if(position==-1)
            return;
        if(position > data.length-1)
            return;

        categorie_focus_channel(data[position].getId());
    }

    private void categorie_focus_channel(final long id) {
        // Debounce: each call cancels the pending request and schedules a new one 500 ms later, so
        // focusing three categories within half a second loads channels only for the last one.
        if(runShowChannels !=null)
            this.showChannels.removeCallbacks(runShowChannels);
        showChannels.postDelayed(runShowChannels =()-> {
            Metrics.event("select_category", id);
            showChannels(id);
            mList.setVisibility(View.VISIBLE);
        }, 500);
    }

    private int getPosition(Object item) {
        Categorie[] data = DataMain.instance().getCatalogs();
        if(data !=null) {
            int i = 0;
            for (Categorie category : data) {
                // Matches by reference, so only the exact objects from the current catalog array
                // are found; any other item gives -1.
                if (category == item) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    private int getPosition(long id) {
        Categorie[] data = DataMain.instance().getCatalogs();
        if(data !=null) {
            int i = 0;
            for (Categorie category : data) {
                // Looks up by category id instead; returns -1 when no category has that id or no
                // catalog is loaded.
                if (category.id == id) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Opens the column to its full 460-unit width, focuses the grid and slides the parent back to
     * x 0 over timeHide ms. It selects the category again once the slide ends.
     */
    private void show_category(final long id) {
        mList.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(460);
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        try {
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(id));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ((View)mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                verticalGridSupportFragment.setSelectedPosition(getPosition(id));
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Collapses at once without animation: the column becomes a 520-unit strip showing the
     * category title, the parent is shifted 460 units left and the list is hidden. hideCatalog
     * does the same with a timeHide ms slide.
     */
    private void hideCatalogQuick(long id) {
        mClose.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520);
        showCategoryTitle(id);
        ((View)mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-460));
        mList.setVisibility(View.INVISIBLE);
    }

    private void showCategoryTitle(long id) {
        current =DataMain.instance().getCategorie(id);
        if(current !=null)
            mSelectCategory.setText(current.name);
    }

    private void show_epg() {
        if(Channel.current ==null) {
            focus =true;
            if(bFirst)
                show_category(0);
            bFirst =false;
            mList.setVisibility(View.VISIBLE);
        } else {
            focus =false;

            // Keeps the current category if it holds the playing channel, otherwise searches for
            // one by the channel id.
            if(current ==null || !current.existChannel(Channel.current.id))
                current =Categorie.Search((int)Channel.current.getId());

            if(current !=null) {
                hideCatalogQuick(current.id);
                Log.i(TAG,"show_channels_focus:" + current.name);
                action("show_channels_focus", current.getId());
            }

        }
        if(current !=null )
            showCategoryTitle(current.getId());

        // Drops any pending delayed channel request so it cannot replace the list just set up for
        // show_epg.
        if(runShowChannels !=null)
            this.showChannels.removeCallbacks(runShowChannels);
    }

    private void hideCatalog(long id) {
        mClose.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520);
        showCategoryTitle(id);
        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-460)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    private void showChannels(long category) {
        // Updates current from the id before sending, so "show_channels" carries the id of the
        // category just looked up.
        showCategoryTitle(category);
        action("show_channels", current.getId());
    }
}
