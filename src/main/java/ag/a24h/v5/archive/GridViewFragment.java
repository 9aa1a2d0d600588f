/*
 * Shows one genre's videos as a five-column grid of promo cards, with a details panel for the
 * selected item, and loads them in pages of len items through the genre's Filter. onCreateView
 * resolves the Filter from the genre id argument and requests page 1. onLoad builds the adapter,
 * whose selection callback updates currentVideo and the panel, and on click fetches the full video
 * and plays it. showInfo schedules update, which appends the next page when the selection nears
 * the end, with isLoading keeping one request in flight. Key handling and action events move focus
 * between the grid and the genre menu.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.BaseFragment;
import ag.a24h.v5.holders.VideoHolderPromo;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Acts as its own Video.Loader, so the first page requested in onCreateView arrives in onLoad;
 * later pages use a separate loader inside update.
 */
public class GridViewFragment extends BaseFragment implements Video.Loader {
    public static final String TAG = GridViewFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the genre id and onCreateView reads it back.
     */
    private static final String GENRE_ID = "GENRE_ID";

    protected ImageView mMainImage;
    protected Grid Content;
    protected ApiViewAdapter mSerialsAdapter;
    /**
     * Set to null before the first request; onLoad shows the empty message only when this is still
     * null and the page is empty.
     */
    Video[] oldList;
    /**
     * The selected video, kept across onLoad so a rebuilt adapter keeps the same choice; showInfo,
     * update and the focus handling all read it.
     */
    protected Video currentVideo;


    protected Filter filter;

    /**
     * Page size for every filter request, and also the divisor update uses to work out how many
     * pages are loaded.
     */
    protected int len = 20;
    /**
     * True while a next-page request is in flight; update returns early until that loader's onLoad
     * or onError clears it.
     */
    protected boolean isLoading = false;
    /**
     * Becomes true when a page comes back with fewer than len items.
     */
    protected boolean bStopSearch = false;

    private ProgressBar mGridLoading;

    public GridViewFragment() {
    }

    /**
     * Stores the genre id in the arguments bundle rather than a field, so it is still there when
     * the fragment is recreated.
     */
    public static GridViewFragment newInstance(long genre_Id) {
        GridViewFragment fragment = new GridViewFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(GENRE_ID, genre_Id);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, filter stays null and no page is requested, so the grid stays empty.
        if (getArguments() != null) {
            long Id = getArguments().getLong(GENRE_ID);
            filter = Filter.get(Id);
        }

        mMainView =  inflater.inflate(R.layout.fragment_v5_archive_grid, container, false);

        init();

        mGridLoading = mMainView.findViewById(R.id.pbGridLoading);

        mMainImage = mMainView.findViewById(R.id.mainImage);
        Content = (Grid) mMainView.findViewById(R.id.ContentView);

        // Five columns in a width of 740 units through scaleVal, with a 120-unit left margin
        // leaving room beside the grid.
        Content.setLayoutManager(new GridLayoutManager(getContext(), 5));
        Content.getLayoutParams().width = GlobalVar.scaleVal(740);
        ((FrameLayout.LayoutParams)Content.getLayoutParams()).setMargins(GlobalVar.scaleVal(120), GlobalVar.scaleVal(30), GlobalVar.scaleVal(30), GlobalVar.scaleVal(15));


        if (filter != null) {
            oldList = null;
            this.bStopSearch = false;
            // Requests page 1 with len items; the result comes back in this fragment's onLoad or
            // onError.
            this.filter.video(1,len,this);
        }

        return mMainView;
    }


    @Override
    public void onLoad(Video[] list) {
        mGridLoading.setVisibility(View.GONE);
        // An empty first page shows the empty-list text and leaves mSerialsAdapter null, which
        // focusGrid and the left-key handling check for.
        if (list.length == 0 && oldList == null) {
            mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            return;
        }

        // Picks the first item only when nothing is selected yet, so a reload keeps the earlier
        // choice.
        if (currentVideo == null) {
            currentVideo = list[0];
        }

        // On each selection the callback hides the genre menu, reports the position, makes the
        // item current and refreshes the panel; only a click also loads and plays the video.
        mSerialsAdapter = new ApiViewAdapter<Video>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject elem, FocusType focus) {
                action("hideGenreMenu", filter.getId());

                // Sends the item's adapter position modulo 3; for example, position 7 sends 1.
                action("listPos", mSerialsAdapter.getPositionId(elem.getId()) % 3L);
                currentVideo = (Video)elem;
                selectActive(currentVideo);

                if (focus == FocusType.click) {
                    // Fetches the full record by id before playing; errors are ignored, so a
                    // failed fetch plays nothing.
                    Video.one(currentVideo.getId(), new Video.LoaderOne() {
                        @Override
                        public void onError(int error, Message info) {
                        }

                        @Override
                        public void onLoad(Video obj) {
                                playVideo(obj);
                        }
                    });
                }
                showInfo();

            }
        }, VideoHolderPromo.class,  currentVideo.getId(), false);

        Content.setAdapter(mSerialsAdapter);
        selectActive(currentVideo);
        showInfo();
    }


    protected void selectActive(Video obj) {
        // Hides the main image and places the details view 390 units from the left and 720 units
        // tall, both through scaleVal.
        mMainImage.setVisibility(View.GONE);

        ((FrameLayout.LayoutParams)mMainView.findViewById(R.id.mainView).getLayoutParams()).setMargins(GlobalVar.scaleVal(390), 0, 0, 0);
        ((FrameLayout)mMainView.findViewById(R.id.mainView)).setLayoutParams(mMainView.findViewById(R.id.mainView).getLayoutParams());
        mMainView.findViewById(R.id.mainView).getLayoutParams().height = GlobalVar.scaleVal(720);
    }

    @Override
    public void onError(int error, Message info) {
        // Hides the spinner and reports through the global error handler; the grid is left as it
        // was.
        mGridLoading.setVisibility(View.GONE);
        GlobalVar.GlobalVars().error(info, Message.errorInfo);
    }





    /**
     * Blanks the three text fields; showInfo calls this first so text from the previous item is
     * not left behind.
     */
    public void clearInfo() {
        ((TextView)mMainView.findViewById(R.id.prodName)).setText("");
        ((TextView)mMainView.findViewById(R.id.prodDescription)).setText("");
        ((TextView)mMainView.findViewById(R.id.prodInfo)).setText("");
    }

    public void showInfo() {
        clearInfo();

        // getString needs an attached activity, so without one the panel stays blank.
        if (getActivity() == null)
            return;

        long Id = currentVideo.getId();
        // Checks for more pages 100 ms later on this thread's looper; the id is captured now, so a
        // later change of selection does not change which item the check uses.
        Handler handler = new Handler();
        handler.postDelayed(() -> update(Id), 100);

        // Builds one line from the genres, then the countries, then the year, separated by ", ";
        // for example, genres Drama and Comedy with no countries or year give "Drama, Comedy".
        String name = "";

        if(currentVideo.genres != null) {
            for (Genre g : currentVideo.genres) {
                if (name.length() > 0) {
                    name += ", ";
                }
                name += g.name;
            }
        }

        if (currentVideo.countries != null) {
            for (Countrie c : currentVideo.countries) {
                if (name.length() > 0) {
                    name += ", ";
                }
                name += c.name;
            }
        }
        if (currentVideo.year != null) {
            if (name.length() > 0) {
                name += ", ";
            }
            name += currentVideo.year + getString(R.string.postfix_year);
        }

        ((TextView)mMainView.findViewById(R.id.prodName)).setText(currentVideo.name);

        // The age, IMDb and Kinopoisk fields are hidden when their value is zero or below.
        if (currentVideo.age > 0) {
            ((TextView)mMainView.findViewById(R.id.prodAge)).setText("" + currentVideo.age + "+");
            ((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);
        }
        if (currentVideo.ratingIMDB > 0) {
            ((TextView)mMainView.findViewById(R.id.imdbVal)).setText("" + currentVideo.ratingIMDB);
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        }
        if (currentVideo.ratingKinopoisk > 0) {
            ((TextView)mMainView.findViewById(R.id.kpVal)).setText("" + currentVideo.ratingKinopoisk);
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        String descr = currentVideo.shortDescription;
        // Falls back to the full description when the short one is null or empty.
        if (descr == null || descr.length() == 0)
            descr = currentVideo.description;
        ((TextView)mMainView.findViewById(R.id.prodDescription)).setText(descr);
        ((TextView)mMainView.findViewById(R.id.prodInfo)).setText(name);
    }



    /**
     * Appends the next page when the item with this id is fewer than 15 positions from the end of
     * the list.
     */
    protected void update(long id) {
        if (isLoading)
            return;

        Log.i(TAG,"FINISH?"+mSerialsAdapter.getItemCount());

        // load the next page when the selection gets close to the end of the list
        if (mSerialsAdapter.getPositionId(id) + 15 > mSerialsAdapter.getItemCount() ) {

            // For example, with 20 items the item at position 6 gives 21 > 20 and starts a load;
            // the flag is set first so delayed calls from later selections return early.
            isLoading = true;

            // Integer division counts the full pages loaded, and the float check passes only when
            // the count is an exact multiple of len: 40 items give page 2 and fetch page 3, while
            // 37 items give 1 against 1.85 and fetch nothing.
            int nowPage = Math.round(mSerialsAdapter.getItemCount() / len);
            if (nowPage == mSerialsAdapter.getItemCount()/(float)len) {
                this.filter.video(nowPage+1,len, new Video.Loader() {
                    @Override
                    public void onLoad(Video[] list) {
                        // Concatenates the old items and the new page in order into a new array
                        // and hands it to the adapter.
                        JObject[] newList = new JObject[mSerialsAdapter.getItemCount()+list.length];

                        System.arraycopy(mSerialsAdapter.getDataSet(), 0, newList, 0, mSerialsAdapter.getItemCount());
                        System.arraycopy(list, 0, newList, mSerialsAdapter.getItemCount(), list.length);
                        Log.i(TAG,"Load count:"+list.length);
                        // A short page marks the end of the results.
                        bStopSearch = (list.length < len);
                        mSerialsAdapter.setDataSet(newList);
                        isLoading = false;
                    }

                    @Override
                    public void onError(int error, Message info) {
                        // Clears the flag on failure so a later selection can try again.
                        isLoading = false;
                        GlobalVar.GlobalVars().error(info, Message.errorAPIConnect);
                    }
                });
            }
        }
    }

    /**
     * Clears the adapter's static active reference and refocuses the current video's holder;
     * requestFocus is called inside the condition, only when the holder is laid out and not
     * already focused.
     */
    protected void restoreFocus() {
        ApiViewAdapter.activeAdapter = null;
        JViewHolder holder = (JViewHolder)Content.findViewHolderForItemId(currentVideo.getId());
        if (holder != null && !holder.itemView.isFocused() && holder.itemView.requestFocus()) {
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a started activity returns, focus goes back to the selected card.
        restoreFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back moves focus to the genre menu when that view exists, and the key is consumed
            // either way.
            if (GlobalVar.isBack(event)) {
                View idView = WinTools.getActivity().findViewById(R.id.menuGenreList);
                if (idView != null) {
                    idView.requestFocus();
                    action("restoreGenreMenu", filter.getId());
                }
                ret = true;
            }

            // Left is handled from any column: the grid scrolls to the top, the old holder loses
            // focus, the first item becomes current, and the genre menu is shown and then restored
            // 100 ms later.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (mSerialsAdapter != null && mSerialsAdapter.getItemCount() > 0) {
                    Content.scrollToPosition(0);
                    JViewHolder holder = (JViewHolder)Content.findViewHolderForItemId(currentVideo.getId());
                    if (holder != null) {
                        holder.focus(false);
                    }
                    currentVideo = (Video)mSerialsAdapter.getDataSet()[0];

                }


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("restoreGenreMenu", filter.getId());
                    }
                }, 100);

                action("showGenreMenu", filter.getId());
                ret = true;
            }

        }

        return ret;
    }


    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "selectGrid":
                // Makes this grid's adapter the active one before focusing its first item.
                ApiViewAdapter.activeAdapter = mSerialsAdapter;
                focusGrid(0);
                break;
            case "restoreGenreMenu":
                Content.scrollToPosition(0);
                break;
        }
    }

    // retries until the first grid item's holder is laid out, at most 100 times
    protected void focusGrid(int i) {
        // With i starting at 0 this allows 101 tries 10 ms apart, about one second in all.
        if (i > 100)
            return;

        if (mSerialsAdapter == null) {
            return;
        }

        JObject[] list = mSerialsAdapter.getDataSet();
        if (list == null) {
            return;
        }

        // Focuses the first item, replacing any earlier selection.
        currentVideo = (Video)list[0];

        Content.scrollToPosition(0);

        JViewHolder holder = (JViewHolder) Content.findViewHolderForItemId(currentVideo.getId());
        if (holder != null) {
            holder.focus(true);
            holder.itemView.requestFocus();
        } else {
            // The holder is null until the scrolled-to item is laid out, so this tries again
            // shortly.
            new Handler().postDelayed(() -> focusGrid(i+1),10);
        }

    }

}
