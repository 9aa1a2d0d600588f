/*
 * Shows details of one product: poster, name, description, ratings, year and age. It also routes
 * D-pad keys between a category list (panel 1) and a product grid (panel 2). Products are
 * requested with Product.LoadOne, which calls back onLoad. Each load restarts a one-thread
 * scheduler that every 5 seconds posts to a Handler, and the Handler runs updateImage to step the
 * poster through the product's extra images. "event" broadcasts decide when to load, clear or
 * switch panel, and this fragment sends its own requests the same way. onDetach stops the
 * scheduler and drops pending messages so no image update runs afterwards.
 */
package ag.tv.a24h.frame;

import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CategoryFragment extends Fragment implements JObject.LoaderOne, Common {
    public static final String TAG = CategoryFragment.class.getSimpleName();

    protected TextView mName;
    protected TextView mDesr;
    protected TextView mAge;
    protected TextView mYear;
    protected TextView mIMDB;
    protected TextView mKP;
    protected ImageView mPreview;
    protected View mMain;
    /**
     * 0 until a "categoryProductPanel" broadcast arrives; 1 routes keys to category actions and 2
     * to genre or product actions.
     */
    protected long nCurrentPanel = 0;
    /**
     * null means nothing is shown; product_first loads only in that case.
     */
    protected Product nCurrentProduct = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_category, container, false);
        mPreview = (ImageView) mMain.findViewById(R.id.previewImage);
        mName = (TextView) mMain.findViewById(R.id.tName);
        mDesr = (TextView) mMain.findViewById(R.id.tDescr);
        mAge = (TextView) mMain.findViewById(R.id.age);
        mYear = (TextView) mMain.findViewById(R.id.year);
        mIMDB = (TextView) mMain.findViewById(R.id.imdp);
        mKP = (TextView) mMain.findViewById(R.id.kp);

        clearProduct();

        return mMain;
    }

    /**
     * Resets only the preview, name and description; age, year and the ratings keep their last
     * text until the next onLoad. Called from onCreateView, so the views must already be looked
     * up.
     */
    protected void clearProduct() {
        nCurrentProduct = null;
        mPreview.setImageDrawable(null);
        mName.setText("");
        mDesr.setText("");
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);
            switch (action) {
                case "showCategory": {
                    // Clearing the product lets the next product_first load again; the saved
                    // "epgCategory" (default 1) is then broadcast as the category to select.
                    nCurrentProduct = null;
                    long nCatalog = GlobalVar.GlobalVars().getPrefInt("epgCategory", 1);
                    action("selectCategory", nCatalog);

                    break;
                }

                case "product_first": {
                    // Once a product is shown, further product_first events are ignored until
                    // clearProduct or showCategory sets nCurrentProduct back to null.
                    if (nCurrentProduct == null)
                        Product.LoadOne(value, CategoryFragment.this);
                    break;
                }

                case "product_preview": {
                    Log.i(TAG, "product_preview:" + value);

                    // Always loads, replacing whatever product is shown.
                    Product.LoadOne(value, CategoryFragment.this);

                    break;
                }
                case "startSelectCategory": {
                    clearProduct();
                    break;
                }

                case "categoryProductPanel": {

                    Log.i(TAG, "categoryProductPanel:" + value);
                    // Only an actual panel change triggers updatePanel; the long value is cast to
                    // int.
                    if (nCurrentPanel != value) {
                        Log.i(TAG, "categoryProductPanel ok:" + value);
                        nCurrentPanel = (int) value;
                        updatePanel();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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
        // The scheduler is null until the first onLoad. Removing callbacks with a null token drops
        // every pending message, so updateImage cannot run after detach.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdown();
        monitorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Created anew in each onLoad after the previous one is shut down, so at most one slideshow
     * timer runs.
     */
    ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onLoad(Serializable list) {
        nCurrentProduct = (Product) list;
        mName.setText(nCurrentProduct.name);
        mDesr.setText(nCurrentProduct.desc);
        // The image URL is read through img.file, so it needs img and file to be present; only a
        // null or empty URL clears the preview.
        String sImg = nCurrentProduct.img.file.url;
        if (sImg == null || sImg.isEmpty()) {
            mPreview.setImageBitmap(null);
        } else {
            // Replaces every "/res/" with "/resize/400x300/res/", so ".../res/a.jpg" becomes
            // ".../resize/400x300/res/a.jpg".
            Picasso.get().load(sImg.replace("/res/", "/resize/400x300/res/")).into(mPreview);
        }
        mIMDB.setText(String.valueOf(nCurrentProduct.imdb / 1000.0F) + " ");
        mKP.setText(String.valueOf(nCurrentProduct.kinopoisk / 1000.0F) + " ");
        mYear.setText(String.valueOf(nCurrentProduct.year) + "г. ");
        mAge.setText(String.valueOf(nCurrentProduct.age) + "+");

        // Shutting down the old scheduler first keeps two timers from changing the same preview.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The first tick runs at once (delay 0), then the next starts 5000 ms after the previous
        // one finishes.
        myScheduledExecutorService.scheduleWithFixedDelay
                (new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the scheduler thread, so it only posts a message and leaves view
                        // work to the Handler.
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    }
                }, 0, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment;
     * handleMessage runs updateImage on that thread.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateImage();

        }
    };

    int indexImage = 0;

    /**
     * While the fragment is hidden it returns before counting. indexImage is not reset when a new
     * product loads, so a new slideshow starts wherever the counter stands.
     */
    protected void updateImage() {
        if (!isVisible()) return;
        // The counter is increased before the null and empty checks, so it advances even on ticks
        // that show nothing.
        indexImage++;
        if (nCurrentProduct == null) return;

        if (nCurrentProduct.images == null || nCurrentProduct.images.length == 0) return;
        // The assignment overwrites the postfix ++, so this works out as indexImage % length.
        // Starting from 0 with 3 images, the ticks show images 1, 2, 0, 1, and so on.
        indexImage = indexImage++ % nCurrentProduct.images.length;
        Log.i(TAG, "indexImage:" + indexImage);
        // An entry with an empty URL is skipped for this tick and the current picture stays.
        if (nCurrentProduct.images[indexImage].file.url.isEmpty())
            return;
        String url = nCurrentProduct.images[indexImage].file.url.replace("/res/", "/resize/400x300/res/");
        Picasso.get().load(url).into(mPreview);
    }

    /**
     * Like CatalogFragment.action, 0 is included; only negative values are left out of the intent.
     */
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (newVal >= 0) intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    /**
     * Only panel 1 does anything: it broadcasts the saved "epgCategory" again. Panel 2 makes no
     * request here.
     */
    public void updatePanel() {
        switch ((int) nCurrentPanel) {
            case 1:
                long nCatalog = GlobalVar.GlobalVars().getPrefInt("epgCategory", 1);
                action("selectCategory", nCatalog);
                break;

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "panel:" + nCurrentPanel + " key:" + event.getKeyCode());


        // On the category panel, up and down move through categories and right sends
        // "restoreCategory"; left falls through to the catch-all below.
        if (nCurrentPanel == 1) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action("CategoryUP", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    action("CategoryDN", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    action("restoreCategory", 0);
                    return true;
            }
        }

        if (nCurrentPanel == 2) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                action("genre_product_left", 0);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                action("genre_product_right", 0);
                return true;
            }
            // Back or Escape on the product panel broadcasts categoryProductPanel 1, which this
            // fragment's own receiver handles to return to panel 1 and reselect the saved
            // category.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i(TAG, "escp categoryProductPanel1");
                action("categoryProductPanel", 1);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                action("genre_up", 0);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                action("genre_dp", 0);
                return true;
            }
        }

        // Any D-pad key not handled above still returns true with no broadcast, for example left
        // on panel 1 or any direction on panel 0; all other keys return false.
        if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode() ||
                KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode() ||
                KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode() ||
                KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }
}
