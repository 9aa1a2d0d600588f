/*
 * Shows a full-screen list of video genre rows and drives it with the remote's D-pad instead of
 * normal focus movement. onCreate registers a receiver for "vodEvent" broadcasts and loads the
 * genres into a RecyclerView of VodGenreHolder rows. Up and down keys move between rows, and left
 * and right move within the row whose item id is held in nGenreId. That id is shared state:
 * "selectGenre" broadcasts set it, the key handlers read it, and onResume resets it when no
 * earlier focus is being restored. A "selectSerials" broadcast opens AmediaSerials and saves the
 * focused view so it can get focus back on return.
 */
package ag.tv.a24h;

import ag.common.models.JObject;
import ag.common.models.VodGenres;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.amedia.AmediaSerials;
import ag.tv.a24h.views.VodGenreHolder;
import ag.tv.a24h.widget.carusel.CarouselPagerAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public class AmediaActivity extends AppCompatActivity  implements JObject.Loader {


    public static final String TAG = AmediaActivity.class.getSimpleName();
    protected CarouselPagerAdapter adapter;
    protected View  draw;
    protected RecyclerView mGenreView;
    protected ApiViewAdapter mVodGenreAdapter;
    protected  View mLastView= null ;

    /**
     * Events
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries an "action" string and a numeric "value" whose meaning
            // depends on the action. A missing action gives a null key, and switching on a null
            // String throws.
            String key = intent.getStringExtra("action");
            long value = intent.getLongExtra("value",0);
            switch (key) {
                case "selectSerials":
                    // Saved so onResume can give focus back to this view instead of jumping to the
                    // first genre.
                    mLastView=getCurrentFocus();

                    Bundle b = new Bundle();
                    b.putLong("ser_id", value);
                    Intent myIntent = new Intent(AmediaActivity.this, AmediaSerials.class);
                    myIntent.putExtras(b);
                    AmediaActivity.this.startActivity(myIntent);
                    break;
                case "selectGenre":
                    // With no row chosen yet (id 0), nextGenre runs once before the new id is
                    // stored so the first row is set up. Later selections only record the id.
                    if(nGenreId==0)nextGenre();
                    nGenreId=value;
                    break;
                default:
                    break;
            }
        }
    };

    protected int mFocusedPage = 1;


    /**
     * Стартовая инициализация при создании окна
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity as the current one with the shared helpers; onResume repeats
        // this so they point here again after another activity was on top.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        setContentView(R.layout.activity_amedia);
        draw = findViewById(R.id.AmediaView);
        draw.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        // From API 33 the not-exported flag keeps "vodEvent" broadcasts to this app. Older
        // versions guard the receiver with a permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mEvents, new IntentFilter("vodEvent"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mEvents, new IntentFilter("vodEvent"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
        findViewById(R.id.AmediaView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "focus:" + v.getId() + " hasFocus:" + hasFocus);
            }
        });


        // Загрузка списка жанров
        genreLoad();

    }



    protected void genreLoad() {
        // The list uses a LinearLayoutManager in its default orientation. Rows are then moved by
        // the helper methods below, not by default focus search.
        mGenreView = (RecyclerView) findViewById(R.id.genresList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mGenreView.setLayoutManager(mLayoutManager);
        VodGenres.load(new JObject.Loader() {
            @Override
            public void onLoad(JObject[] list) {
                mVodGenreAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType bClick) {

                    }
                }, VodGenreHolder.class, (int) list[0].getId(), true);
                mGenreView.setAdapter(mVodGenreAdapter);
            }
        });
    }

    @Override
    public void onLoad(JObject[] list) {

    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        draw.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);
        // Coming back from AmediaSerials restores the saved focus once and clears it. Any other
        // resume starts again from the first genre.
        if(mLastView!=null) {
            mLastView.requestFocus();

            mLastView=null;
        }
        else {
            nGenreId=0;
            nextGenre();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mEvents);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the digit 1 is handled: it shows the class of the focused view in a toast. All
        // other keys return false.
        boolean res = false;
        View vw;
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:

                vw = getCurrentFocus();
                if (vw != null) {
                    Toast.makeText(this.getBaseContext(), vw.getClass() + " has focus ", Toast.LENGTH_SHORT).show();
                }
                res = true;
                break;
        }
        return res;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bRes = false;
        // Only key-down events are taken over. Key-up and other actions go through the normal
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            bRes = super.dispatchKeyEvent(event);
        } else {
            int key = event.getKeyCode();
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    bRes = prevGenre();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    bRes = prevProduct();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    bRes = nextProduct();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    bRes = nextGenre();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // BACK closes the activity at once. It does not go through the default back
                    // handling.
                    finish();
                    bRes = true;
                    break;
                default:
                    // Arrow results are returned as they are. When a genre method returns false
                    // the key is reported unhandled, but super's dispatch is not called for it.
                    bRes = super.dispatchKeyEvent(event);
            }
        }
        return bRes;
    }


    protected boolean nextGenre() {
        Log.i(TAG, "genre_id:" + nGenreId);
        // The current row is looked up by stable item id, so it is found only while its view
        // holder is attached. A detached row counts as not found.
        JViewHolder vh = (JViewHolder) mGenreView.findViewHolderForItemId(nGenreId);
        boolean res = false;
        int position2;
        int position = 0;
        if (vh != null) {
            position = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + nGenreId + " position:" + position);

            LinearLayoutManager myLayoutManager = (LinearLayoutManager) mGenreView.getLayoutManager();

            int numlen = mGenreView.getAdapter().getItemCount();
            if (position < numlen) {
                Log.i(TAG, "Position:" + position);

                // Scrolls to two rows past the current one, kept at most two from the end. With 10
                // items at position 7, 9 becomes 8.
                position2 = position + 2;

                if (position2 >= mGenreView.getAdapter().getItemCount() - 2)
                    position2 = mGenreView.getAdapter().getItemCount() - 2;
                Log.i(TAG, "Position new :" + position2);

                mGenreView.scrollToPosition(position2);
                scroll(position2);
                // The row after the current one is reset to its first item, but only if it is on
                // screen and its content has loaded. In every case inside this branch the key
                // counts as handled.
                vh = (JViewHolder) mGenreView.findViewHolderForAdapterPosition(position + 1);
                VodGenreHolder gh = (VodGenreHolder) vh;
                if (gh == null) {
                    res = true;
                } else if (!gh.loaded()) {
                    res = true;
                } else {
                    if (gh != null) {
                        Log.i(TAG, "getAdapterPosition new :" + vh.getAdapterPosition());
                        gh.restorePos(0);
                    } else {
                        mGenreView.scrollToPosition(position2);
                    }
                    res = true;
                }
            }
        } else {
            // No attached row matches the id. When the id is 0 (nothing chosen yet), the first row
            // is reset and shown. For any other id, false is returned.
            if (nGenreId == 0) {
                vh = (JViewHolder) mGenreView.findViewHolderForAdapterPosition(0);
                VodGenreHolder gh = (VodGenreHolder) vh;
                if (gh != null) {
                    gh.restorePos(0);

                }
                mGenreView.scrollToPosition(0);
                res = true;
            }
        }
        return res;
    }

    /**
     * Turns a row index into an offset of 220 px per index, clamping negatives to 0. For example,
     * k = 3 gives scrollTo(660, 0).
     */
    protected void scroll(int k) {
        final float scle = getResources().getDisplayMetrics().density;
        int px1 = Math.round(212 * scle);
        int px2 = Math.round(200 * scle);
        int n = k;

        if (n < 0) n = 0;
        mGenreView.scrollTo(n * 220, 0);
    }


    protected boolean prevGenre() {
        Log.i(TAG, "genre_id:" + nGenreId);
        JViewHolder vh = (JViewHolder) mGenreView.findViewHolderForItemId(nGenreId);
        boolean res = false;
        if (vh != null) {
            int position2;
            int position = vh.getAdapterPosition();
            Log.i(TAG, "genre_id:" + nGenreId + " position:" + position);

            LinearLayoutManager myLayoutManager = (LinearLayoutManager) mGenreView.getLayoutManager();
            int index2 = myLayoutManager.findFirstVisibleItemPosition();
            // Unless the current row is just below the first visible one, the list is first
            // scrolled so the row above comes into view.
            if (index2 + 1 != position) {
                mGenreView.scrollToPosition(position - 1);
                scroll(position);
                VodGenreHolder gh = (VodGenreHolder) vh;

            }
            // The first row (position 0) cannot move up, so false is returned there. Any position
            // above 0 returns true.
            if (position > 0) {
                Log.i(TAG, "Position:" + position);

                mGenreView.scrollToPosition(position - 1);
                scroll(position);

                // If the row above is attached, it is reset to its first item and the list is
                // scrolled one more row up. Otherwise the scroll is tried again before the lookup
                // is repeated.
                vh = (JViewHolder) mGenreView.findViewHolderForAdapterPosition(position - 1);
                VodGenreHolder gh = (VodGenreHolder) vh;
                if (gh != null) {
                    Log.i(TAG, "getAdapterPosition new :" + vh.getAdapterPosition());
                    mGenreView.scrollToPosition(position - 2);
                    gh.restorePos(0);

                } else {
                    mGenreView.scrollToPosition(position - 1);
                    scroll(position);
                    vh = (JViewHolder) mGenreView.findViewHolderForAdapterPosition(position - 1);
                    gh = (VodGenreHolder) vh;
                    if (gh != null) {
                        gh.restorePos(0);
                    }

                }
                res = true;
            }
        }
        return res;
    }


    /**
     * Moves within the current genre row. True is returned even when no row is attached, so RIGHT
     * is always consumed.
     */
    protected boolean nextProduct() {
        VodGenreHolder vh = (VodGenreHolder) mGenreView.findViewHolderForItemId(nGenreId);
        if (vh != null) {
            vh.nextPos();
        }
        return true;
    }

    /**
     * Same as nextProduct, but moves back within the row; LEFT is always consumed as well.
     */
    protected boolean prevProduct() {
        VodGenreHolder vh = (VodGenreHolder) mGenreView.findViewHolderForItemId(nGenreId);
        if (vh != null) {
            vh.prevPos();
        }

        return true;
    }




    /**
     * Item id of the genre row the arrow keys act on; 0 means none chosen yet. It is set by
     * "selectGenre" broadcasts and reset to 0 in onResume.
     */
    protected long nGenreId=0;
}
