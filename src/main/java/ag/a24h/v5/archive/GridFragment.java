/*
 * Shows the videos of one genre filter as a focusable grid on a remote-driven screen, with a
 * details panel for the selected item. The genre id travels through the fragment arguments to
 * onCreateView, which starts loading page 1. The onLoad callback gathers full pages of 21 before
 * building the adapter, and update later appends more pages as the selection nears the end.
 * currentVideo is shared by selection, info display, focus restoring and key handling, and it must
 * be set before showInfo, update or restoreFocus run. Events to and from the genre menu go through
 * action and onEvent.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.BaseFragment;
import ag.a24h.v5.holders.VideoHolderHorizontalBig;
import ag.a24h.v5.holders.VideoHolderPromo;
import ag.a24h.v5.holders.VideoHolderVertical;
import ag.a24h.v5.holders.VideoHolderVerticalBig;
import ag.a24h.views.PasswordDialog;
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

import com.squareup.picasso.Picasso;

public class GridFragment extends BaseFragment implements Video.Loader {
    public static final String TAG = "GridFragment";

    /**
     * Resolved from the genre id argument; stays null when the fragment has no arguments, and then
     * nothing is loaded.
     */
    protected Filter filter;

    /**
     * Set while update has a page request in flight so that repeated selections do not start
     * overlapping loads; it is cleared on error or 500 ms after a page arrives.
     */
    protected boolean isLoading = false;
    protected boolean bStopSearch = false;
    protected ApiViewAdapter mSerialsAdapter;
    protected Grid Content;
    private ProgressBar mGridLoading;
    protected ImageView  mMainImage;
    private static final String GENRE_ID = "GENRE_ID";
    /**
     * The item whose details are shown and whose holder gets focus back; once set it survives
     * adapter rebuilds, so a reload keeps the previous selection.
     */
    protected Video currentVideo;

    /**
     * The genre id goes into the argument bundle rather than a field, so onCreateView can read it
     * after the fragment is recreated.
     */
    public static GridFragment newInstance(long genre_id) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putLong(GENRE_ID, genre_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * init() must run after mMainView is inflated, because the views below are looked up from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            filter = Filter.get(getArguments().getLong(GENRE_ID));
        }

        mMainView = inflater.inflate(R.layout.fragment_v5_archive_grid, container, false);
        init();

        mGridLoading = (ProgressBar) mMainView.findViewById(R.id.pbGridLoading);
        mMainImage = (ImageView) mMainView.findViewById(R.id.mainImage);

        if(filter != null) {
            Content = (Grid)mMainView.findViewById(R.id.ContentView);
            Log.i(TAG, "template:" + filter.template);
            if(filter.template == null)
                filter.template = "";
            // Because the template is assigned "promo" here, the switch below takes the promo
            // branch: five columns in a grid 740 scaled units wide.
            filter.template = "promo";
            ((FrameLayout.LayoutParams) Content.getLayoutParams()).setMargins(GlobalVar.scaleVal(0), GlobalVar.scaleVal(30), 0, 0);
            switch (filter.template) {
                case "promo": // главная полноэкранная
                    Content.setLayoutManager(new GridLayoutManager(getContext(), 5));
                    Content.getLayoutParams().width = GlobalVar.scaleVal(740);
                    ((FrameLayout.LayoutParams) Content.getLayoutParams()).setMargins(GlobalVar.scaleVal(120), GlobalVar.scaleVal(30), GlobalVar.scaleVal(30), GlobalVar.scaleVal(15));
                    break;
                case "grid_promo_w":
                    Content.setLayoutManager(new GridLayoutManager(getContext(), 3));
                    break;
                case "grid_promo_v":
                    Content.setLayoutManager(new GridLayoutManager(getContext(), 5));
                    break;
                default:
                    Content.setLayoutManager(new GridLayoutManager(getContext(), 3));
            }
            // Clearing the accumulator before requesting page 1 makes onLoad treat the coming
            // result as the first page.
            oldList = null;
            filter.video(1, this);
        }

        return (mMainView);
    }

    /**
     * An empty result is routed through onLoad so the progress bar still hides; if no page had
     * arrived yet, the empty text is shown, otherwise the pages already gathered are displayed.
     */
    @Override
    public void onError(int status, Message message) {
        onLoad(new Video[0]);
    }

    /**
     * Holds every page received during the initial load; null means no page has arrived yet.
     */
    Video[] oldList;
    @Override
    public void onLoad(Video[] result) {
        mGridLoading.setVisibility(View.GONE);
        // Only an empty first answer shows the empty text; an empty later page falls through and
        // displays what was already gathered.
        if(result.length==0 && oldList==null) {
            mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            return;
        }

        Video[] tmp = new Video[ result.length + (oldList == null ? 0 : oldList.length) ];
        int count = 0;
        if(oldList!=null){
            for(Video v: oldList) {
                tmp[count] = v;
                count++;
            }
        }
        for(Video v: result) {
            tmp[count] = v;
            count++;
        }
        oldList = tmp;
        // keep loading pages of 21 while the last one came back full
        int l = Math.round(oldList.length/21);
        if(l<10 && (l == oldList.length/21.0F) && result.length!=0){
            filter.video(l + 1, this);
            return;
        }

        // Only reached once loading has stopped, so the adapter is built once over the whole
        // accumulated list.
        Video[] list = oldList;
        Class aClass = VideoHolderVertical.class;

        if(filter.template == null)
            filter.template = "grid_w";

        // With the template set to "promo", the switch picks VideoHolderPromo for every item.
        filter.template = "promo";

        switch (filter.template) {
            case "promo": // главная полноэкранная
                aClass = VideoHolderPromo.class;
                break;
            case "grid_v": // просмотр обложек вертикальных
                aClass = VideoHolderVerticalBig.class;
                break;
            case  "grid_promo_w":
            case "grid_w": // просмотр обложек горизонтальных
                Content.getLayoutParams().width = GlobalVar.scaleVal(888);
                aClass = VideoHolderHorizontalBig.class;
                break;
        }

        // list holds at least one item here, since an empty first answer returned earlier.
        if(currentVideo == null)
            currentVideo = list[0];

        // The last argument passed with the holder class is the id of the item to select
        // initially, so an earlier selection is kept.
        mSerialsAdapter = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject item, FocusType FocusType) {
                action("hideGenreMenu", filter.getId());
                // Sends the selected item's adapter position modulo 3; for example position 7
                // sends 1.
                action("listPos", mSerialsAdapter.getPositionId(item.getId())%3);

                currentVideo = (Video) item;
                selectActive(currentVideo);

                // Only a click plays: the full record is fetched by id first, and errors from that
                // fetch are ignored.
                if(FocusType == ag.common.views.FocusType.click){
                        Video.one(currentVideo.getId(), new Video.LoaderOne() {
                            @Override
                            public void onError(int status, Message message) {
                            }
                            @Override
                            public void onLoad(Video product) {
                                playVideo(product);
                            }
                        });
                }

                showInfo();
            }
        }, aClass, currentVideo.getId(), false);

        Content.setAdapter(mSerialsAdapter);

        selectActive(currentVideo);
        showInfo();
    }


    /**
     * The two grid_promo templates show a large backdrop of the selected item and move the info
     * panel accordingly; any other template hides the backdrop and gives the panel a 390-unit left
     * margin and 720-unit height.
     */
    protected void selectActive( Video product){
        String template = filter.template;

        if(template!=null && (template.equals("grid_promo_v") || template.equals("grid_promo_w")) ) {
            String urlMain = product.getImage();
            mMainImage.setVisibility(View.VISIBLE);
            // The image size is requested from the server through query parameters scaled to the
            // screen, cropped to 1280 by 720 units.
            String imgUrl = (urlMain + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720) + "&crop=true");
            Log.i(TAG, "MainImg:" + imgUrl);
            Picasso.get().load(imgUrl).into(mMainImage);

            if(template.equals("grid_promo_w")) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.findViewById(R.id.mainView).getLayoutParams();
                lp.setMargins(GlobalVar.scaleVal(400), GlobalVar.scaleVal(210), GlobalVar.scaleVal(20), 0);
                ((FrameLayout) mMainView.findViewById(R.id.mainView)).setLayoutParams(lp);
                mMainView.findViewById(R.id.mainView).getLayoutParams().height = GlobalVar.scaleVal(490);
            }
            if(template.equals("grid_promo_v")) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.findViewById(R.id.mainView).getLayoutParams();
                lp.setMargins(GlobalVar.scaleVal(400), GlobalVar.scaleVal(190), GlobalVar.scaleVal(20), 0);
                ((FrameLayout) mMainView.findViewById(R.id.mainView)).setLayoutParams(lp);
            }
        } else {
            mMainImage.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.findViewById(R.id.mainView).getLayoutParams();
            lp.setMargins(GlobalVar.scaleVal(390), 0, 0, 0);
            ((FrameLayout) mMainView.findViewById(R.id.mainView)).setLayoutParams(lp);
            mMainView.findViewById(R.id.mainView).getLayoutParams().height = GlobalVar.scaleVal(720);
        }
    }

    /**
     * Clearing the static active adapter before focusing; focus is only requested if the current
     * item's holder is bound.
     */
    protected void restoreFocus(){
        ApiViewAdapter.activeAdapter = null;
        JViewHolder vh = (JViewHolder) Content.findViewHolderForItemId(currentVideo.getId());
        if (vh != null)
            vh.itemView.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Called when control comes back to this fragment, for example after the player opened by
        // playVideo, so focus returns to the item that was played.
        super.onActivityResult(requestCode, resultCode, intent);
        restoreFocus();
    }

    public void clearInfo() {
        ((TextView) mMainView.findViewById(R.id.prodName)).setText("");
        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText("");
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText("");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; the return value tells the caller whether the key was
        // consumed.
        boolean flag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is always consumed; it moves focus to the genre list when that view exists and
            // asks the menu to restore itself.
            if (GlobalVar.isBack(event)) {
                View mView = WinTools.getActivity().findViewById(R.id.menuGenreList);

                if (mView != null){
                    mView.requestFocus();
                    action("restoreGenreMenu", filter.getId());
                }
                flag = true;
            }
            // Left resets the grid to its first item and opens the genre menu at once, then sends
            // restoreGenreMenu 100 ms later.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT /* Left */ ){
                if(mSerialsAdapter != null && mSerialsAdapter.getItemCount()>0) {
                    Content.scrollToPosition(0);
                    JViewHolder vh = (JViewHolder) Content.findViewHolderForItemId(currentVideo.getId());
                    if (vh != null)
                        vh.focus(false);
                    // currentVideo is switched to the first item so the next focus return lands at
                    // the start of the grid.
                    currentVideo = (Video) mSerialsAdapter.getDataSet()[0];
                }
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("restoreGenreMenu", filter.getId());
                    }
                }, 100);

                action("showGenreMenu", filter.getId());
                flag = true;
            }
        }
        return flag;
    }


    /**
     * Rebuilds the details panel from currentVideo and schedules a check for loading more pages.
     */
    public void showInfo(){

        clearInfo();

        // Skipped while the fragment has no activity, because getString and the views need it.
        if (getActivity() == null) return;

        final Handler handler = new Handler();
        // The id is captured now, so update checks the item that was current when showInfo ran,
        // even if the selection moves within the 100 ms delay.
        final long id = currentVideo.getId();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                update(id);
            }
        }, 100);

        // Genres, countries and year are joined with ", ". Example: genre Drama, country France
        // and year 1999 give "Drama, France, 1999" followed by the year suffix string.
        String info = "";
        if (currentVideo.genres != null)
            for (Genre g : currentVideo.genres) {
                if(info.length()>0) info += ", ";
                info += g.name;
            }
        if (currentVideo.countries != null)
            for (Countrie cnt : currentVideo.countries) {
                if(info.length()>0) info += ", ";
                info += cnt.name;
            }
        if (currentVideo.year != null) {
            if(info.length()>0) info += ", ";
            info += currentVideo.year + getString(R.string.postfix_year);
        }


        ((TextView) mMainView.findViewById(R.id.prodName)).setText(currentVideo.name);

        // Age, IMDb and Kinopoisk fields are hidden when their value is zero or less, so a missing
        // rating leaves no empty label.
        if (currentVideo.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(String.valueOf(currentVideo.age) + "+" );
            ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
        }else
            ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);

        if (currentVideo.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(currentVideo.ratingIMDB) );
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        }else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

            if (currentVideo.ratingKinopoisk > 0) {
                ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(currentVideo.ratingKinopoisk) );
                mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            }else
                mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        String description = currentVideo.shortDescription;
        // The full description is used when the short one is null or empty.
        if (description == null || description.length() == 0)
                description = currentVideo.description;

        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(description);
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(info);
    }

    /**
     * Appends the next page when the given item is near the end of the adapter, and only when the
     * count is a whole number of 21-item pages.
     */
    protected void update(final long current_id) {
        if(isLoading) return;

        Log.i(TAG, "FINISH?" + mSerialsAdapter.getItemCount());
        if(filter.template !=null) {
            switch (filter.template){
                case "grid_v":break;
                case "grid_w":break;
                case "grid_promo_w":break;
                case "grid_promo_v":break;
            }
        }

        // The item must be among the last nine: with 42 items, position 34 gives 43 > 42 and
        // triggers a load, while position 33 does not.
        if( mSerialsAdapter.getPositionId(current_id) +  9 > mSerialsAdapter.getItemCount() ) {
            int l = Math.round(mSerialsAdapter.getItemCount()/21);
            // Example: 42 items gives l = 2, so page 3 is requested; 40 items is not a multiple of
            // 21 and requests nothing.
            if(l == mSerialsAdapter.getItemCount()/21.0F ){
                isLoading = true;
                filter.video(l + 1, new Video.Loader() {
                    @Override
                    public void onError(int status, Message message) {
                        isLoading = false;
                    }

                    @Override
                    public void onLoad(Video[] result) {
                        JObject[] list = new JObject[mSerialsAdapter.getItemCount() + result.length];
                        int count=0;
                        for(JObject v:mSerialsAdapter.getDataSet()){
                            list[count]= v;
                            count++;
                        }
                        for(JObject v:result){
                            list[count]= v;
                            count++;
                        }
                        Log.i(TAG, "Load count:"+ result.length);
                        // A page shorter than 21 is recorded as the last one.
                        bStopSearch = result.length < 21;

                        // Replacing the data set rebinds the holders, which is why focus is
                        // restored afterwards.
                        mSerialsAdapter.setDataSet(list);

                        final Handler handler = new Handler();
                        // After 500 ms the lock is released and update runs again for the current
                        // item, which can chain another page, then focus is put back on the item
                        // from which this load started.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                update(currentVideo.getId());
                                restoreSelect(true, current_id);
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Puts focus on the holder for id, retrying once after 100 ms when bRetry is true; the retry
     * passes false, so there are at most two attempts.
     */
    protected void restoreSelect(boolean bRetry, final long id){
        Log.i(TAG, "restoreSelect:" + id);

        JViewHolder vh = (JViewHolder) Content.findViewHolderForItemId(id);
        if(vh!=null){
            // If focus is refused and the item is not already focused, one delayed retry is made
            // when bRetry is set.
            if (!vh.itemView.requestFocus() && !vh.itemView.isFocused()) {
                Log.i(TAG, "restoreSelect:no");
                if (bRetry) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreSelect(false, id);
                    }
                }, 100);
                return;
            }
            Log.i(TAG, "restoreSelect:focus");
            // Reached when the focus request succeeded or the item already had focus.
            vh.focus(true);
        }else{
            // The holder may not be bound yet right after a data change, hence the delayed second
            // try.
            if(bRetry) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreSelect(false, id);
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void playVideo(Video product){
        // When the source is unknown to Video.exist, playback is refused unless the source id is
        // 3.
        if( ! Video.exist(product.source.id) && product.source.getId()!=3){
            product.accessMessage();
            return;
        }

        // Items rated 18 or more need parental access; after a correct password the access time is
        // stored and playVideo is called again with the same product.
        if (product.age >= 18) {
                if (!AgeTime.access()) {
                    SettingsActivity.accessPassword(getResources().getString(R.string.parent_control), new PasswordDialog.PasswordDialogAccess() {
                        @Override
                        public void onAccessDialog(String password, boolean access) {
                            if (access) {
                                AgeTime.setAccessTime();
                                playVideo(product);
                            } else
                                GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources().getString(R.string.parent_control_error)), Message.errorInfo);
                        }
                    });
                    return;
                }
        }

        // Products with at most one episode open SingleActivity; all others open MultiActivity,
        // starting from episode id 0.
        Intent intent = new Intent(getActivity(), MultiActivity.class);
        if (product.episodes.length <= 1)
            intent = new Intent(getActivity(), SingleActivity.class);

        intent.putExtra("video", product);
        intent.putExtra("episode_id", (long) 0);
        // Started with request code 1 on the hosting activity.
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    protected void onEvent(final String action, final long id, Intent data) {
        super.onEvent(action, id, data);
        switch (action) {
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
    /**
     * Focuses the first grid item, polling every 10 ms until its holder is bound; count stops it
     * after 101 attempts, about one second.
     */
    protected void focusGrid(int count){
        if(count > 100) return;

        // Nothing happens before the adapter exists, that is, before the first load completes.
        if(mSerialsAdapter == null) return;

        JObject[] list = mSerialsAdapter.getDataSet();
        if(list == null) return;

        // The selection is reset to the first item before it is scrolled into view.
        currentVideo = (Video) list[0];
        Content.scrollToPosition(0);

        JViewHolder vh = (JViewHolder) Content.findViewHolderForItemId(currentVideo.getId());
        if(vh == null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusGrid(count + 1);
                }
            }, 10);
            return;
        }

        vh.focus(true);
        vh.itemView.requestFocus();
    }


}
