/*
 * Shows a small product panel for the current guide entry and keeps it in step with app-wide
 * "event" broadcasts. The receiver is registered in onAttach and removed in onDetach. While
 * attached, it reacts to restore, guide-change and play actions. It reads the current guide from
 * DataMain and requests that guide's product through Product.LoadOne, and onLoad stores the result
 * when it arrives. D-pad presses are turned back into broadcast actions for other screens to
 * handle.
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
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public class ProductSmallFragment extends Fragment implements JObject.LoaderOne, Common
{
    public static final String TAG = ProductSmallFragment.class.getSimpleName();
    /**
     * Starts true, is cleared when a RestoreProductList broadcast targets this panel, and is set
     * again on ProductPlay; in the shown code it is only read for logging.
     */
    protected boolean    bHide = true;
    /**
     * The guide whose product was last requested; guideUpdate compares its id against the current
     * guide to decide whether to reload.
     */
    protected Guide mGuide  ;
    /**
     * Filled asynchronously by onLoad, so it stays null until the first Product.LoadOne call
     * completes.
     */
    Product mProduct;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View main = inflater.inflate(R.layout.fragment_product_small, container, false);
        return main;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From Android 13 on, a runtime receiver must state whether it is exported; older versions
        // instead restrict senders to holders of the app's own permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the registration in onAttach so the receiver does not outlive the fragment's
        // attachment.
        getContext().unregisterReceiver(mEvents);
    }


    /**
     * A negative newVal means "no value", so the extra is left out and receivers fall back to
     * their default of 0; passing 0, as the key handlers do, still sends the extra.
     */
    protected void action(String action, long newVal){
        Intent intent = new Intent( "event" );
        intent.putExtra( "action", action );
        if( newVal >= 0 )
            intent.putExtra( "value", newVal  );
        getActivity().sendBroadcast( intent );
    }



    private BroadcastReceiver mEvents = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra( "action" );
            long value    = intent.getLongExtra  ( "value" , 0 );
            switch (action){
                case "hideProductSmall":
                    Log.i(TAG, "action:" + action + " bHide:" + bHide);
                    if( !bHide ){
                        Log.i(TAG, "action:" + action + " v:" + value);
                    }
                    break;
                case "RestoreProductList":
                    Log.i(TAG, "action:" + action + " id:" + value + "self: "+R.id.productSmall);
                    // RestoreProductList carries the view id of the panel being restored, and only
                    // a match with this panel's id triggers the restore.
                    if( value == R.id.productSmall ) {
                        Log.i(TAG, "send showGuideListCurrent:" + action + " id:" + value);
                        // Announces the restore to the guide list first, then picks up the current
                        // guide and starts loading its product; with no current guide the load is
                        // skipped.
                        action( "showGuideListCurrent", R.id.productSmall );
                        mGuide = DataMain.instanse().getGuide();
                        if( mGuide != null )
                            Product.LoadOne( mGuide.product_id, ProductSmallFragment.this );
                        bHide = false;
                    }
                    break;
                case "guideUpdate":
                    // Reloads only when nothing is loaded yet or the guide id has changed, so
                    // repeated updates for the same guide do not re-request its product.
                    if( mGuide == null || !mGuide.id.equals( DataMain.instanse().getGuide().id )){
                        mGuide = DataMain.instanse().getGuide();
                        Product.LoadOne( mGuide.product_id, ProductSmallFragment.this );
                    }
                    break;
                case "ProductPlay":
                    bHide = true;
                    break;
            }
        }
    };


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All four D-pad directions count as handled, including DOWN, which is swallowed with no
        // action; any other key returns false.
        boolean bUsed = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                action("guide_prev", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                action("guide_next", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                action("showCatalog", 0);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            default:
                bUsed = false;
        }
        return bUsed;
    }

    @Override
    public void onLoad(Serializable obj) {
        // Callback target of Product.LoadOne; the loaded object arrives as Serializable and is
        // cast back to Product.
        mProduct = (Product)obj;
    }

    @Override
    public boolean focus() {
        return false;
    }
}
