/*
 * Shows a banner with the message of a Message object carried in an event, red for errors and
 * brown for information. The network and API error flags are static, so every instance shares them
 * and isErrorNetwork and isErrorApi can read them. An error stays until a matching hideAlertError
 * event. Information banners, and errors with code 4, hide themselves two seconds after the latest
 * such event.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.models.JObject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageFragment extends Base24hFragment {

    private static boolean errorApi = false;
    private static boolean errorNetworkSate = false;
    /**
     * True while the banner shows information. hideRunnable checks it, so a pending auto-hide does
     * not remove an error shown since.
     */
    private boolean infoApi = false;
    private TextView mMessageText;
    private Handler infoHandler;

    public MessageFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_message, container, false);
        // Starts hidden until an alert event arrives.
        mMainView.setVisibility(View.INVISIBLE);
        mMessageText = mMainView.findViewById(R.id.message);
        init();
        return mMainView;
    }

    public View getMain() {
        return mMainView;
    }

    private void hideView() {
        mMessageText.setText( null);
        mMainView.setVisibility(View.INVISIBLE);
    }

    private void showView( final String message) {
        mMessageText.setText( message);
        mMainView.setVisibility(View.VISIBLE);
    }

    public static boolean isErrorNetwork() {
        return errorNetworkSate;
    }

    public static boolean isErrorApi() {
        return errorApi;
    }

    /**
     * Restarts the two-second timer, so repeated info events keep the banner for two seconds after
     * the last one.
     */
    private void initAutoHide() {
        if ( infoHandler != null)
            infoHandler.removeCallbacks( hideRunnable);
        else infoHandler = new Handler();
        infoHandler.postDelayed( hideRunnable, 2 * 1000);
    }

    private final Runnable hideRunnable = () -> {
        if (infoApi)
            hideView();
    };

    @Override
    protected void onEvent(final String event, final long code, final Intent intent) {
        super.onEvent(event, code, intent);
        // obj may be absent or of another type. Only a Message changes the text; otherwise the
        // banner keeps its previous text under the new color.
        final JObject obj = (JObject)intent.getSerializableExtra("obj");
        switch ( event) {
            case "showAlertError":
                infoApi = false;
                mMainView.setBackgroundColor(Color.parseColor("#cc0000"));
                // Code 1 marks a network error, 2 an API error, and 4 an error that hides itself;
                // other codes only show the text.
                if (code == 1)
                    errorNetworkSate = true;
                if (code == 2)
                    errorApi = true;
                if (obj instanceof Message)
                    showView(((Message) obj).error.message);

                if (code == 4) {
                    infoApi = true;
                    initAutoHide();
                }
                break;
            case "showAlertInfo":
                mMainView.setBackgroundColor(Color.parseColor("#96610b"));
                infoApi = true;
                if ( obj instanceof Message)
                    showView( ((Message) obj).error.message);
                initAutoHide();
                break;

            case "hideAlertError":
                // Codes 1 and 2 hide the banner only if their flag was set, and 3 hides it in
                // every case.
                if (code == 1 && errorNetworkSate) {
                    errorNetworkSate = false;
                    hideView();
                }
                if (code == 3) {
                    hideView();
                }
                if (code == 2 && errorApi) {
                    errorApi = false;
                    hideView();
                }
                break;
        }
    }
}
