/*
 * Shows the details of one product and tracks which panel should come back when it is hidden.
 * Broadcasts naming a product set returnPanel, ask Product.LoadOne to deliver the product to
 * onLoad(), and rebroadcast showProductList. onLoad() fills the text and image views and starts a
 * five-second timer whose task posts to monitorHandler, so updateImage() cycles the images on the
 * handler's thread. On hideProduct, returnPanel picks the restoreView code to broadcast, while
 * bHide, set by ProductPlay, suppresses that step. Left and right keys broadcast guide_prev and
 * guide_next.
 */
package ag.tv.a24h.frame;

import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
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

public class ProductFragment extends Fragment implements JObject.LoaderOne, Common {
    public static final String TAG = ProductFragment.class.getSimpleName();

    protected View mMain;
    protected Guide mGuide;
    protected TextView mName;
    protected TextView mDesc;
    protected TextView mIMDB;
    protected TextView mKP;
    protected TextView mYear;
    protected TextView mAge;
    protected ImageView previewImage;
    Product mProduct;
    /**
     * Name of the panel that opened this product. hideProduct maps search, archive and MainSelect
     * to restore codes; any other value, including "" and "display", restores nothing.
     */
    protected String returnPanel = "";
    /**
     * When true, hideProduct is ignored. Any show request or RestoreProductList clears it, and
     * ProductPlay sets it.
     */
    protected Boolean bHide = true;

    public void back() {}

    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long v = intent.getLongExtra("value", 0);
            switch (action) {
                // The three show cases differ only in returnPanel. Each takes the current guide
                // from DataMain, loads product v and announces it with showProductList.
                case "showArchiveProduct":
                    Log.i(TAG, "showArchiveProduct:" + v);
                    bHide = false;
                    returnPanel = "archive";
                    mGuide = DataMain.instanse().getGuide();
                    Product.LoadOne(v, ProductFragment.this);
                    action("showProductList", v);
                    break;
                case "showSearchProduct":
                    bHide = false;
                    returnPanel = "search";
                    mGuide = DataMain.instanse().getGuide();
                    Product.LoadOne(v, ProductFragment.this);
                    action("showProductList", v);
                    break;
                case "showTopProduct":
                    Log.i(TAG,"showTopProduct:"+v);
                    bHide = false;
                    returnPanel = "MainSelect";
                    mGuide = DataMain.instanse().getGuide();
                    Product.LoadOne(v, ProductFragment.this);
                    action("showProductList", v);
                    break;

                case "showCurrentProduct":
                    bHide = false;
                    mGuide = DataMain.instanse().getGuide();
                    if (mGuide != null) {
                        Log.i(TAG, "showCurrentProduct:" + mGuide.product_id);
                        if (mProduct != null)
                            Log.i(TAG, "lastProductPanel:" + mProduct.getId());

                        // When the guide's product is the one already loaded, nothing is reloaded
                        // and only RestoreProductList is broadcast. Otherwise the panel is cleared
                        // and the guide's product is loaded. A null guide changes nothing except
                        // bHide.
                        if (mProduct != null && (mGuide.product_id == mProduct.getId())) {
                            action("RestoreProductList", 2131624245L);
                        } else {
                            Log.i(TAG, "clearProductPanel:");
                            action("clearProductPanel", 0);
                            returnPanel = "display";
                            Product.LoadOne(mGuide.product_id, ProductFragment.this);
                            action("showProductList", mGuide.product_id);
                        }
                    }
                    break;
                case "RestoreProductList":
                    bHide = false;
                    break;
                case "ProductPlay":
                    bHide = true;
                    break;
                case "clearProductPanel":
                    returnPanel = "";
                    break;
                case "hideProduct":
                    Log.i(TAG, "action:" + action + " bHide:" + bHide);
                    if (!bHide) {
                        Log.i(TAG, "action:" + action + " v:" + v);

                        // The string is first mapped to a code, then acted on: search gives
                        // restoreView 5, archive gives 3 and MainSelect gives 4. Each is followed
                        // by clearProductPanel, which this receiver also handles by emptying
                        // returnPanel.
                        int returnPanelCode = -1;
                        switch(returnPanel) {
                            case "search":
                                returnPanelCode = 0;
                                break;
                            case "archive":
                                returnPanelCode = 1;
                                break;
                            case "MainSelect":
                                returnPanelCode = 2;
                                break;
                        }

                        switch (returnPanelCode) {
                            case 0:
                                action("restoreView", 5);
                                action("clearProductPanel", 0);
                                break;
                            case 1:
                                action("restoreView", 3);
                                action("clearProductPanel", 0);
                                break;
                            case 2:
                                action("restoreView", 4);
                                action("clearProductPanel", 0);
                                break;
                        }
                    }
                    break;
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the image timer, so no messages are posted after the fragment is destroyed.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
    }


    /**
     * Single-thread timer, replaced for each loaded product. It only posts messages, because views
     * must be touched on the handler's thread.
     */
    ScheduledExecutorService myScheduledExecutorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_product, container, false);
        mName = (TextView) mMain.findViewById(R.id.tName);
        mDesc = (TextView) mMain.findViewById(R.id.tDescr);
        mAge = (TextView) mMain.findViewById(R.id.age);
        mYear = (TextView) mMain.findViewById(R.id.year);
        mIMDB = (TextView) mMain.findViewById(R.id.imdp);
        mKP = (TextView) mMain.findViewById(R.id.kp);

        previewImage = (ImageView) mMain.findViewById(R.id.previewImage);

        return mMain;
    }

    @Override
    public void onLoad(Serializable list) {
        // Expects onCreateView to have run and the product image to have a non-null url.
        mProduct = (Product) list;

        if (mName != null) mName.setText(mProduct.name);
        mDesc.setText(mProduct.desc);
        if (!mProduct.img.file.url.isEmpty()) {
            Picasso.get().load(mProduct.img.file.url).into(previewImage);
        }
        // Ratings are stored scaled by 1000, so 7350 shows as "7.35 ".
        mIMDB.setText(String.valueOf(mProduct.imdb / 1000.0f) + " ");
        mKP.setText(String.valueOf(mProduct.kinopoisk / 1000.0f) + " ");
        mYear.setText(String.valueOf(mProduct.year) + "г. ");
        mAge.setText(String.valueOf(mProduct.age) + "+");

        // Any timer from an earlier product is stopped first, so only one runs at a time. The
        // initial delay of 0 changes the image at once, then every 5000 ms.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and updateImage() runs there.
     */
    Handler monitorHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateImage();
        }
    };

    int indexImage = 0;

    protected void updateImage() {
        // Runs only while the fragment is visible and the product has images. mProduct is always
        // set here, because the timer starts in onLoad() after assigning it.
        if (isVisible() && mProduct.images.length > 0) {
            // Together these two lines advance one step with wrap-around, since the assignment
            // discards the inner post-increment. With 3 images, 1 becomes 2 and 2 becomes 0.
            indexImage++;
            indexImage = indexImage++ % mProduct.images.length;
            Log.i(TAG, "indexImage:" + indexImage);

            if (mProduct.images[indexImage].file.url != null && !mProduct.images[indexImage].file.url.isEmpty()) {
                // Asks for a 533x400 copy by inserting /resize/533x400 before /res/, so
                // /img/res/a.jpg becomes /img/resize/533x400/res/a.jpg. A URL without /res/ is
                // loaded unchanged.
                String url = mProduct.images[indexImage].file.url.replace("/res/", "/resize/533x400/res/");
                Picasso.get().load(url).into(previewImage);
            }
        }
    }

    /**
     * Uses the same event format as the menu: action "event" with an action extra and, when newVal
     * >= 0, a value extra. The fragment must be attached to an activity.
     */
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (newVal >= 0) intent.putExtra("value", newVal);
        getActivity().sendBroadcast(intent);
    }

    public boolean focus() { return false; }

    /**
     * Up and down are consumed with no effect, and left and right step the guide through
     * broadcasts. Other keys return false, so the caller handles them.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                action("guide_prev", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                action("guide_next", 0);
                break;
            default:
                ret=false;
                break;
        }
        return ret;
    }


}
