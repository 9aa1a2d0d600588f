/*
 * A fragment that shows a strip of thumbnail previews around a playback position and lets the
 * remote move that position before playback jumps there. Player events reaching onEvent update
 * progressTime and duration, and open or close the bar. Key presses move currentProgressTime by a
 * step that grows while a key is held. seek() clamps and broadcasts the new position, then after a
 * short delay calls showTime(long), which picks neighbouring times and fills one slot per time.
 * Each slot either takes a bitmap from a shared cache or fetches a JPEG through its own HTTP
 * client, and a background thread trims the cache. Enter hands the chosen position to play().
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.system.UserAgent;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

/**
 * bShow, isSeek and hideTime are static, so every instance of this fragment and any caller of the
 * static methods shares one show state.
 */
public class SeekBarFragment extends Base24hFragment {

   /*
    image size Magnify

    left      - prev + first
    center    - main image + divider timeline
    right     - next + last
     */

    protected static final String TAG = "SeekBarFragment";
    /**
     * Written only through setShow and read through isShow.
     */
    private static boolean bShow;
    
    /**
     * From left to right the slots are first, prev, main, next and last, as the block comment
     * describes. Each image sits inside the card of the same name.
     */
    protected ImageView mainImage, prevImage, firstImage, nextImage, lastImage;
    protected CardView mainCard, prevCard, firstCard, nextCard, lastCard;
    /**
     * Set by seek(). Cleared when the bar is hidden, on Back, Enter or Down, and for a live
     * channel without archive. While it is false, the first progress event may reset
     * currentProgressTime.
     */
    protected static boolean isSeek = false;
    
    private FrameLayout screenShorts, timeLineFocus;
    private TextView noArchive;

    /**
     * One client per slot index used by showTime(int, ...), so a request only competes with, and
     * cancels, earlier requests for the same slot. createClient replaces all 21 clients before any
     * request is made.
     */
    private final AsyncHttpClient[] clients = new AsyncHttpClient[]{new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(),
            new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient(), new AsyncHttpClient()};

    // position of current progress
    protected long progressTime=0;
    /**
     * The position the seek bar shows, in milliseconds. For live it is compared with
     * System.currentTimeMillis(). It differs from progressTime, which follows the player, and it
     * is only resynced from progressTime in showSeekBar or by the first progress event.
     */
    protected long currentProgressTime=0;

    /**
     * Rebuilds every client with the app user agent and a 5000 ms timeout. On API 23 and later it
     * also uses the system default proxy, since ConnectivityManager.getDefaultProxy exists only
     * from that level.
     */
    protected void createClient()
    {
        for( int i=0; i < clients.length; i++ ) {
            AsyncHttpClient clientShadow = new AsyncHttpClient();
            clientShadow.setUserAgent(UserAgent.getUserAgent());
            clientShadow.setTimeout(5000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                ProxyInfo proxyInfo = cm.getDefaultProxy();
                if (proxyInfo != null) {
                    Log.i(TAG, "proxy host:" + proxyInfo.getHost() + ":" + proxyInfo.getPort());
                    clientShadow.setProxy(proxyInfo.getHost(), proxyInfo.getPort());
                }
            }
            clients[i]= clientShadow;
        }
    }

    /**
     * Time of the last setShow call, whether it showed or hid the bar.
     */
    private static long hideTime=0;

    /**
     * Hiding also ends any seek in progress, so a later progress event can again take over
     * currentProgressTime.
     */
    public static void setShow( boolean value )
    {
        bShow=value;
        Log.i(TAG, "isShow: " + value );
        if( !value ) isSeek = false;
        hideTime=System.currentTimeMillis();
    }

    /**
     * True once more than 300 ms have passed since the last setShow. For example, a call 200 ms
     * after hiding returns false.
     */
    public static boolean isHideTime()
    {
        return System.currentTimeMillis()-hideTime > 300;
    }

    public static boolean isShow()
    {
        return bShow;
    }

    /**
     * Forgets the player position and empties the cache under the fragment lock, the same lock
     * held by the synchronized methods and by the download callback. The scale type chosen here
     * applies to all five slots: FIT_XY for a live channel whose aspect ratio is exactly "16:9" or
     * for a non-live DRM stream, otherwise CENTER_INSIDE.
     */
    protected void clear()
    {
        Log.e(TAG, "Clear: " + bitmaps.size() );
        progressTime=0;
        synchronized (this) {
            bitmaps.clear();
        }
        mainImage.setImageDrawable(null);
        prevImage.setImageDrawable(null);
        firstImage.setImageDrawable(null);
        nextImage.setImageDrawable(null);
        lastImage.setImageDrawable(null);
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ) {
            if( ChannelList.getCurrent() !=null && ChannelList.getCurrent().getAspectRatio().equals("16:9") )
                scaleType = ImageView.ScaleType.FIT_XY;
        }
        else{
            if( Stream.isDRM() ) scaleType = ImageView.ScaleType.FIT_XY;
        }
        if( ChannelList.getCurrent()!=null )
            Log.i(TAG, "scaleType: " + scaleType + " pbo: " + PlaybackObjectType.getPlaybackObjectType() + " ar: " + ChannelList.getCurrent().getAspectRatio() );
        mainImage.setScaleType( scaleType );
        prevImage.setScaleType( scaleType );
        firstImage.setScaleType( scaleType );
        nextImage.setScaleType( scaleType );
        lastImage.setScaleType( scaleType );
    }

    protected long duration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init() runs before createClient so the layout exists first, and the clients exist before
        // any event can trigger a download.
        mMainView = inflater.inflate(R.layout.fragment_seek_bar, container, false);
        init();

        createClient();

        screenShorts = mMainView.findViewById(R.id.screen_shorts);
        noArchive = mMainView.findViewById(R.id.no_archive);
        timeLineFocus = mMainView.findViewById(R.id.time_line_focus);
        mainImage = mMainView.findViewById(R.id.main_image);
        prevImage = mMainView.findViewById(R.id.main_prev);
        firstImage = mMainView.findViewById(R.id.main_first);
        nextImage = mMainView.findViewById(R.id.main_next);
        lastImage = mMainView.findViewById(R.id.main_last);
        mainCard = mMainView.findViewById(R.id.main_image_card);
        prevCard = mMainView.findViewById(R.id.main_prev_card);
        firstCard = mMainView.findViewById(R.id.main_first_card);
        nextCard = mMainView.findViewById(R.id.main_next_card);
        lastCard = mMainView.findViewById(R.id.main_last_card);
        return mMainView;
    }
    
    protected void updatingLocale()
    {
        noArchive.setText(getString(R.string.no_archive_channel));
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        // Navigation events away from the bar hide it. full_screen, channel and update_screens
        // empty the cache, and progress and duration feed the position state.
        switch (action){
            case "hide_controls":
            case "hide_seek_bar":
            case "hide_all_controls":
            case "seek_bar_next":
            case "seek_bar_next_quick":
            case "seek_bar_prev":
            case "show_epg":
                setShow( false );
                mMainView.setVisibility(View.GONE);
                break;
            case "full_screen":
                duration=0;
                clear();
                break;
            case "progress":
                progressTime=value;
                // Only the first progress value, taken while not seeking, becomes the bar
                // position. Later ones leave it alone, so a running seek is not pulled back to the
                // player position.
                if ( !isSeek && currentProgressTime == 0 ) {
                    currentProgressTime = value;
                }
                break;
            case "duration":
                if( value > 0 ) {
                    // A changed positive duration redraws the previews at the current bar
                    // position.
                    if ( duration != value )
                        seek( currentProgressTime );
                    duration=value;
                    // For pack shots the duration comes from the content in seconds, times 1000. A
                    // zero value becomes 1200000 ms, which is 20 minutes.
                    if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot && Content.getCurrent() !=null ) {
                        duration=Content.getCurrent().duration*1000L;
                        if( duration == 0 ) duration=1200000;
                    }
                    Log.i(TAG, "duration: " + duration);
                }
                break;
            case "updating_locale":
                updatingLocale();
                break;
            case "playback_object_type":
            case "start_playback_content":
            case "play_stream":
            case "play_library":
                // When the bar is open these events do nothing. Otherwise they fall through to the
                // channel case and clear the cache.
                if( isShow() ) break;
            case "channel":
                clear();
                break;

            case "show_seek_bar":
                // A progressTime of 0 means the player has reported no position yet, so the bar is
                // hidden instead of opened.
                if( progressTime == 0 )
                    action("hide_seek_bar", 0);
                else
                    showSeekBar();
                break;

            case "update_screens":
                // seek() posts its previews 10 ms later, so the clear() below runs first and the
                // previews then reload into an empty cache.
                if( isShow() && mMainView.getVisibility()==View.VISIBLE && ( screenShorts.getVisibility()==View.VISIBLE || noArchive.getAlpha() > 0 )) {
                    Log.i(TAG, "currentProgress:" + currentProgressTime);
                    seek(currentProgressTime);
                }
                clear();
                break;
            case "schedule":
                // The schedule event carries its ScheduleContent in the "obj" extra.
                showSchedule((ScheduleContent)intent.getSerializableExtra("obj"));
                break;
            default:
                break;
        }
    }

    protected void showSeekBar()
    {
        // Starts from the thumbnail view. A live channel with zero archive days gets the faded-in
        // no-archive message instead, and focus moves to the bar after 10 ms.
        noArchive.setAlpha(0);
        noArchive.setFocusable(false);
        screenShorts.setVisibility(View.VISIBLE);
        if ( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&ChannelList.getCurrent()!=null && ChannelList.getCurrent().archivedDays == 0 ) {
            noArchive.setVisibility(View.VISIBLE);
            noArchive.animate().alpha(1).setDuration(100).start();
            screenShorts.setVisibility(View.GONE);
            noArchive.setFocusable( true );
            new Handler().postDelayed(() -> mMainView.requestFocus()
                    , 10);

        }
        Log.i(TAG, "showSeekBar");
        Log.i(TAG, "hasScreenShort: " + Stream.hasScreenShort());
        timeLineFocus.setVisibility( Stream.hasScreenShort()?View.VISIBLE:View.GONE );
        setShow(true);
        mMainView.setVisibility(View.VISIBLE);
        mMainView.requestFocus();
        showSchedule( ScheduleContent.getScheduleContentCurrent() );
        currentProgressTime=progressTime;
        // A live position within 20 s of now moves back to now minus 10 s, and any position is
        // then rounded down to a 10 s grid. For example, now 1,700,000,005,000 with progress
        // 1,700,000,000,000 gives 1,699,999,995,000 and then 1,699,999,990,000. A VOD offset is
        // far below the clock, so only the rounding applies.
        if( currentProgressTime +20000 > System.currentTimeMillis())
            currentProgressTime=System.currentTimeMillis()-10000;
        currentProgressTime = currentProgressTime/10000*10000;

        // All cards start hidden, and showTime makes each one visible again only when its time is
        // in range.
        mainCard.setVisibility(View.GONE);
        firstCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);

        prevCard.setVisibility(View.GONE);
        nextCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);
        if( currentProgressTime>0 )
            showTime(currentProgressTime);

        seek(currentProgressTime);
        Log.i(TAG, "currentProgressTime: " + currentProgressTime);
    }

    boolean isClearing = false;
    /**
     * Keeps cached bitmaps whose key is within 50 s of currentProgressTime and drops the rest.
     * Keys are collected first and removed after the loop so the map is not changed while it is
     * iterated. A call made while another is running returns at once.
     */
    protected synchronized void clearBitmaps()
    {
        if( isClearing ) return;
        isClearing=true;

        try {
            ArrayList<Long> keys = new ArrayList<>();
            long position = currentProgressTime;
            long range = 50000;
            // Without a screenshot list the cache keys are seconds rounded to 10 (see showTime),
            // so position and range switch to those units. A position of 1,000,000 ms keeps keys
            // 950 to 1050.
            if( Stream.current == null || Stream.current.screenShots == null ) {
                position = currentProgressTime / 10000 * 10;
                range = 50;
            }
            for ( Map.Entry<Long, Bitmap> bitmap: bitmaps.entrySet() ){
                if( bitmap.getKey() < position - range || bitmap.getKey() > position + range ) {
                    keys.add(bitmap.getKey());
                    // The value is dropped at once, and the key is removed in the second loop so
                    // the entry set is not changed during iteration.
                    bitmap.setValue(null);
                }
            }
            Log.i(TAG, "clear: " + keys.size());
            int count=0;
            for( Long d: keys )
            {
                count++;
                bitmaps.remove(d);
            }
            Log.e(TAG, "ClearMemory: " + count);
            isClearing=false;
        }
        catch ( ConcurrentModificationException e) {
            e.printStackTrace();
            isClearing=false;

        }

    }

    /**
     * With seek points, the first point not before time becomes the main slot, and the points
     * three before to three after fill slots 7 to 13. Without seek points, slots 0 to 6 take a 10
     * s grid from time minus 30 s to time plus 30 s. The outer two slots of each group have no
     * view and only fill the cache.
     */
    protected void showTime( long time )
    {
        Log.i(TAG, "showTime: " + time);
        if( !Stream.hasScreenShort() ) return;
        if( Stream.current !=null && Stream.current.screenShots !=null && Stream.current.screenShots.seekPoints != null ) {
            Log.i(TAG, "showTime hasScreenShort");
            int index = 0;
            for( long t : Stream.current.screenShots.seekPoints ){
                // Counts the points before time, so index ends on the point drawn in the main
                // slot. If every point is earlier, nothing is drawn.
                if( t < time ){
                    index++;
                    continue;
                }
                showTime( 7, null, null, Stream.current.screenShots.get( index - 3 ) );
                showTime( 8, firstImage,firstCard, Stream.current.screenShots.get( index - 2 ) );
                showTime( 9, prevImage, prevCard, Stream.current.screenShots.get( index - 1 ) );
                showTime( 10, mainImage, mainCard, t );
                showTime(11, nextImage, nextCard, Stream.current.screenShots.get( index + 1 ) );
                showTime(12, lastImage, lastCard , Stream.current.screenShots.get( index + 2 ) );
                showTime(13, null, null , Stream.current.screenShots.get( index + 3 ) );
                Log.i(TAG,"ShowNext:" + index + " - ok" );
                break;
            }
            Log.i(TAG,"ShowNext:" + index );
        }
        else {
            Log.i(TAG, "showTime !hasScreenShort");
            showTime( 0, null, null, time - 30000);
            showTime( 1, firstImage, firstCard, time - 20000);
            showTime( 2, prevImage, prevCard, time - 10000 );
            showTime( 3, mainImage, mainCard, time );
            showTime( 4, nextImage, nextCard, time + 10000 );
            showTime( 5, lastImage, lastCard, time + 20000 );
            showTime( 6, null, null, time + 30000);
        }

        try {
            // Trimming runs on a new thread. Because clearBitmaps is synchronized, it waits for
            // the download callbacks that hold the same lock.
            new Thread(this::clearBitmaps).start();
        } catch (java.lang.OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * time is the cache key and seekChanged the raw position in ms. Types not listed here, and a
     * trailer without a stream, give an empty URL.
     */
    protected String getUrl( long time,  long seekChanged )
    {
        String bitmapUrl="";
        switch( PlaybackObjectType.getPlaybackObjectType() ){
            case trailer:
                if( Trailers.currentTrailerStream != null )
                    bitmapUrl = Trailers.currentTrailerStream.img+ time + ".jpg";
                break;
            case vod:
            case pack_shot:
                // The prefix is screenshotURL, or img when it is null. When img is set, the key
                // replaces the raw position in the file name.
                String img = Stream.current.screenshotURL == null ? Stream.current.img : Stream.current.screenshotURL;
                bitmapUrl = img + seekChanged +".jpg";
                if( Stream.current.img != null ) bitmapUrl = img + time +".jpg";
                if( Stream.current.drm != null && Stream.current.drm.thumbUrl != null ){
                    // The DRM template replaces every "{TIME}" with whole seconds. For example,
                    // 125000 ms gives "125".
                    bitmapUrl = Stream.current.drm.thumbUrl.replace( "{TIME}", String.valueOf( seekChanged / 1000 ) );
                    Log.i(TAG, "DRM: " + bitmapUrl );
                }
                break;
            case live:
                if( Stream.current != null ) {
                    // During a blackout at this time, every slot gets the single configured
                    // blackout image.
                    bitmapUrl = BlackOut.isBlackOutNow( time ) ? Configuration.getCatchupBlackoutMattressScreenshotUrl() : Stream.current.img + time + ".jpg";
                    Log.i(TAG, "img: " + bitmapUrl);
                }
                break;
        }

        return bitmapUrl;
    }

    /**
     * Keyed the same way as tKey in showTime(int, ...). It is read and written under the fragment
     * lock.
     */
    protected final HashMap<Long, Bitmap> bitmaps = new HashMap<>();

    /**
     * The latest pending request for each slot index, cleared by its own callback.
     */
    private final RequestHandle[] requestHandles = new RequestHandle[21];

    /**
     * Draws one slot. A live time in the future, or a non-live time outside 0 to duration, hides
     * the card. A cached bitmap is shown at once. Otherwise the slot's previous request is
     * cancelled and a new one is fetched.
     */
    protected synchronized void showTime( int index, ImageView mImage, CardView cardView, long time )
    {
        switch ( PlaybackObjectType.getPlaybackObjectType() ){
            case live:
                if( time > System.currentTimeMillis() ) {
                    if( mImage != null ) {
                        mImage.setImageDrawable(null);
                        if( cardView != null ) cardView.setVisibility(View.GONE);
                    }

                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;
            case pack_shot:
            case trailer:
            case vod:
                Log.i(TAG, "seek time:" + time + " duration: " + duration);
                if( time > duration || time < 0 ) {
                    if( mImage != null ) mImage.setImageDrawable(null);
                    if( cardView != null ) cardView.setVisibility(View.GONE);
                    Log.i(TAG, " Bitmap SkipTime");
                    return;
                }
                break;
        }

        // Without a screenshot list the key is in seconds rounded down to 10. For example,
        // 1,234,567 ms becomes 1230. With a list, the exact time is the key.
        long tKey = time / 10000 * 10;
        if( Stream.current != null && Stream.current.screenShots != null )
            tKey = time;
        if( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live ) {
            if( cardView != null && getContext() != null )
                cardView.setCardBackgroundColor( getContext().getResources().getColor( R.color.background_base ));
            if (time < 0 || time > duration)
            {
                if( cardView != null )
                    cardView.setVisibility( View.GONE );
                Log.i(TAG, "skip: " + index + " time " + time + " > duration: " + duration);
                return;
            }
        }
        if( cardView != null )
            cardView.setVisibility( View.VISIBLE );
        // A cache hit ends here. For a slot without a view the entry only needed to exist.
        if( bitmaps.get( tKey ) != null ) {
            if( mImage != null ) {
                mImage.setImageBitmap(bitmaps.get(tKey));
                Log.i(TAG, "Bitmap:" + tKey + " buff");
                if( cardView != null ) cardView.setVisibility( View.VISIBLE );
            }
            return;
        }

        String bitmapUrl = getUrl( tKey, time );

        // Cancelling keeps a slow, older download for the same slot from drawing over the newer
        // position.
        if( requestHandles[ index ] != null ) {
            try
            {
                requestHandles[index].cancel( true );
            }
            catch (java.lang.OutOfMemoryError e )
            {
                e.printStackTrace();
            }
        }
        long start = System.currentTimeMillis();
        Log.i(TAG, "Bitmap:" + tKey + " load:" + index );
        final long finalTKey = tKey;

        try {
            Log.i(TAG, "showImage: url: " + bitmapUrl );
            if( cardView != null ) cardView.setVisibility( View.VISIBLE );
            // The callbacks capture index, mImage, cardView and time, so a late reply draws into
            // the slot it was requested for.
            requestHandles[ index ]= clients[ index ].get(getContext(), bitmapUrl, null, "image/jpeg", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int status, Header[] headers, byte[] _response) {
                    Log.i(TAG, "showImage: ok " + bitmapUrl + " load time: " + (  System.currentTimeMillis()- start) + "\t size: " + _response.length);
                    try {
                        Log.i(TAG, "Preview data url: " + bitmapUrl + " seekChanged:" + finalTKey +" view:" + TimeFunc.timeShort().format(finalTKey * 1000) + " size: " + _response.length);
                        requestHandles[ index ]= null;
                        if( _response.length == 0 ) {
                            Log.i(TAG, "Preview url: Zero:" + finalTKey + " view:" + TimeFunc.timeShort().format(finalTKey * 1000));
                        }
                        // BitmapFactory returns null for data it cannot decode, such as an empty
                        // body. A null stored this way fails the != null cache check, so that time
                        // is fetched again.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(_response, 0, _response.length);
                        synchronized (SeekBarFragment.this) {
                            bitmaps.put(finalTKey, bitmap);
                        }
                        Log.i(TAG, "Bitmap:" + finalTKey + " put:" + index );

                        if( mImage != null )
                        {
                            if( cardView !=null ) cardView.setVisibility( View.VISIBLE );
                            mImage.setImageBitmap( bitmap );
                        }
                    }
                    catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        Log.i(TAG, "error Preview url: " + bitmapUrl + " " + e.getMessage() );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure the slot keeps whatever image it had, and its card stays visible.
                    requestHandles[ index ] = null;
                    if (statusCode == 0)
                        if (time % 100000 == 0)
                            Log.i(TAG, "Preview data url: createClient" );

                    Log.i(TAG, "showImage: error Preview url: " + bitmapUrl + " " + e.getMessage() + " status: " + statusCode + " time:" + TimeFunc.timeShort().format(time) );
                    if( mImage !=null ) {
                        if (cardView != null)
                            cardView.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
        catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            // A failed allocation while starting the request asks the activity to release memory.
            if( WinTools.getActivity() != null ) WinTools.getActivity().freeMemory();
        }
    }

    /**
     * Trims the cache around the current position, then, only when the current activity is an
     * EventsActivity, asks it to free memory and resets seekCount.
     */
    protected void clearMemory()
    {
        Log.e(TAG, "ClearMemory");
        clearBitmaps();
        Activity activity = WinTools.CurrentActivity();
        if( activity instanceof EventsActivity ) {
            ((EventsActivity) activity).freeMemory();
            seekCount = 0;
            Log.e(TAG, "ClearMemory Ok");
        }
    }


    /**
     * Counts seek() calls since the last clearMemory that reached an EventsActivity.
     */
    protected int seekCount = 0;

    /**
     * Non-live positions are clamped at 0. A position past the end only redraws the previews at
     * the duration and is not broadcast. A live channel refuses positions its NotAvailableGlobal
     * check rejects, in seconds.
     */
    protected void seek(long newProgress)
    {
        seekCount++;

        Log.i(TAG, ">>seek_progress: " + newProgress );
        isSeek=true;
        Log.i(TAG, "seek: " + newProgress + " getPlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType() );
        switch ( PlaybackObjectType.getPlaybackObjectType() ){
            case pack_shot:
            case vod:
            case trailer:
                if( newProgress < 0 ) newProgress=0;
                if( newProgress>duration ) {
                    showTime(duration);
                    Log.i(TAG, "skip duration: " + newProgress);
                    return;
                }
                break;
            case live:
                if( ChannelList.getCurrent() != null ){
                    // Without archive the bar is not marked as seeking, but the position is still
                    // broadcast.
                    if( ChannelList.getCurrent().archivedDays == 0 ) isSeek=false;
                    if( ChannelList.getCurrent().NotAvailableGlobal( newProgress / 1000 ) )
                        return;
                }
                break;
        }

        Log.i(TAG, ">seek_progress: " + newProgress );
        action("seek_progress", newProgress );
        progress(newProgress);

        // A future live position is pulled back to now, rounded down to 10 s. testSeek holds the
        // value after this clamp.
        if( newProgress > System.currentTimeMillis() ) newProgress = System.currentTimeMillis()/ 10000 * 10000;
        long testSeek=newProgress;

        currentProgressTime = newProgress;

        // Rapid key presses each post a redraw, but only the one whose position is still current
        // after 10 ms draws, so a burst loads previews once.
        new Handler().postDelayed(() -> { //Add debounce
            if( testSeek == currentProgressTime ) {
                if( currentProgressTime >= 0 )
                    showTime( currentProgressTime );
            }
        }, 10);
    }

    /**
     * Last slider position from progressLive, which play() only logs.
     */
    private int currentProgress = 0;
    /**
     * Step in seconds for grid stepping, set by initDx from 10 to 60.
     */
    private long dx = 10;
    /**
     * Restarts the current content from the library at start converted to seconds. The playback
     * callback ignores its result.
     */
    protected void PlayVod( long start )
    {

        Library.getCurrent().startPlayBack(true, Content.getCurrent(), true, start / 1000, false, type -> {

        });
    }
    /**
     * Commits the bar position for each type. VOD and trailers are sent a seek_play event, pack
     * shots restart through the library, and live channels switch only while seeking. The
     * thumbnail URLs built here are only logged.
     */
    protected void play()
    {
        String bitmapUrl;
        switch ( PlaybackObjectType.getPlaybackObjectType() ){
            case pack_shot:
                action("hide_seek_bar", 0 );
                PlayVod( currentProgressTime );
                bitmapUrl = getUrl( this.currentProgressTime, currentProgress );
                Log.i(TAG, "bitmapUrl: " + bitmapUrl + " time: " + currentProgress);
                break;
            case vod:
                action("hide_seek_bar", 0 );
                action("seek_play", currentProgressTime );
                bitmapUrl = getUrl( this.currentProgressTime, currentProgress );
                Log.i(TAG, "bitmapUrl: " + bitmapUrl + " time: " + currentProgress);
                break;
            case trailer:
                action("hide_seek_bar", 0 );
                action("seek_play", currentProgressTime );
                new Handler().postDelayed(() -> action("hide_controls", 0)
                        , 100);
                break;
            case live:
                ChannelList current = ChannelList.getCurrent();
                if( current == null ) break;
                if( isSeek ) {
                    // Live playback takes the position in seconds rounded down to 10, the same
                    // form as the cache key. For example, 1,699,999,995,000 ms gives
                    // 1,699,999,990.
                    long time = this.currentProgressTime/10000*10;
                    bitmapUrl = getUrl(time, time);
                    Log.i(TAG, "bitmapUrl: " + bitmapUrl + " time: " + currentProgress);
                    Metrics.event( "player_live_seek", current.getId(), "", "offer" );
                    playChannel(current, time);
                }
                break;
        }
    }

    /**
     * On the first callback the bar closes and the controls close 100 ms later. The second
     * callback plays the same channel again with time 0.
     */
    protected void playChannel(ChannelList current, long time) {
        PlaybackManager.getPlaybackManager().playbackChannel(time, current, () -> {
                action("hide_seek_bar", 0);
                new Handler().postDelayed(() -> action("hide_controls", 0)
                        , 100);
            }, () -> {
                playChannel(current, 0);
            }
        );
    }

    /**
     * Returns the first seek point after the current position. With no point after it, or no
     * points at all, it rounds down to 10 s and adds dx seconds. For example, 123,456 ms with dx
     * 20 gives 140,000.
     */
    protected long seekNext()
    {
        long rezult;
        if( Stream.current != null && Stream.current.screenShots !=null && Stream.current.screenShots.seekPoints != null ) {
            for (long t : Stream.current.screenShots.seekPoints)
            {
                if (t > currentProgressTime)
                    return t;
            }
        }
        rezult = currentProgressTime / 10000 * 10000 + dx*1000;

        Log.i(TAG, "seekNext: " + rezult );
        return rezult;
    }

    protected long seekPrev()
    {
        long t = seekPrevSearch();
        Log.i(TAG, "search prev: " + t );
        return t;
    }

    /**
     * With seek points it returns the last point before the current position. It returns 0 when
     * the position is at or before the first point, and also when every point lies before it.
     */
    protected long seekPrevSearch()
    {
        long time=0;
        long rezult;
        if( Stream.current != null && Stream.current.screenShots !=null && Stream.current.screenShots.seekPoints != null ) {
            for (long t : Stream.current.screenShots.seekPoints)
            {

                if (t >= currentProgressTime)
                    return time;
                time=t;
            }
            return 0;
        }
        // Grid stepping rounds down to 10 s, subtracts dx seconds and stops at 0. For example,
        // 123,456 ms with dx 30 gives 90,000, and 15,000 ms with dx 10 gives 0.
        rezult = currentProgressTime / 10000 * 10000 - dx*1000;
        if( rezult < 0 )
            rezult=0;
        Log.i(TAG, "seekPrev: " + rezult );
        return rezult;
    }
    /**
     * lastKey is the key of the current streak, and intLastTime the time the streak began.
     * lastTimeClick is the time of the last left or right step that actually seeked.
     */
    private int lastKey = 0;
    private long intLastTime =0;
    protected long lastTimeClick =0;

    /**
     * Grows the step while one key keeps repeating.
     */
    private void initDx( KeyEvent event ){


        long intTime = System.currentTimeMillis();

        // A different key, or more than 1 s since the last accepted step, starts a new streak at
        // 10 s.
        if( lastKey != event.getKeyCode()  ){
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime =0;
        }
        else if( intTime - lastTimeClick > 1000 ) {
                dx = 10;
                intLastTime=0;
        }

        if( intLastTime == 0 ) intLastTime=intTime;
        long diff=intTime- intLastTime;

        // Streak length sets the step: over 2 s gives 20, over 5 s 30, over 7 s 40, over 8 s 50
        // and over 10 s 60. For example, holding Right for 6 s gives a step of 30 s.
        if( diff > 2000 ) dx = 20;
        if( diff > 5000 ) dx = 30;
        if( diff > 7000 ) dx = 40;
        if( diff > 8000 ) dx = 50;
        if( diff > 10000 ) dx = 60;

        Log.i(TAG, "diff time:" + diff + " seek dx:" + dx );

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only key-down events are handled here. Outside full screen the key asks for full screen
        // and is reported as not consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (  !ScreenState.isFullScreen() )
            {
                action("full_screen",0);
                return false;
            }

            // The bar must be open and show either thumbnails or the no-archive message. Otherwise
            // the key returns focus to playback and is still consumed.
            if (( isShow() && mMainView.getVisibility()==View.VISIBLE ) && ( screenShorts.getVisibility() == View.VISIBLE || noArchive.getAlpha() > 0 ) ) {

                action("clearIdle",0);
                Log.i(TAG, "keyCode:" + event.getKeyCode() + " screen: " + ScreenState.isFullScreen() );
                if(GlobalVar.isBack(event))
                {
                    isSeek = false;
                    setShow( false );
                    new Handler().postDelayed(() -> setShow( false )
                             , 10);
                    action("hide_seek_bar", 0);
                    // Back also resumes playback if the player is paused.
                    if (! PlaybackManagerFragment.isPlay())
                        action("player_play", 0);
                }

                if(GlobalVar.isEnter(event))
                {
                    play();
                    isSeek = false;
                }
                // Runs before the switch, so lastTimeClick still holds the previous accepted step.
                initDx(event);
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Steps are taken at most once per 100 ms. They need a nonzero position or
                        // a seek already in progress, so a bar that never got a position cannot
                        // step.
                        if( System.currentTimeMillis() - lastTimeClick > 100 ) {
                            if( currentProgressTime > 0 || isSeek ) {
                                seek( seekPrev() );
                                lastTimeClick=System.currentTimeMillis();
                            }
                            else
                                Log.i(TAG, "seekPrev: skip");
                        }
                        else
                            Log.i(TAG, "seekPrev: skip");
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if( System.currentTimeMillis() - lastTimeClick > 100 ) {
                            if( currentProgressTime > 0 || isSeek ) {
                                seek( seekNext() );
                                lastTimeClick = System.currentTimeMillis();
                            }
                            else
                                Log.i(TAG, "seekNext: skip");
                        }
                        else
                            Log.i(TAG, "seekNext: skip");
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        action("seek_bar_prev", 0);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        action("will_seek_bar_next",0);
                        isSeek = false;
                        break;
                }
            }
            else
                action("focus_playback",0);
            result = true;
        }
        // Key-down events reaching this point are consumed. Other actions go to the base class.
        if (!result && !super.dispatchKeyEvent(event)) {
            return false;
        }

        return true;
    }

    private ScheduleContent currentScheduleContent = null;
    /**
     * Ends up holding the given value, so null clears it.
     */
    protected void showSchedule( ScheduleContent scheduleContent )
    {

        if( scheduleContent != null )
            currentScheduleContent = scheduleContent;
        else if( currentScheduleContent != null )
            currentScheduleContent = null;
    }

    /**
     * Only trailers and live channels update a slider. VOD and pack shots do nothing here.
     */
    protected void progress( long seek )
    {
        switch ( PlaybackObjectType.getPlaybackObjectType() ){
            case trailer:
                progressTrailer( seek);
                break;
            case live:
                progressLive( seek );
                break;
        }
    }

    protected void progressTrailer( long seek)
    {
        Log.i(TAG, "progress: " + seek );
    }

    protected void progressLive(long seek)
    {
        if( currentScheduleContent == null ) return;

        // pos is seconds into the programme, since seek is in ms and the start time is compared in
        // seconds, and total is the programme length.
        float pos= seek/ 1000f - currentScheduleContent.startTime();
        long total = currentScheduleContent.endTime() - currentScheduleContent.startTime();

        // The fraction of the programme is scaled to 813 and passed to GlobalVar.scaleVal. For
        // example, 900 s into a 3600 s programme gives 203.25. A zero length produces an infinite
        // or NaN float, with no exception.
        int position = GlobalVar.scaleVal( 813 * pos/ total );

        Log.i(TAG, "pos: " + pos + "total:" + total + "percent:" + ( pos/ total ) + "position:" + position );
        if( currentProgress != position ){
            Log.i(TAG, "progressScale: " + position );
            currentProgress = position;
        }
    }
}
