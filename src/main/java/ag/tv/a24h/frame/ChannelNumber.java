/*
 * Lets the user choose a channel from remote keys, as an overlay that stays hidden while no number
 * is typed. Digit keys add up to three digits to textNumber, and each change looks up that channel
 * and shows its name and large image. Enter plays the matched channel, channel up and down step
 * through DataMain's channel list, and Back removes the last digit. Each consumed key restarts a
 * three-second timer that clears the entry and hides the overlay. Playback choices are saved and
 * announced with "event" broadcasts.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ChannelNumber extends Fragment implements Common  {


    public static final String TAG = ChannelNumber.class.getSimpleName();
    /**
     * Idle time in milliseconds before the typed number is cleared.
     */
    private static final int UI_ANIMATION_DELAY = 3000 ;


    protected View mMain;
    protected TextView textNumber;
    protected TextView textName;
    protected ImageView mCnlImage ;
    protected Channels mSelectChannel ;



    @Override
    public boolean focus() {
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_channel_number, container, false);
        // Hidden until the first digit arrives; updateNameChannels switches visibility from then
        // on.
        mMain.setVisibility(View.GONE);
        textNumber= mMain.findViewById(R.id.textNumber);
        textName = mMain.findViewById(R.id.textName);
        mCnlImage = mMain.findViewById(R.id.cnlImage);
        return mMain;
    }

    /**
     * Resets the selection and then parses the typed text as an int, so "07" looks up channel 7. A
     * found channel shows its name, and its large image when that URL is non-empty. A miss clears
     * name and image, leaving mSelectChannel null so Enter does nothing.
     */
    protected void  updateNameChannels() {
        mSelectChannel = null ;
        if( textNumber.getText().length()==0 || textNumber.getText().equals("")) {
            textName.setText("");
            mCnlImage.setImageBitmap(null);
        }else {
            String s=(String) textNumber.getText();
            mCnlImage.setImageBitmap(null);
            int cnl_id = Integer.valueOf( s );
            mSelectChannel =  DataMain.instanse().get(cnl_id);
            if (mSelectChannel!=null ) {
                if (mSelectChannel.bigimg.url != null && !mSelectChannel.bigimg.url.equals("")) {
                    Picasso.get().load(mSelectChannel.bigimg.url).into(mCnlImage);
                    mCnlImage.setVisibility(View.VISIBLE);
                }
                textName.setText(mSelectChannel.name);
            }else {
                textName.setText("");
                mCnlImage.setImageBitmap(null);

            }
        }
        // Visibility follows the text alone: shown while digits are typed and gone once it is
        // empty. bringToFront draws the overlay above its siblings.
        mMain.setVisibility(  textNumber.getText().length()==0?View.GONE:View.VISIBLE );
        mMain.bringToFront();
    }




    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Fires after the idle delay; emptying the text lets updateNameChannels drop the selection and
     * hide the overlay.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            String old=(String) textNumber.getText();

            Log.i(TAG,"mHideRunnable:"+old.length());

            if (old.length()>0) {
                Log.i(TAG,"mHideRunnable: "+ old);
                textNumber.setText("");
                mCnlImage.setImageBitmap(null);
                updateNameChannels();
            }
        }
    };


    /**
     * Removing the pending runnable first keeps only one queued, so each consumed key pushes the
     * hide time three seconds later.
     */
    private void updateTimer(){
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, UI_ANIMATION_DELAY);
        Log.i(TAG,"updateTimer");
    }


    /**
     * Returns true only when a digit was removed, e.g. "123" becomes "12" and channel 12 is looked
     * up; on empty input it returns false so the caller can handle Back itself.
     */
    public boolean onBackPressedState(){
        boolean res = false;
        String old=(String) textNumber.getText();
        if (old.length()>0){
            textNumber.setText( old.substring(0, old.length()-1) );
            updateNameChannels();
            res=true;
        }
        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Returns true when the key is consumed, and only consumed keys restart the hide timer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean res=false;
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
                String old=(String) textNumber.getText();
                // A fourth digit is ignored and not consumed, so it does not restart the timer.
                if (old.length()<3){
                    // KEYCODE_0 is 7 and the digit codes follow in order, so subtracting 7 gives
                    // the digit and adding 0x30 gives its character; KEYCODE_5 (12) becomes '5'.
                    old+=(char) (event.getKeyCode()-7+0x030);
                    textNumber.setText(old);
                    updateNameChannels();
                    res=true;
                }
            }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter is consumed only when the typed number matched a channel; the entry is
                // then cleared.
                if( mSelectChannel!=null ) {
                    mSelectChannel.playBack(0, getActivity());
                    GlobalVar.GlobalVars().setPrefInt("channel", (int)mSelectChannel.getId());
                    Log.i(TAG,"view_channels:"+mSelectChannel.getId());
                    action("view_channels", mSelectChannel.getId());
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                    res=true;
                }
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                // play starts as the first channel and becomes the item after the current one; for
                // [A, B, C], current B gives C, and current C ends the loop with A, so the list
                // wraps.
                Channels prv = null, play = null;
                for (Channels cnl : DataMain.instanse().channels() )
                {
                    if( play == null  ) play= cnl;
                    if( prv!=null && prv.id == DataMain.instanse().getChannel().id ) {
                        play=cnl; break;
                    }
                    prv=cnl;
                }
                if( play!=null ) playBack(play);
                res=true;
            }   ; break ;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                Channels prv = null;
                // prv starts as the last channel and tracks the item before the current one; for
                // [A, B, C], current C gives B, and current A breaks at once leaving C, so the
                // list wraps.
                Channels[] list=  DataMain.instanse().channels();
                prv=list[list.length-1] ;
                for (Channels   cnl : list  )
                {
                    if( cnl.id == DataMain.instanse().getChannel().id )
                        break;
                    prv=cnl;
                }
                if( prv!=null ) playBack(prv);
                res=true;
            }   ; break ;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                res=onBackPressedState();
                break;
            default:
                break;
        }
        if(res) updateTimer();
        Log.i(TAG," dispatchKeyEvent Key:"+event.getKeyCode() + "  res:"+res);
        return res;
    }


    /**
     * Plays the channel, saves its id and broadcasts "view_channels" then "showPlayer" for the
     * same step used by channel up and down.
     */
    protected void playBack(Channels cnl){
        cnl.playBack(0 ,getActivity() );
        GlobalVar.GlobalVars().setPrefInt("channel", (int)cnl.getId());
        Log.i(TAG,"view_channels:"+ cnl.getId() );
        action("view_channels",cnl.getId());
        action("showPlayer",0);
    }


    /**
     * Same broadcast format as in ChannelFragment: a negative newVal leaves out the "value" extra.
     */
    protected void action(String action, long newVal){
        Intent intent = new Intent("event");
        intent.putExtra("action",action);
        if (newVal>=0)
            intent.putExtra("value", newVal);
        getActivity().sendBroadcast(intent);
    }



}
