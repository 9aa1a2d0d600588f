/*
 * Shows one favourite-channel tile with a logo, a still preview, the name of the programme on air
 * and, while focused, a live video preview. draw binds the Channel, makes this holder the
 * VideoView's listener and loads two logo variants with Picasso, then updateImage fetches a still
 * for time nTime and asks for that day's guide with this as the Schedule.Loader. onLoad steps back
 * a day while the list starts after now, then Search writes the current programme's name. Gaining
 * focus requests an HLS stream at nTime through startPlayback, onPrepared starts it, and
 * hideStopScreen hides the still once playback has advanced; losing focus refreshes the still and
 * stops the player.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

public class FavChannelHolder extends JViewHolder
        implements
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        Schedule.Loader{
    public static final String TAG = FavChannelHolder.class.getSimpleName();
    protected static int r = R.layout.holder_v4_fav_channel;

    protected Channel obj;
    protected boolean isLoaded = false;
    protected VideoView mVideoView;
    protected DownloadBitmapTask nTask;
    /**
     * Epoch seconds of the still preview: draw resets it to 0, updateImage sets it, and
     * startPlayback and onLoad read it.
     */
    protected long nTime = 0;

    public FavChannelHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(
            parent == null ?
            null :
            LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.holder_v4_fav_channel, parent, false)
        );
        this.adapter = adapter;
    }


    public FavChannelHolder(View itemView) {
        super(itemView);
    }


    /**
     * Polls every 10 ms through a Handler: while the tile is focused it hides the still once the
     * video is playing past 100 ms; if focus is lost, polling stops without hiding.
     */
    protected void hideStopScreen() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (itemView.isFocused()) {
                    if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() > 100) {
                        Log.i(TAG, "hideStopScreen run");
                        itemView.findViewById(R.id.preview).setVisibility(View.GONE);
                    } else
                        hideStopScreen();
                }
            }
        }, 10);
    }

    /**
     * isLoaded blocks a second stream request while one is pending; it is cleared when the request
     * ends.
     */
    protected void startPlayback(Channel cnl) {
        if (!isLoaded ) {
            isLoaded = true;
            // Starting from nTime makes the stream begin at the moment the still shows; on one
            // device model it begins 10 s earlier.
            long currTime = nTime;
            if (DeviceName.getDeviceName().equals("NVIDIA SHIELD Android TV"))
                currTime -= 10;
            GlobalVar.GlobalVars().action("stop", 0);// остановить плеер если онр играет

            // The request time is nTime shifted by TimeFunc.gmt2(); the log shows it as
            // milliseconds.
            long payDate = currTime - TimeFunc.gmt2();
            Log.i(TAG, "payDate:" + TimeFunc.fullDate().format(payDate * 1000l));

            obj.playHLS(false, payDate, new Channel.Stream.LoaderOne() {
                @Override
                public void onLoad(Channel.Stream stream) {
                    isLoaded = false;
                    // If focus moved on while the request was pending, the stream is dropped;
                    // isLoaded is already cleared.
                    if (!itemView.isFocused())
                        return;
                    Log.i(TAG, "play:" + stream.url);
                    // Any running stream is stopped before the new URI is set; VideoView then
                    // prepares and calls onPrepared.
                    if (mVideoView.isPlaying())
                        mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.setVideoURI(Uri.parse(stream.url));
                }

                @Override
                public void onError(int code, Message mess) {
                    // isLoaded is still true during this focus(true), so the repaint sends no
                    // second stream request; it is cleared only afterwards.
                    if (itemView.isFocused())
                        focus(true);
                    isLoaded = false;
                }
            });
        }
    }

    @Override
    public void focus(boolean hasFocus) {
        ImageView icon = (ImageView) itemView.findViewById(R.id.cnlIcon);
        ImageView iconSelect = (ImageView) itemView.findViewById(R.id.cnlIconSelect);

        if (hasFocus) {
            // Focus swaps the logo for its focused variant and starts the stream request.
            icon.setVisibility(View.GONE);
            iconSelect.setVisibility(View.VISIBLE);

            startPlayback(DataMain.instanse().get(obj.getId()));

            itemView.findViewById(R.id.cnlIcon).setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.title).setBackgroundColor(Color.parseColor("#eeeeee"));
            ((TextView) itemView.findViewById(R.id.gdnName)).setTextColor(Color.parseColor("#000000"));
        } else {
            // Losing focus recomputes nTime and reloads the still, so the next focus streams from
            // a fresh time; the still is shown again over the hidden VideoView.
            updateImage();

            itemView.findViewById(R.id.coverPlay).setVisibility(View.GONE);
            itemView.findViewById(R.id.cnlIcon).setBackgroundColor(Color.parseColor("#dd494949"));
            itemView.findViewById(R.id.title).setBackgroundColor(Color.parseColor("#dd494949"));
            ((TextView) itemView.findViewById(R.id.gdnName)).setTextColor(Color.parseColor("#ddffffff"));
            itemView.findViewById(R.id.cnlIcon).setBackgroundColor(Color.parseColor("#dd494949"));
            mVideoView.setVisibility(View.GONE);
            itemView.findViewById(R.id.preview).setVisibility(View.VISIBLE);
            stopPlayback();
            icon.setVisibility(View.VISIBLE);
            iconSelect.setVisibility(View.GONE);
        }
    }

    /**
     * mediaPlayer is the player stored by onPrepared.
     */
    public void stopPlayback() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public void draw(JObject data) {
        super.draw(data);
        obj = (Channel) data;
        nTime = 0;
        itemView.setTag(obj);

        mVideoView = (VideoView) itemView.findViewById(R.id.videoPreview);
        mVideoView.setFocusable(false);
        mVideoView.setClickable(false);

        mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);

        ImageView icon = (ImageView) itemView.findViewById(R.id.cnlIcon);
        ImageView iconSelect = (ImageView) itemView.findViewById(R.id.cnlIconSelect);

        String iconURL = obj.icon;
        ((TextView) itemView.findViewById(R.id.gdnName)).setText("");

        // icon only decides whether logos load; the "blackback" and "whiteback" URLs come from
        // getImage, sized as scaled 100 by 54 through query parameters.
        if (iconURL != null) {
            String url = obj.getImage("blackback");
            int h = GlobalVar.scaleVal(54);
            int w = GlobalVar.scaleVal(100);
            String imgUrl = url + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cnl url:" + imgUrl);
            Picasso.get().load(imgUrl).into(icon);

            url = obj.getImage("whiteback");
            imgUrl = url + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cnl url:" + imgUrl);
            Picasso.get().load(imgUrl).into(iconSelect);


        } else {
            // Clearing both images keeps a reused view from showing the previous channel's logo.
            icon.setImageDrawable(null);
            iconSelect.setImageDrawable(null);
        }

        // updateState ends with updateImage, so draw starts two still requests; the second cancels
        // the first through cancelRequests.
        updateState();
        updateImage();
    }

    /**
     * Greys cnlName for a channel without access; the null check skips this when the layout has no
     * such view.
     */
    public void updateState() {
        TextView name = (TextView) itemView.findViewById(R.id.cnlName);
        if (!obj.access() && name != null)
            name.setTextColor(Color.parseColor("#777777"));
        updateImage();
    }

    /**
     * One client per holder; its pending requests are cancelled before each new still request.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    public void updateImage() {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.preview);

        final long currTime = System.currentTimeMillis() / 1000l;
        // preview time: 70 s back, rounded down to 10 s
        nTime = 10 * ((currTime - 70) / 10);
        final int w = GlobalVar.scaleVal(285);
        final int h = GlobalVar.scaleVal(160);
        // Example: currTime 1000075 minus 70 gives 1000005, integer division by 10 gives 100000,
        // so nTime is 1000000 and the URL ends in "1000000.jpg" plus the scaled size.
        final String sImgUrl = obj.screenUrl + nTime + ".jpg" + "?w=" + w + "&h=" + h;
        if (nTask != null)
            nTask.cancel(true);

        // Cancelling earlier still requests keeps a late reply from overwriting a newer still;
        // each request times out after 5000 ms.
        client.cancelRequests(WinTools.getContext(), false);
        client.setTimeout(5000);
        client.setUserAgent("24h");
        client.get(WinTools.getContext(), sImgUrl, null, "image/jpeg",
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] binaryData) {
                    try {
                        // On OutOfMemoryError the error is only logged and the preview keeps its
                        // previous image.
                        Bitmap bmp = BitmapFactory.decodeByteArray(
                                binaryData, 0, binaryData.length);
                        imageView.setImageBitmap(bmp);
                        imageView.invalidate();

                    } catch (OutOfMemoryError e) {
                        Log.i(TAG, "OutOfMemoryError");
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() { }
                        }, 200);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] binaryData, Throwable error) {
                    // A failure is only logged, with the still time and status code; the preview
                    // is left unchanged.
                    Log.i(TAG,"cnl preview:" + sImgUrl
                            + " date:" + TimeFunc.fullDate().format(nTime * 1000l)
                            + "error:" + statusCode);
                }
            });

        //гид
        String dayStr = TimeFunc.sysDayFormat().format(nTime * 1000l);
        // The guide is requested for nTime's day from DataMain's instance of this channel when it
        // has one; the reply arrives in onLoad or onError(int, Message).
        Channel nObj = DataMain.instanse().get(obj.getId());
        if (nObj == null) nObj = obj;
        nObj.guideList(dayStr, this);

    }

    /**
     * Scans guides in order for the entry covering the current second, so timestamp <= now <
     * timestamp + duration: 100 with duration 60 matches now 130 but not now 160. The first entry
     * of another channel ends the scan and leaves the text as it is. A non-empty list with no
     * match also leaves it; only an empty list clears it.
     */
    public void Search(Schedule[] guides, long currTime) {
        //скан всех програм канала
        long nowTime = System.currentTimeMillis() / 1000l;
        Schedule res = null;
        boolean prog = false;
        for (Schedule guide : guides) {
            res = guide;
            if (guide.channel_id != obj.id) {
                return;
            }
            if (guide.timestamp > nowTime || (guide.timestamp + guide.duration) <= nowTime) {
                continue;
            }
            Log.i(TAG, "search cnl:" + obj.name + " guide:" + guide.program.name
                    + " time:" + TimeFunc.dateFormat().format(guide.timestamp * 1000l));
            prog = true;
            break;
        }

        //получить день след запроса
        if (!prog && res != null) {
            TimeFunc.sysDayFormat().format((res.timestamp + (24 * 60 * 60)) * 1000l);
            return;
        }

        TextView text = (TextView) itemView.findViewById(R.id.gdnName);
        if (res != null && prog)
            text.setText(res.program.name);
        else
            text.setText("");
    }

    // player

    MediaPlayer mediaPlayer =  null;
    /**
     * Reports handled, true, only for the four info codes it names; any other code returns false.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);
        boolean res = true;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE :
                Log.i(TAG, "what:" + what + " extra:"
                        + "MEDIA_INFO_METADATA_UPDATE");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i(TAG, "what:" + what + " extra:"
                        + "MEDIA_INFO_BUFFERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "what:" + what + " extra:"
                        + "MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.i(TAG, "what:" + what + " extra:"
                        + "MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * The error counts as handled, so VideoView shows no dialog. After 50 ms the tile is repainted
     * with focus(itemView.isFocused()), and the failing player is muted.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError what:" + what + " extra:" + extra);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                focus(itemView.isFocused());
            }
        }, 50);

        mp.setVolume(0, 0);

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared");

        mp.setScreenOnWhilePlaying(true);
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        // Keeping mp lets stopPlayback release this player later.
        mediaPlayer = mp;
        mp.setScreenOnWhilePlaying(true);
        // Playback starts here, then hideStopScreen begins polling to hide the still.
        mp.start();
        hideStopScreen();
    }

    @Override
    public void onLoad(Schedule[] guides) {
        // A first entry starting after now means the loaded day begins later than now, so the day
        // 86400 s earlier is requested with this loader again; a first timestamp of 200000 asks
        // for the day of 113600. Otherwise Search runs, and an empty list reaches it and clears
        // the name.
        if (guides.length > 0 && guides[0].timestamp * 1000l > System.currentTimeMillis()) {
            String dayStr = TimeFunc.sysDayFormat().format((guides[0].timestamp - 86400) * 1000l);
            Channel nObj = DataMain.instanse().get(obj.getId());
            if (nObj == null) nObj = obj;
            nObj.guideList(dayStr, this);
        }else
            Search(guides, nTime * 1000l);
    }

    /**
     * A failed guide load leaves the programme name unchanged.
     */
    @Override
    public void onError(int code, Message mess) {
    }


}
