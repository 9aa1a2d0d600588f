/*
 * Shows one serial's seasons as a horizontal row of tabs and the chosen season's episodes as a
 * five-column grid, under a preview image and a description. The serial comes from the launching
 * intent. The season adapter's select callback records the focused season in nSerId and
 * itemSelect. A changed season is loaded through a 100 ms delayed runnable that calls loadVideo,
 * which then fills the grid via season. Clicking an episode saves the focused view and opens
 * VodActivity, and onResume later puts focus back on that view. Left and right keys move between
 * season tabs only while bTabs is set.
 */
package ag.tv.a24h.amedia;

import ag.common.models.JObject;
import ag.common.models.VodSeasons;
import ag.common.models.VodSerials;
import ag.common.models.VodVideo;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.views.SeasonHolder;
import ag.tv.a24h.v3.Holders.VodVideoHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class AmediaSerials extends AppCompatActivity {
    public static final String TAG = AmediaSerials.class.getSimpleName();

    protected View draw;

    protected RecyclerView tabs;
    protected RecyclerView Content;
    protected ProgressBar pbLoading;

    /**
     * True while the last selection came from the season row and false after an episode gets
     * focus; dispatchKeyEvent uses it to turn left and right into season moves.
     */
    protected boolean bTabs = true;

    public int nTimer = 0;

    protected ApiViewAdapter mSeasonAdapter;
    protected ApiViewAdapter mVideoAdapter;

    protected ImageView mPreview;
    protected TextView mDescription;

    /**
     * Season whose episodes are shown or being loaded; the delayed runnable loads it, and the
     * select callback compares against it to decide whether a reload is needed.
     */
    VodSeasons itemSelect;
    protected VodSerials sr ;

    private final Handler mHideHandler = new Handler();
    /**
     * Drops any other pending copy of itself and loads itemSelect; since the select callback also
     * removes pending copies before posting, fast tab changes within 100 ms load only the last
     * season.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mHideHandler.removeCallbacks(mHideRunnable);
            if (itemSelect != null) {
                loadVideo(itemSelect);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        setContentView(R.layout.activity_amedia_serials);
        GlobalVar.GlobalVars().setActivity(this);


        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        Intent intent = getIntent();
        // Falls back to id 0 when the extra is absent.
        Long ser_id = intent.getExtras().getLong("ser_id", 0);
        sr = VodSerials.get(ser_id);

        TextView TitleView = (TextView) findViewById(R.id.TitleView);
        TitleView.setText(sr.name);

        Log.i(TAG, "id: tab " + R.id.tab);
        Log.i(TAG, "id: content: " + R.id.content);

        tabs = (RecyclerView) findViewById(R.id.tab);
        Content  = (RecyclerView) findViewById(R.id.content);

        // A missing 16:9 image gives an empty URL, which the replace leaves empty. Example: if
        // scaleVal(400) returns 400, the height is 400*9/16 = 225 by integer math, and
        // ".../res/a.jpg" becomes ".../resize/400x225/res/a.jpg".
        String imgUrl= sr.img16x9==null ? "" : sr.img16x9.url;
        int width = GlobalVar.scaleVal(400);
        int height = width* 9/16;
        String sImg = imgUrl.replace("/res/","/resize/"+width+"x"+height+"/res/");
        mPreview = (ImageView) findViewById(R.id.preview);
        new DownloadImageTask(mPreview, new DownloadImageTask.Loader() {
            @Override
            public void onLoad(ImageView bmImage) {
                mPreview.setImageDrawable(bmImage.getDrawable());
            }
        }).execute(sImg);

        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setText(sr.description);

        Content.setLayoutManager(new GridLayoutManager(this, 5));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tabs.setLayoutManager(mLayoutManager);

        // One-element array so the anonymous callback can change it; true until the first season
        // selection, which loads at once without the delay.
        final boolean[] bFst = {true};

        // nSelectTab is 0 after focus sat in the episode grid. When focus then lands on a tab
        // other than the shown season, the callback moves focus back to that season's tab and
        // returns, so leaving the grid upward returns to the current season.
        mSeasonAdapter = new ApiViewAdapter(sr.seasons, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClcik) {
                bTabs = true;
                if (!view.isSelected()) {
                    mSeasonAdapter.updateFocus();
                }

                boolean bNew =false;
                // bNew compares with the season focused before, not with the shown one, so
                // refocusing the same tab never reloads.
                if (nSerId != item.getId()) {
                    bNew = true;
                }
                nSerId = item.getId();

                mDescription.setText(((VodSeasons)item).description);

                if (nSelectTab == 0 && itemSelect != null && itemSelect.getId() != item.getId()) {
                    JViewHolder vh = (JViewHolder) tabs.findViewHolderForItemId(itemSelect.getId());
                    if (vh != null) {
                        vh.itemView.setSelected(true);
                        vh.itemView.requestFocus();
                        return;
                    }
                }
                if (itemSelect == null) {
                    view.setSelected(true);
                    view.requestFocus();
                }
                 nSelectTab = 1;
                if (bFst[0]) {
                    JViewHolder vh = (JViewHolder) tabs.findViewHolderForAdapterPosition(0);
                    bFst[0] = false;
                    loadVideo((VodSeasons)item);
                    itemSelect = (VodSeasons)item;
                } else if (itemSelect == null ||  itemSelect.getId() != item.getId() ) {
                    if (itemSelect!=null) {
                        SeasonHolder ses = (SeasonHolder) tabs.findViewHolderForItemId(itemSelect.getId());
                        if (ses != null) {
                            ses.itemView.setSelected(false);
                        }
                    }
                    itemSelect = (VodSeasons)item;
                    if (bNew) {
                        pbLoading.setVisibility(View.VISIBLE);
                        Content.setAdapter(null);
                        mHideHandler.removeCallbacks(mHideRunnable);
                        mHideHandler.postDelayed(mHideRunnable, 100);
                    }
                }
            }
        }, SeasonHolder.class, (int) sr.seasons[0].getId(), false);

        // When the row itself gains focus, focus is passed to the current season's tab, or to the
        // first tab while nSerId is still 0.
        tabs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    JViewHolder vh = (JViewHolder) ( nSerId == 0? tabs.findViewHolderForAdapterPosition(0) : tabs.findViewHolderForItemId(nSerId));
                    if (vh!=null)       vh.itemView.requestFocus();

                }
            }
        });
        tabs.setAdapter(mSeasonAdapter);

        // The holder is null before the first layout pass, in which case no focus is requested
        // here.
        JViewHolder vh = (JViewHolder) tabs.findViewHolderForAdapterPosition(0);
        if (vh!=null)     vh.itemView.requestFocus();
    }

    /**
     * Loads asynchronously through VodSeasons.Load; the callback casts the result to VodVideo[],
     * builds the grid, marks the season's tab selected if it is laid out, and hides the spinner.
     */
    protected void loadVideo(final VodSeasons item) {
        item.Load(new JObject.Loader() {
            @Override
            public void onLoad(final JObject[] list) {
                season((VodVideo[])list);
                SeasonHolder ses = (SeasonHolder) tabs.findViewHolderForItemId(item.getId());
                if (ses!=null) {
                    ses.itemView.setSelected(true);
                }
                pbLoading.setVisibility(View.GONE);
            }
        });
    }
    /**
     * A new adapter is built on each load. Focusing an episode clears bTabs and sets nSelectTab to
     * 0. A click saves the focused view for onResume and starts VodActivity with the episode id.
     */
    protected void season(VodVideo[] list) {
        mVideoAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                bTabs = false;
                nSelectTab = 0;
                if (bClick == FocusType.click) {
                    mLastView = getCurrentFocus();
                    Bundle args = new Bundle();
                    args.putLong("vodVideoId", item.getId());
                    Intent myIntent = new Intent(AmediaSerials.this, VodActivity.class);
                    myIntent.putExtras(args);
                    AmediaSerials.this.startActivity(myIntent);
                }
            }
        }, VodVideoHolder.class, 0,false);
        Content.setAdapter(mVideoAdapter);
    }

    /**
     * Focus to restore when returning from VodActivity; cleared once used.
     */
    protected View mLastView = null;
    /**
     * Id of the last season tab that got focus; 0 means none yet.
     */
    protected long nSerId = 0;
    /**
     * -1 at start, 1 after a season gets focus, 0 after an episode does.
     */
    protected int nSelectTab = -1;

    @Override
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);

        draw = findViewById(R.id.AmediaSerialsView);


        draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        View decorView = getWindow().getDecorView();
        // Hide the status and navigation bars.

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        if (mLastView!=null) {
            mLastView.requestFocus();
            mLastView = null;
        } else {
            JViewHolder vh = (JViewHolder) tabs.findViewHolderForAdapterPosition(0);
            if (vh!=null)     vh.itemView.requestFocus();
        }

    }
    /**
     * Only key-down events are handled; the rest go to super. Keys that merely break return false
     * without calling super, so the view hierarchy does not receive them here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            case KeyEvent.KEYCODE_PROG_RED:
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                break;
            case KeyEvent.KEYCODE_PROFILE_SWITCH:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // swallow the key while the season is still loading
                if (pbLoading.getVisibility() != View.GONE ) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (bTabs) {
                    return nextSer();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (bTabs) {
                    return prevSer();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Passed to super so the click reaches the focused item.
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_5:
                // Consumes the key and shows the focused view's class and id as a toast.
                View vw = getCurrentFocus();
                if (vw !=null) {
                    Toast.makeText(getBaseContext(), vw.getClass() +" has focus id: "+ vw.getId(), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                break;
        }
        return res;
    }
    /**
     * Finds the current season's holder, or position 0 when nSerId is 0, and focuses the holder
     * one position on. Example: current at position 2 focuses position 3; at the last position
     * there is no holder at ps+1, so focus stays. It returns true in every case, so the key is
     * always consumed.
     */
    protected boolean nextSer() {
        Log.i(TAG, "genre_id:" + nSerId);

        JViewHolder vh = (JViewHolder) tabs.findViewHolderForItemId(nSerId);
        if (nSerId == 0) {
            vh = (JViewHolder) tabs.findViewHolderForAdapterPosition(0);
        }
        if (vh != null) {
            int ps = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + nSerId + " position:" + ps);

            if (ps < tabs.getAdapter().getItemCount()  ) {
                Log.i(TAG, "Position:" + ps);

                int newPos = ps+2;
                if ( newPos >= tabs.getAdapter().getItemCount()-2) {
                    newPos = tabs.getAdapter().getItemCount()-2;
                }
                Log.i(TAG, "Position new :" + newPos);

                JViewHolder vhn = (JViewHolder) tabs.findViewHolderForAdapterPosition(ps + 1);
                SeasonHolder gh = (SeasonHolder) vhn;
                if (gh != null) {
                    gh.itemView.requestFocus();
                }
            }
        } else {
            if (nSerId == 0) {
                JViewHolder holder = (JViewHolder) tabs.findViewHolderForAdapterPosition(0);
            }
        }
        return true;
    }
    /**
     * Returns false only when the current season's holder is not laid out. Otherwise it may first
     * refocus the current tab, then focuses position ps-1 if that holder exists. Example: ps 3
     * ends on tab 2, while ps 0 stays put.
     */
    protected boolean prevSer() {
        boolean res = true;
        Log.i(TAG, "genre_id:" + nSerId);
        JViewHolder vh = (JViewHolder) tabs.findViewHolderForItemId(nSerId);

        if (vh == null) {
            res = false;
        } else {
            int ps = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + nSerId + " position:" + ps);

            LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.getLayoutManager();
            if (layoutManager.findFirstVisibleItemPosition() + 1 != ps) {
                SeasonHolder gh = (SeasonHolder) vh;
                if (gh != null) {
                    gh.itemView.requestFocus();
                }
            }

            if (ps > 0) {
                Log.i(TAG, "Position:" + ps);
                JViewHolder vhn = (JViewHolder) tabs.findViewHolderForAdapterPosition(ps - 1);
                SeasonHolder gh = (SeasonHolder) vhn;
                if (gh != null) {
                    Log.i(TAG, "getAdapterPosition new :" + vhn.getAdapterPosition());
                    gh.itemView.requestFocus();
                } else {
                    JViewHolder vhn1 = (JViewHolder) tabs.findViewHolderForAdapterPosition(ps - 1);
                    gh = (SeasonHolder) vhn1;
                    if (gh != null) {
                        gh.itemView.requestFocus();
                    }
                }
            }
        }
        return res;
    }

}
