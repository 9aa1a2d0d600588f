/*
 * Shows the picture and description of one program in a panel that other screens reveal and hide
 * through the shared "event" broadcast. The receiver records the channel and the wanted program
 * id; loadGuide asks that channel for today's schedule, and onLoad picks the entry with the stored
 * id and hands it to showGuide, which fills and reveals the panel. A start of selection for
 * another program hides the panel until a later load.
 */
package ag.tv.a24h.teleguide;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class TeleInfoFragment extends Fragment implements JObject.Loader {
    public static final String TAG = TeleInfoFragment.class.getSimpleName();
    protected View mMain;                       // Окно

    protected ImageView mImageView;
    protected TextView mTextView;
    public View mView;
    public Channels mChannel;      // Канал
    public Guide mGuide;

    /**
     * Reads the same "action" and "value" extras as the program list.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");    // тип
            long nValue = intent.getLongExtra("value", 0);       // Идентификатор
            switch (action) {
                case "startSelectChannels":
                case "startSelectCatalog":
                case "startSelectGuide":
                    // The panel stays visible when the selection start concerns the program
                    // already shown.
                    if(mGuide != null && mGuide.getId() == nValue)
                        break;
                    mView.setVisibility(View.GONE);
                    break;
                case "selectChannels":
                    mChannel = DataMain.instanse().get((int) nValue);
                    break;
                case "view_guides_show": // Показать информацию
                    Guide gd = DataMain.instanse().getGuide();
                    // The channel comes from the program's channels_id, so loadGuide searches the
                    // right schedule.
                    mChannel = DataMain.instanse().get(gd.channels_id);
                    loadGuide(gd.getId());
                    break;
                case "selectGuide":
                    Log.i(TAG, "selectGuide:" + nValue);
                    // The same program only reappears; any other id triggers a load.
                    if (mGuide != null && mGuide.getId() == nValue) {
                        Log.i(TAG, "Show View");
                        mView.setVisibility(View.VISIBLE);
                    } else {
                        loadGuide(nValue); // Загрузка гида
                    }
                    break;
            }
        }
    };

    /**
     * Id that onLoad looks for in the returned list.
     */
    long nGuideId;

    public void onAttach(Context context) {
        super.onAttach(context);
        // From Android 13 the receiver is registered as not exported; older versions guard it with
        // the app's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the onAttach registration.
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mMain = inflater.inflate(R.layout.fragment_tele_info, container, false);
        mView = mMain.findViewById(R.id.guideView);
        mImageView = (ImageView)mMain.findViewById(R.id.guidePrevView);
        mTextView = (TextView)mMain.findViewById(R.id.guideDescription);
        return mMain;
    }

    protected void loadGuide(long nId) {
        nGuideId = nId;

        // Always today's date: a program on another day is not found, and the panel keeps what it
        // had. Without a channel nothing is requested.
        String day = TimeFunc.sysDayFormat().format(System.currentTimeMillis());
        if (mChannel != null) {
            mChannel.guideList(day, this); // Найти время
        }
    }

    @Override
    public void onLoad(JObject[] list) {
        // Shows the first entry whose id matches nGuideId; without a match nothing changes.
        for (Guide gdn : (Guide[]) list) {
            if (nGuideId == gdn.getId()) {
               mGuide = gdn;
                showGuide(); // Просмотр данных
                break;
            }
        }
    }

    protected void showGuide(){
        // The resized url is used only when the image, its file and its url are all present.
        String sImg = (mGuide.img != null && mGuide.img.file != null && mGuide.img.file.url != null)
                ? mGuide.img.file.url.replace("/res/", "/resize/580x435/res/") : null;
        Log.i(TAG,"IMG:"+sImg);

        // Clearing first keeps the previous program's picture from staying when the new one has
        // none.
        mImageView.setImageDrawable(null);
        if(sImg != null && !sImg.isEmpty()) {
            Picasso.get().load(sImg).into(mImageView);
        }

        mTextView.setText(mGuide.desc);
        mView.setVisibility(View.VISIBLE);
    }

}
