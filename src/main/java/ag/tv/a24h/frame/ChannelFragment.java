/*
 * Shows the current channel's number, logo and programme title, driven only by "event" broadcasts
 * whose "action" extra picks the update. The receiver is registered in onAttach and removed in
 * onDetach. A "channel" action loads the channel, redraws number and logo and saves its id. A
 * "guideUpdate" action shows the title from DataMain's guide. A "progress" action stops an
 * age-restricted channel when age access is not granted.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.GlobalVar;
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

public class  ChannelFragment extends Fragment {

    public static final String TAG = ChannelFragment.class.getSimpleName();
    protected View mMain;
    protected TextView numberView;
    protected Channels mChannel ;

    private long progress =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_channel, container, false);
        numberView = mMain.findViewById(R.id.channel_number);

        return mMain;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On Android 13 and later the not-exported flag keeps other apps out; older releases get
        // the same limit by requiring an app-defined permission from senders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach; a receiver left registered would keep updating
        // views after detach.
        getContext().unregisterReceiver(mEvents);
    }

    /**
     * A negative newVal leaves out the "value" extra, so receivers that read it with
     * getLongExtra("value", 0) see 0.
     */
    protected void action(String action, long newVal){
        Log.i(TAG,"send:"+action+" val"+newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action",action);
        if (newVal>=0)
            intent.putExtra("value", newVal);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Every fragment here listens on the same "event" filter, so broadcasts sent through action()
     * also come back to this receiver.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action == null)
                return;
            long value = intent.getLongExtra("value", 0);
            TextView mView ;
            switch (action) {
                case "channel":
                {
                    long val = intent.getLongExtra("value", 0);
                    // The long value is cut to int before the lookup, and the shown number is the
                    // found channel's id.
                    mChannel =  DataMain.instanse().get((int) val);
                    numberView.setText(String.valueOf(mChannel.id));

                    mView = mMain.findViewById(R.id.channel_title);
                    mView.setText("");
                    ImageView mLogo=  mMain.findViewById(R.id.channelLogo);
                    if (mChannel.img!=null && !mChannel.img.url.isEmpty()) {
                        String sImg = mChannel.img.url;
                        // The logo height is scaled from 50 and the width is twice that; if
                        // scaleVal(50) gave 75, every "/res/" in the URL becomes
                        // "/resize/150x75/res/".
                        int h = GlobalVar.scaleVal(50);
                        int w = h * 100 / 50;
                        sImg = sImg.replace("/res/", "/resize/" + w + "x" + h + "/res/");
                        Log.i(TAG,sImg);
                        Picasso.get().load( sImg).into(mLogo);
                    }else
                        mLogo.setImageBitmap(null);

                    GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id);
                };break;
                case "progress":{
                    // On each progress tick for a channel with nonzero age while DataMain denies
                    // age access, this sends "stop" and calls the channel's playBack with 0.
                    if (mChannel !=null && progress != value) {
                        if (mChannel !=null && mChannel.age!=0 && ! DataMain.instanse().ageAccess()){
                            action("stop",0);
                            mChannel.playBack(0, getActivity());
                        }
                    }
                };break;
                case "guideUpdate":{
                    Guide gdn = DataMain.instanse().getGuide();
                    mView = mMain.findViewById(R.id.channel_title);
                    // A non-empty subtitle is added in parentheses, so name "News" and subtitle
                    // "Evening" show as "News (Evening)".
                    String sName =gdn.name;
                    if (gdn.subtitle.length()>0)
                        sName += " ("+gdn.subtitle+")";
                    mView.setText(sName);
                };break;
            }
        }
    };

}
