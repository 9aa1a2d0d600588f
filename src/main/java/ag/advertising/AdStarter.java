/*
 * Decides whether ads may be shown, runs ad breaks around playback of a channel or content item,
 * and then resumes that playback. The play, midRollPlay, postPlay and pausePlay entry points
 * record the playback target and placement, then hand the break to AdManager. playActivity instead
 * walks the stream's pre-roll banners itself, loading VAST responses until one prepares and
 * passing the remaining ads on through Start. Results come back through finishPlay, which is also
 * reachable from onEvent while the class is active; it maps the result code to an update of the
 * last-advertising time and usually calls playbackVideo. One shared instance is kept, and static
 * fields carry the banner index, the mid-roll marker and the load and start flags across
 * instances.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AdStarter extends Events {
    protected static final String TAG = "AdStarter";
    /**
     * Gates onEvent: while false, every event is ignored after the superclass has handled it. It
     * is set from outside through setIsActive and cleared by a deep_start event.
     */
    protected static boolean isActive = false;
    /**
     * True from the start of a break until finishPlay runs; playActivity does not set it.
     */
    public static boolean isLoad = false;
    private static AdStarter adStarter = null;
    /**
     * Stays true until a prepared ad clears it in checkPlay, and is handed to playbackVideo when
     * the banner list runs out; play and playActivity leave it unchanged.
     */
    protected boolean empty = true;
    /**
     * When set, playbackVideo back-dates the last advertising time on every resume, in the same
     * way as the empty-result case in finishPlay.
     */
    public static boolean minDelay = false;

    private DataObject playbackObject;
    private Stream stream;

    /**
     * Returns false when the advertising resource flag is off or no current AdLinks exist. Outside
     * full screen it returns true without checking timing; otherwise AdManager judges by the
     * current period.
     */
    public static boolean adExist() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.advertising))
            return false;
        if (AdLinks.getCurrent() == null)
            return false;
        if (!ScreenState.isFullScreen())
            return true;
        return AdManager.advertisingTime(AdLinks.getCurrent().period);
    }

    protected static AdPlay preloadsAdPlay;
    protected static XMLVastModels.Ad[] preloadsAds;


    private ArrayList<AdLinks.Banner> adsList;
    /**
     * Static, so the position in the banner list is shared by every instance. After checkNext
     * takes a banner it holds that banner's 1-based number, e.g. 1 while the first banner loads.
     */
    private static int adsIndex = 0;
    private long position;
    private AdLinks.Banner currentBanner;
    private AdPlay adPlayCurrent;
    protected boolean isHide = false;

    /**
     * Playback position at which the last mid-roll counts as played, in the same units as position
     * and middleRollPeriod; setMidRollLastPlay sets it and midRollPlay advances it.
     */
    protected static long midRollLastPlay = 0;

    /**
     * Starts a pre-roll break through AdManager with place live at position 0 and archive
     * otherwise for a channel, or vod_pre_roll for content; any other object type keeps the
     * previous place.
     */
    public void play(DataObject playbackObject, Stream stream, long position, AdResult startPlayBack) {
        isLoad = true;

        this.startPlayBack = startPlayBack;
        this.playbackObject = playbackObject;
        this.stream = stream;

        if (playbackObject instanceof ChannelList)
            currentPlace = position == 0 ? "live" : "archive";
        if (playbackObject instanceof Content)
            currentPlace = "vod_pre_roll";

        AdManager.setCurrentPlace(currentPlace);

        // Key events are blocked and released 20 ms later, covering only the moment the break is
        // launched.
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> {
                    WinTools.blockKeyEvents(false);
                }, 20
        );
        // The callback passes the result's index() to finishPlay, which maps it to an
        // ActivityResult.
        AdManager.instance((EventsActivity) eventsActivity).play(
                playbackObject,
                stream,
                currentPlace,
                null,
                (index) -> finishPlay(index.index())
        );
    }

    /**
     * Aligns the marker down to the last whole period boundary, e.g. position 150 with period 100:
     * round(1.5) is 2, so times becomes 1 and midRollLastPlay 100. Nothing changes when the stream
     * has no adLinks.
     */
    public static void setMidRollLastPlay(Stream stream, long position) {
        if (stream.adLinks != null) {
            // number of whole mid-roll periods already passed
            long times = Math.round(position * 1f / stream.adLinks.middleRollPeriod);
            // Math.round went past the exact quotient, so step back one to get the floor.
            if (times > position * 1f / stream.adLinks.middleRollPeriod) {
                times -= 1;
            }
            if (times < 0)
                times = 0;
            midRollLastPlay = times * stream.adLinks.middleRollPeriod;
            Log.i(TAG, "set midRollPlay: " + midRollLastPlay);
        }
    }

    /**
     * Runs a mid-roll only once at least one full period has passed since the marker; otherwise it
     * returns without touching any state. The marker then moves to the nearest period boundary
     * plus one period, e.g. period 600 at position 650: round(1.08) is 1, so the marker becomes
     * 1200 and the next mid-roll needs position 1800.
     */
    public void midRollPlay(DataObject playbackObject, Stream stream, long position, AdResult startPlayBack) {
        if (stream.adLinks != null && (position - midRollLastPlay) >= stream.adLinks.middleRollPeriod) {
            Log.i(TAG, "start midRollPlay: " + position + " midRollLastPlay: " + midRollLastPlay);
            midRollLastPlay = (long) Math.round(position * 1f / stream.adLinks.middleRollPeriod) * (stream.adLinks.middleRollPeriod) + stream.adLinks.middleRollPeriod;
            Log.i(TAG, "start2 midRollPlay: " + position + " midRollLastPlay: " + midRollLastPlay);
        } else
            return;

        isLoad = true;
        empty = true;

        this.startPlayBack = startPlayBack;
        this.playbackObject = playbackObject;
        this.stream = stream;

        currentPlace = "vod_middle_roll";
        AdManager.setCurrentPlace("vod_middle_roll");

        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> {
                    WinTools.blockKeyEvents(false);
                }, 10
        );
        AdManager.instance((EventsActivity) eventsActivity).play(
                playbackObject,
                stream,
                currentPlace,
                null,
                (index) -> finishPlay(index.index())
        );
    }

    /**
     * Same flow as midRollPlay without the period check, placed as vod_post_roll.
     */
    public void postPlay(DataObject playbackObject, Stream stream, long position, AdResult startPlayBack) {
        isLoad = true;
        empty = true;

        this.startPlayBack = startPlayBack;
        this.playbackObject = playbackObject;
        this.stream = stream;

        currentPlace = "vod_post_roll";
        AdManager.setCurrentPlace("vod_post_roll");

        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> {
                    WinTools.blockKeyEvents(false);
                }, 10
        );
        AdManager.instance((EventsActivity) eventsActivity).play(
                playbackObject,
                stream,
                currentPlace,
                null,
                (index) -> finishPlay(index.index())
        );
    }

    /**
     * Same flow as postPlay, placed as vod_post_pause_roll.
     */
    public void pausePlay(DataObject playbackObject, Stream stream, long position, AdResult startPlayBack) {
        isLoad = true;
        empty = true;

        this.startPlayBack = startPlayBack;
        this.playbackObject = playbackObject;
        this.stream = stream;

        currentPlace = "vod_post_pause_roll";
        AdManager.setCurrentPlace("vod_post_pause_roll");

        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> {
                    WinTools.blockKeyEvents(false);
                }, 10
        );
        AdManager.instance((EventsActivity) eventsActivity).play(
                playbackObject,
                stream,
                currentPlace,
                null,
                (index) -> finishPlay(index.index())
        );
    }

    /**
     * Called by playbackVideo for content only, with the empty flag as its argument.
     */
    protected AdResult startPlayBack;

    /**
     * Plays the pre-roll banners one by one: resets the AdPlay and banner indices and realStart,
     * then checkExist loads the first banner. stream.adLinks must be non-null, because pre_roll is
     * read without a check. Content gets the place vod here rather than vod_pre_roll.
     */
    public void playActivity(ChannelList playbackObject, Stream stream, long position) {
        for (AdLinks.Banner ad : stream.adLinks.pre_roll) {
            Log.i(TAG, "ADLoadNumber: >banner " + ad.url);
        }

        AdPlay.setPlayIndex(0);
        Log.i(TAG, "play position: " + position);
        this.playbackObject = playbackObject;
        this.stream = stream;

        if (this.playbackObject instanceof ChannelList)
            currentPlace = position == 0 ? "live" : "archive";
        if (this.playbackObject instanceof Content)
            currentPlace = "vod";

        AdManager.setCurrentPlace(currentPlace);

        this.position = position;
        adsIndex = 0;
        AdManager.setAdsIndex(adsIndex);

        realStart = false;
        checkExist(this.stream.adLinks.pre_roll);

    }

    /**
     * Placement name sent to AdManager and Metrics; each entry point sets it before use.
     */
    private String currentPlace;

    private String getCurrentPlace() {
        return currentPlace;
    }

    /**
     * finish receives the empty flag passed to playbackVideo.
     */
    public interface AdResult {
        void finish(boolean isPlay);
    }

    public AdStarter(EventsHandler eventsActivity) {
        super(eventsActivity);
    }

    /**
     * Keeps one shared AdStarter. A different handler destroys the old instance and creates a new
     * one; the same handler is passed to onCreate again on the existing instance.
     */
    public static AdStarter instance(EventsHandler eventsActivity) {
        if (adStarter == null || eventsActivity != adStarter.getEventsActivity()) {
            if (adStarter != null) {
                adStarter.destroy();
            }
            adStarter = new AdStarter(eventsActivity);
        } else {
            adStarter.onCreate(eventsActivity);
        }
        return adStarter;
    }

    /**
     * Copies the banners into adsList and checks them from the current adsIndex, which callers
     * reset beforehand.
     */
    protected void checkExist(AdLinks.Banner[] source) {
        adsList = new ArrayList<>(Arrays.asList(source));
        checkNext();
    }

    /**
     * Advances adsIndex before loading a banner, so each failure path only needs to call checkNext
     * again. When all banners are used up, playback resumes with the current empty flag.
     */
    private void checkNext() {
        Log.i(TAG, "checkExist: adsIndex = " + adsIndex + " size: " + adsList.size());
        if (adsIndex < adsList.size()) {
            currentBanner = adsList.get(adsIndex++);
            AdManager.setAdsIndex(adsIndex);
            checkPlay(currentBanner);
        } else
            playbackVideo(empty);
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    /**
     * Loads the banner's VAST response and prepares an AdPlay for the first ad. A missing
     * response, an empty ad list, a failed preparation or a non-3xx load error each move on to the
     * next banner.
     */
    private void checkPlay(AdLinks.Banner currentBanner) {

        final String url = UniqueManager.updateUrl(currentBanner.url);
        Log.i(TAG, "AdPlayDialog  play  : " + url);

        // A request metric is logged before each load, carrying the 1-based banner number.
        Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), playbackObject.getId());
        VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
            @Override
            public void onLoad(XmlData xmlData) {
                if (xmlData == null) {
                    Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: null");
                    Log.i(TAG, "AdPlayDialog  ads: " + 0);
                    checkNext();
                } else {
                    Log.i(TAG, "AdPlayDialog  ads: " + xmlData.getAds().length);
                    if (xmlData.getAds().length > 0) {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + xmlData.getAds()[0].id);
                        final XMLVastModels.Ad[] ads = xmlData.getAds();

                        // Only one prepared AdPlay is kept; the previous one is destroyed before
                        // it is replaced.
                        if (adPlayCurrent != null) {
                            adPlayCurrent.destroy();
                            adPlayCurrent = null;
                        }
                        adPlayCurrent = new AdPlay(ads[0], currentBanner, eventsActivity, playbackObject == null ? 0 : playbackObject.getId());
                        adPlayCurrent.preparePlay(complete -> {

                            Log.i(TAG, "AdPlayDialog  ads: " + complete);

                            if (complete) {
                                empty = false;

                                // Ads after the first are copied into preAds, e.g. three ads give
                                // a two-element array holding ads[1] and ads[2].
                                if (ads.length > 1) {
                                    XMLVastModels.Ad[] preAds;
                                    preAds = new XMLVastModels.Ad[ads.length - 1];
                                    System.arraycopy(ads, 1, preAds, 0, ads.length - 1);

                                    adPlayCurrent.play();
                                    Start(adPlayCurrent, preAds);
                                } else {
                                    Log.i(TAG, "AdPlayDialog  Start ");

                                    Start(adPlayCurrent, new XMLVastModels.Ad[0]);
                                }
                            } else {
                                // The failed preparation is recorded as empty before the next
                                // banner is tried.
                                adPlayCurrent.collMetrics("empty");
                                checkNext();
                            }
                        });
                    } else {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + "empty");
                        // Records the empty result on the AdPlay from an earlier banner, if there
                        // is one.
                        if (adPlayCurrent != null)
                            adPlayCurrent.collMetrics("empty");
                        checkNext();
                    }
                }
            }

            @Override
            public void onError(int errorCode, Message error) {
                Log.i(TAG, "error: " + errorCode);
                Log.i(TAG, "ADLoadNumber: error:" + errorCode + " url:" + url);
                // redirect codes (3xx) do not move on to the next banner
                if (errorCode < 300 || errorCode >= 400) {
                    // Other codes are recorded against the previous AdPlay, if any, as error_load_
                    // followed by the code.
                    if (adPlayCurrent != null) {
                        adPlayCurrent.collMetrics("error_load_" + errorCode);
                    }
                    checkNext();
                }

            }
        });
    }

    public static AdPlay getPreloadsAdPlay() {
        return preloadsAdPlay;
    }

    /**
     * Static and initially true; playActivity and the return results in finishPlay clear it.
     * cancel_payment opens the EPG only while it is true.
     */
    private static boolean realStart = true;

    /**
     * Destroys the passed AdPlay, resets the play index and hands the remaining ads to AdManager,
     * with place live or archive chosen from position alone. The callback passes the result's
     * ordinal() to finishPlay.
     */
    protected void Start(AdPlay adPlay, XMLVastModels.Ad[] preAds) {
        adPlay.destroy();
        AdPlay.setPlayIndex(0);
        AdManager.instance((EventsActivity) eventsActivity).play(
                playbackObject,
                stream, position == 0 ? "live" : "archive",
                preAds,
                (index) -> finishPlay(index.ordinal())
        );

    }

    public static void setIsActive(boolean isActive) {
        AdStarter.isActive = isActive;
    }

    /**
     * Events are acted on only while isActive; ad_finish_play and on_activity_result pass their
     * param, cast to int, to finishPlay.
     */
    @Override
    protected void onEvent(String action, long param, Intent intent) {
        super.onEvent(action, param, intent);

        if (isActive) {
            switch (action) {
                case "cancel_payment":
                    if (realStart) {
                        this.action("showEPG", 0);
                    }
                    break;
                case "ad_finish_play":
                case "on_activity_result":
                    Log.i(TAG, "on_activity_result:" + param);
                    finishPlay((int) param);
                    break;
                case "deep_start":
                    isActive = false;
                    break;
            }
        }

    }

    /**
     * Every result code first clears isLoad and the AdManager started flag. Payment results reset
     * the last advertising time to 0, a skip fires skip_ad without resuming playback, and
     * hide_dialog only marks isHide.
     */
    private void finishPlay(int arg) {
        isLoad = false;
        AdManager.setStarted(false);

        Log.i(TAG, "finishPlay: " + arg + " v: " + ActivityResult.getValue(arg));
        long period;

        switch (ActivityResult.getValue(arg)) {
            case ad_start_payment:
                AdManager.setLastTimeAdvertising(0);
                playbackVideo(false);
                break;
            case ad_return_skip:
                realStart = false;
                Log.i(TAG, "ad_return_skip");
                AdManager.setLastTimeAdvertising(0);
                action("skip_ad", 0);
                break;
            case ad_return_empty:
                realStart = false;
                // Back-dates the last advertising time by the period in seconds minus 5 s, using
                // 200 s when the stream has no adLinks, e.g. a period of 300 gives 295000 ms. Only
                // this case resumes playback with empty set to true.
                period = (this.stream.adLinks == null ? 200 : this.stream.adLinks.period) * 1000L - 5000L;
                AdManager.setLastTimeAdvertising(System.currentTimeMillis() - period);
                Log.i(TAG, "ad_return_empty");
                playbackVideo(true);
                break;
            case ad_return:
                realStart = false;
                Log.i(TAG, "ad_return");
                // A shown ad stamps the current time.
                AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                playbackVideo(false);
                break;
            case hide_dialog:
                isHide = true;
                break;
            case start_payment:
                AdManager.setLastTimeAdvertising(0);
                break;
            // Any other code gets the same back-dating as ad_return_empty but resumes with empty
            // set to false.
            default:
                period = (this.stream.adLinks == null ? 200 : this.stream.adLinks.period) * 1000L - 5000L;
                AdManager.setLastTimeAdvertising(System.currentTimeMillis() - period);
                Log.i(TAG, "ad_return_empty");
                playbackVideo(false);
                break;
        }
    }

    /**
     * Resumes the video after a break. A channel is set as the live current channel and
     * restart_playback_continue is broadcast; content is handed to startPlayBack with the flag;
     * other object types resume nothing here. The parameter shadows the empty field.
     */
    private void playbackVideo(boolean empty) {
        Log.i(TAG, "playbackVideo");
        if (minDelay) {
            long period = (this.stream.adLinks == null ? 200 : this.stream.adLinks.period) * 1000L - 5000L;
            AdManager.setLastTimeAdvertising(System.currentTimeMillis() - period);
        }

        if (this.playbackObject instanceof ChannelList) {

            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
            if (this.playbackObject instanceof ChannelList)
                ChannelList.setCurrent((ChannelList) this.playbackObject);
            GlobalVar.GlobalVars().action("restart_playback_continue", 0);
        }
        // Nothing happens for content when no callback is stored; playActivity does not set one,
        // so an earlier callback may still be in place.
        if (this.playbackObject instanceof Content)
            if (startPlayBack != null)
                startPlayBack.finish(empty);
    }
}
