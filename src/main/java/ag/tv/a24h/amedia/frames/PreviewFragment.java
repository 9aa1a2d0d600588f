/*
 * Shows a still frame for the position the user is seeking to. "seekChanged" events snap the
 * position down to a 10-second step and post mSeekRunnable, which calls imageLoad. imageLoad
 * builds the frame URL from the current video's stopcadr prefix and fetches it with a
 * DownloadBitmapTask. Only one download runs at a time: tasks holds it, and when it ends the
 * callback loads nLastUpdate again if the position moved in the meantime. "seekFocus" events show
 * or hide the whole view.
 */
package ag.tv.a24h.amedia.frames;

import ag.common.tools.DownloadBitmapTask;
import ag.tv.a24h.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PreviewFragment extends VodFragment  {

    public static final String TAG = PreviewFragment.class.getSimpleName();

    /**
     * Non-null while a download is in flight; imageLoad starts nothing new while it is set, so
     * requests arriving then are dropped and picked up by the catch-up check in onLoad.
     */
    protected DownloadBitmapTask tasks;
    protected ImageView mImage;

    private final Handler mSeekHandler = new Handler();
    /**
     * Latest requested position in milliseconds, a multiple of 10000; 0 means no frame is
     * requested and imageLoad returns at once.
     */
    protected long nLastUpdate = 0;
    protected long nLastUpdateTime = 0;
    protected long nImageLastLoad = 0;

    /**
     * Posted through mSeekHandler after removing any pending copy, so a burst of seek events
     * leaves one pending load; it reads nLastUpdate when it runs, not when it was posted.
     */
    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            long nTime = nLastUpdate;
            imageLoad(nLastUpdate);
        }
    };


    protected void imageLoad( final long nLoad) {
        if( nLoad == 0){
            return;
        }
        // The millisecond position becomes seconds with one decimal: 120000 ms gives xpos 1200,
        // pos 120.0 and the URL stopcadr + "120.0".
        final float xpos = Math.round(nLoad / 100.0F);
        final float pos = xpos/10;
        String sImgUrl = mVodVideo.stopcadr+pos;
        if( tasks == null ) {
            Log.i(TAG, xpos + "  SeekImage:" + sImgUrl);
            tasks = (DownloadBitmapTask) new DownloadBitmapTask(
                null,
                new DownloadBitmapTask.Loader() {
                    @Override
                    public void onLoad(Bitmap bmImage) {
                        Log.i(TAG, "SeekImage:Time: " + nLoad + " != " + nLastUpdate );
                        // A failed download still clears tasks, so later requests can start.
                        if (bmImage == null) {
                            Log.i(TAG, "SeekImage:null");
                            tasks = null;
                            if (nLastUpdate != nLoad) {
                                imageLoad(nLastUpdate);
                            }
                        } else {
                            mImage.setImageBitmap(bmImage);
                            tasks = null;
                            // the seek position moved while loading: fetch the newer frame
                            if (nLastUpdate != nLoad) {
                                imageLoad(nLastUpdate);
                            }
                        }
                    }
                })
                .execute(sImgUrl);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_preview, container, false);
        mImage = (ImageView) mMainView.findViewById(R.id.preview);

        return mMainView;
    }

    @Override
    protected void onEvent(String sAction, long val, Intent intent) {
        super.onEvent(sAction, val, intent);
        switch (sAction){
            case "seekChanged":
                // Compares whole seconds of val with whole seconds of the stored value, then
                // stores val snapped down to 10 s: val 123456 stores 120000.
                if( Math.round( val/1000 ) != nLastUpdate/1000 ){
                    nLastUpdate =  Math.round( val/10000 ) * 10000;
                    mSeekHandler.removeCallbacks(mSeekRunnable);
                    mSeekHandler.postDelayed(mSeekRunnable, 0);
                }
                break;
            case "seekFocus":
                Log.i(TAG, "seekFocus:"+val);
                // A value of 0 hides the preview; any other value shows it.
                mMainView.setVisibility(val == 0 ? View.GONE : View.VISIBLE);
                break;
            default:
        }
    }

}
