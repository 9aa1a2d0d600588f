/*
 * Runs a queue of video advertisements for a place in playback, such as live, pre-roll or
 * post-roll, and reports the outcome to a listener. A caller invokes one of the public play
 * overloads with the playback object, the stream's ad links and the place. The manager picks that
 * place's banner list, plays any preloaded VAST ads first through AdPlay, then fetches each banner
 * URL through VastLoader and plays the ads it returns. This goes on until the banners run out or
 * AdPlay's play count reaches maxAdvertising. Events received in onEvent (finish, cancel, skip,
 * payment, load error) move the loop forward or end it, and complete tears down the current AdPlay
 * or dialog. Place, banner index, start flag and last-advertising time are static, so they persist
 * across the single instance that instance returns.
 */
package ag.advertising;

import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AdManager extends Events {
    protected static final String TAG = "AdManager";
    /**
     * Chooses which banner list of AdLinks is played; the private play overloads switch on it, so
     * it must be set before they run.
     */
    private static String currentPlace;
    /**
     * Gates both onEvent and playNext. Only the preload-aware play overload and setStarted set it;
     * the other overloads rely on it already being true.
     */
    protected static boolean isStarted;
    private static AdManager manager;
    /**
     * Position of the next banner in adsList, advanced in playNext and reset to 0 by two of the
     * play overloads.
     */
    private static int adsIndex = 0;
    /**
     * Position of the next ad in adsListLoad, reset to 0 whenever that list is rebuilt.
     */
    private static int adsIndexLoad = 0;
    /**
     * Wall-clock milliseconds compared by advertisingTime; skip sets it to 0 so the next period
     * check passes.
     */
    private static long lastTimeAdvertising = 0;
    /**
     * Being constant true, play(MediaFile) always goes through inner_play_dialog.
     */
    protected final static boolean showDialog = true;
    protected AdPlay.Info info;
    /**
     * Banners for the current place; each holds a URL that is loaded as VAST to yield playable
     * ads.
     */
    private ArrayList<AdLinks.Banner> adsList;
    /**
     * Debounce for payment: set on entry, cleared after 100 ms or when the pay dialog is
     * dismissed.
     */
    protected boolean isSkip = false;
    protected boolean hide = false;
    /**
     * Keeps a second PayDialog from opening while one is showing; cleared in the dialog's dismiss
     * listener.
     */
    protected boolean startPayment = false;
    /**
     * Ads ready to play, filled from preloads and from each loaded banner; consumed in order by
     * playNext.
     */
    private ArrayList<XMLVastModels.Ad> adsListLoad = new ArrayList<>();
    /**
     * Status handed to the listener by collBack: empty at start and after a load error, ad_return
     * once an ad finishes, ad_return_skip after skip.
     */
    private ActivityResult advertisingStatus;
    private AdvertisingEventsListener advertisingEventsListener;
    private AdPlay adPlayCurrent;
    private AdPlayDialog adPlayDialog;
    private AdLinks adLinks;
    private DataObject playbackObject;
    private QuickPackets[] quickPackets;
    /**
     * Banner whose VAST response is being played; passed to every AdPlay created from that
     * response.
     */
    private AdLinks.Banner currentBanner;

    /**
     * The first call builds the manager; later calls rebind the same object to the new activity
     * through onCreate, so all fields carry over.
     */
    public static AdManager instance(EventsActivity eventsActivity) {
        if (manager == null)
            manager = new AdManager(eventsActivity);
        else
            manager.onCreate(eventsActivity);
        return manager;
    }

    public AdManager(EventsActivity eventsActivity) {
        super(eventsActivity);
    }

    /**
     * Clears the banner index but neither sets isStarted nor resets AdPlay's play index, and
     * queues no preloads; the private overload then calls playNext.
     */
    public void play(DataObject playbackObject, Stream stream, String place, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.playbackObject = playbackObject;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        currentPlace = place;
        setAdsIndex(0);
        play(stream.adLinks, new XMLVastModels.Ad[]{});

    }

    /**
     * Keeps the current banner index and hands control to the supplied AdPlay instead of playNext.
     */
    public void play(ChannelList channel, Stream stream, String place, XMLVastModels.Ad[] preloadsAd, AdPlay adPlay, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.playbackObject = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        currentPlace = place;
        play(stream.adLinks, preloadsAd, adPlay);
    }

    public static boolean isStarted() {
        return isStarted;
    }

    public static void setStarted(boolean isStarted) {
        AdManager.isStarted = isStarted;
    }

    /**
     * Marks the manager started and resets AdPlay's play index so the maxAdvertising limit counts
     * from zero. A preloaded AdPlay from AdStarter is adopted and attached to this activity;
     * otherwise the preloaded ads, if any, are queued.
     */
    public void play(DataObject playbackObject, Stream stream, String place, XMLVastModels.Ad[] preloadsAd, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        isStarted = true;
        this.playbackObject = playbackObject;
        this.quickPackets = null;
        AdPlay.setPlayIndex(0);
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = ActivityResult.ad_return_empty;
        currentPlace = place;
        adPlayCurrent = AdStarter.getPreloadsAdPlay();
        setAdsIndex(0);
        if (adPlayCurrent != null) {
            adPlayCurrent.addCalls(eventsActivity);
            play(stream.adLinks, preloadsAd, adPlayCurrent);
        } else if (preloadsAd != null)
            play(stream.adLinks, preloadsAd);
        else {
            play(stream.adLinks, new XMLVastModels.Ad[]{});
        }

    }

    @Override
    protected void onEvent(String key, long value, Intent intent) {
        // Every event is ignored until isStarted is true.
        if (isStarted)
            switch (key) {
                case "ad_info":
                    info = (AdPlay.Info) intent.getSerializableExtra("obj");
                    break;
                case "on_activity_result":
                    // Only a hide_dialog result sets the flag; startPayment clears it again.
                    if (value == ActivityResult.hide_dialog.index())
                        hide = true;
                    break;
                case "adv_complete":
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        // The activity result is set before complete so the caller of that
                        // activity sees ad_return.
                        activity.setResult(ActivityResult.ad_return.index());
                        Log.i(TAG, "adv_complete: " + ActivityResult.ad_return.index());
                    }
                    complete();
                    break;
                case "adv_cancel":
                    // With an active AdPlay the cancel is delegated to it; the queue is completed
                    // directly only when none exists.
                    if (adPlayCurrent != null)
                        adPlayCurrent.cancel();
                    else
                        complete();
                    break;
                case "adv_error_load":
                    // A load error reports empty even if earlier ads were played.
                    advertisingStatus = ActivityResult.ad_return_empty;
                    complete();
                    break;
                case "ad_payment":
                    payment();
                    break;
                case "ad_skip_coll":
                    skip();
                    break;
                case "pay_auth":
                    adPlayDialog = null;
                    break;
                case "ad_play_file":
                    play((XMLVastModels.MediaFile) intent.getSerializableExtra("obj"));
                    break;
                case "ad_finish":
                    // At least one ad finished, so the status becomes ad_return; the spent AdPlay
                    // is destroyed before playNext builds the next one.
                    advertisingStatus = ActivityResult.ad_return;
                    if (adPlayCurrent != null) {
                        adPlayCurrent.destroy();
                        adPlayCurrent = null;
                    }
                    playNext();
                    break;
            }
    }

    /**
     * Broadcasts adv_cancel, clears the last advertising time so advertisingTime returns true next
     * time, and completes 10 ms later on the handler.
     */
    protected void skip() {
        advertisingStatus = ActivityResult.ad_return_skip;
        action("adv_cancel", 0L);
        setLastTimeAdvertising(0);
        new Handler().postDelayed(this::complete, 10);
    }

    protected void payment() {
        // Ignores repeated ad_payment events arriving within 100 ms of each other.
        if (isSkip) return;
        isSkip = true;
        new Handler().postDelayed(() -> isSkip = false, 100);
        action("ad_pause", 0L, null);
        // The offer metric is recorded under a channel or content key according to the playback
        // object's type.
        if (playbackObject != null && playbackObject instanceof ChannelList)
            Metrics.event("pay_channel_ad", ((ChannelList) playbackObject).getId(), "", "offer");
        if (playbackObject != null && playbackObject instanceof Content)
            Metrics.event("pay_content_ad", ((Content) playbackObject).getId(), "", "offer");
        startPayment();
    }


    /**
     * Does nothing without a current activity. On dismiss a cancelled dialog resumes the ad with
     * ad_resume; otherwise ad_pay_ok is broadcast.
     */
    private void startPayment() {
        hide = false;
        if (WinTools.getActivity() != null) {
            if (startPayment) return;
            startPayment = true;
            action("ad_pause", 0L, null);
            PayDialog dialog = new PayDialog(WinTools.getActivity());
            if (playbackObject != null && playbackObject instanceof ChannelList)
                dialog.setChannelList((ChannelList) playbackObject, 0);
            if (playbackObject != null && playbackObject instanceof Content) {
                dialog.setContent((Content) playbackObject);
                dialog.setShowContent(true);
            }
            // Content display is enabled for every playback type, not just Content.
            dialog.setShowContent(true);
            dialog.show();
            dialog.setOnDismissListener(di -> {
                isSkip = false;
                startPayment = false;
                if (dialog.isCancel())
                    action("ad_resume", 0L, null);
                else
                    action("ad_pay_ok", 0L);
            });

        }
    }

    protected void play(XMLVastModels.MediaFile mediaFile) {
        if (showDialog)
            inner_play_dialog(mediaFile);
        else
            inner_play(mediaFile);
    }

    /**
     * Broadcasts the media file to the player and, if quick packets exist, the first of them.
     */
    protected void inner_play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "inner_play: " + mediaFile);
        action("play_file", 0, mediaFile);
        if (quickPackets != null && quickPackets.length > 0)
            action("play_quick_packets", 0, quickPackets[0]);
    }

    protected void inner_play_dialog(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "inner_play_dialog isStarted:" + isStarted + " fullScreen: " + ScreenState.isFullScreen());
        GlobalVar.GlobalVars().action("hide_epg_quick", 0L);
        // Playback in the dialog is skipped when the manager is stopped or the screen is not full
        // screen; the EPG quick panel is hidden either way.
        if (!isStarted || !ScreenState.isFullScreen()) return;
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);
        // A single dialog is reused for the whole queue: the first file creates and shows it,
        // later files only swap file, packets and info.
        if (adPlayDialog == null) {
            if (eventsActivity != null) {
                adPlayDialog = new AdPlayDialog(eventsActivity);
                adPlayDialog.setInfo(adPlayCurrent == null ? null : adPlayCurrent.info);
                adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);
                adPlayDialog.setMediaFile(mediaFile);
                adPlayDialog.setPackets(quickPackets);
                // On dismiss the player is paused, AdStarter is marked active and, 100 ms later,
                // ad_finish_play carries the dialog's result.
                adPlayDialog.setOnDismissListener(di -> {
                    Log.i(TAG, "onDismiss");
                    action("player_pause", 0L);
                    AdStarter.setIsActive(true);
                    new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("ad_finish_play", ((AdPlayDialog) di).getResult()), 100);
                });
                if (adLinks != null)
                    adPlayDialog.setAllowDisable(adLinks.allow_disable);
                adPlayDialog.show();
            }
        } else {
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.play(mediaFile);
            adPlayDialog.setInfo(adPlayCurrent == null ? null : adPlayCurrent.info);
            adPlayDialog.setClickInfo(adPlayCurrent == null ? null : adPlayCurrent.clickInfo);
            if (!adPlayDialog.isShowing())
                adPlayDialog.show();
        }
    }

    /**
     * Banner list chosen by place, with unknown places falling back to pre_roll. The given AdPlay
     * is started directly, and adsIndex is left untouched.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] preloadsAd, AdPlay adPlay) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1L);
        switch (currentPlace) {
            case "live": {
                adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            }
            case "vod_pre_roll": {
                adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            }
            case "vod_post_roll": {
                adsList = new ArrayList<>(Arrays.asList(adLinks.post_roll));
                break;
            }
            case "vod_middle_roll": {
                adsList = new ArrayList<>(Arrays.asList(adLinks.middle_roll));
                break;
            }
            case "vod_post_pause_roll": {
                adsList = new ArrayList<>(Arrays.asList(adLinks.post_pause_roll));
                break;
            }
            default: {
                adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            }
        }
        Log.i(TAG, " ADLoadNumber: size2:" + (adLinks.pre_roll == null ? 0 : adLinks.pre_roll.length));
        // A null preload array becomes an empty queue.
        adsListLoad = preloadsAd == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(preloadsAd));
        adsIndexLoad = 0;
        adPlay.play();
    }

    private void play(AdLinks adLinks, XMLVastModels.Ad[] preloadsAd) {
        // A missing AdLinks becomes an empty one, and a null array for the place leaves adsList
        // empty; playNext then completes at once unless preloads exist.
        if (adLinks == null) adLinks = new AdLinks();
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1L);
        adsList = new ArrayList<>();
        switch (currentPlace) {
            case "live": {
                if (adLinks.pre_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            }
            case "vod_pre_roll": {
                if (adLinks.pre_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
                break;
            }
            case "vod_post_roll": {
                if (adLinks.post_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.post_roll));
                break;
            }
            case "vod_middle_roll": {
                if (adLinks.middle_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.middle_roll));
                break;
            }
            case "vod_post_pause_roll": {
                if (adLinks.post_pause_roll != null)
                    adsList = new ArrayList<>(Arrays.asList(adLinks.post_pause_roll));
                break;
            }
        }

        // Callers pass an empty array rather than null here.
        adsListLoad = new ArrayList<>(Arrays.asList(preloadsAd));
        adsIndexLoad = 0;
        Log.i(TAG, " ADLoadNumber: size:" + adsList.size() + " adsIndexLoad: " + adsIndexLoad);
        playNext();
    }

    /**
     * Key events stay blocked until the VAST response arrives and are released 200 ms after
     * onLoad. Every ad in the response is appended to the queue and playNext plays them; a null
     * response appends nothing, so playNext moves to the next banner. A load error or a
     * NullPointerException broadcasts adv_error_load, which onEvent turns into an empty status and
     * completion.
     */
    private void playBanner(AdLinks.Banner banner) {
        WinTools.blockKeyEvents(true);
        try {
            Log.i(TAG, "place: " + getCurrentPlace() + " channel: " + (playbackObject == null ? 0 : playbackObject.getId()));
            Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), playbackObject == null ? 0 : playbackObject.getId());
            // The banner URL is passed through UniqueManager before loading.
            String url = UniqueManager.updateUrl(banner.url);
            Log.i(TAG, "AdPlayDialog  play: " + url);
            VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
                @Override
                public void onLoad(XmlData result) {
                    new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 200);
                    if (result == null) {
                        Log.i(TAG, "AdPlayDialog  ads: 0");
                        Metrics.advertisement("0", "load_0", getCurrentPlace(), getAdsIndex(), playbackObject == null ? 0 : playbackObject.getId());
                    } else {
                        Metrics.advertisement("0", "load_" + result.getAds().length, getCurrentPlace(), getAdsIndex(), playbackObject == null ? 0 : playbackObject.getId());
                        Log.i(TAG, "AdPlayDialog  ads: " + result.getAds().length);
                        Collections.addAll(adsListLoad, result.getAds());
                    }
                    if (result != null)
                        if (result.getAds().length > 0)
                            Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + result.getAds()[0].id);
                    playNext();
                }

                @Override
                public void onError(int code, Message error) {
                    Log.i(TAG, "AdPlayDialog:  error: " + code);
                    Metrics.advertisement("0", "load_error_" + code, getCurrentPlace(), getAdsIndex(), playbackObject == null ? 0 : playbackObject.getId());
                    GlobalVar.GlobalVars().action("adv_error_load", 1L);
                }
            });
        } catch (NullPointerException e) {
            GlobalVar.GlobalVars().action("adv_error_load", 1L);
            e.printStackTrace();
        }

    }

    public static void setCurrentPlace(String currentPlace) {
        AdManager.currentPlace = currentPlace;
    }

    public static String getCurrentPlace() {
        return currentPlace;
    }

    /**
     * Destroys the current AdPlay. With a dialog open, dismissing it fires its dismiss listener,
     * which reports through ad_finish_play. Without one, the listener is notified directly, and
     * ad_finish_play with the skip index is posted when AdPlayActivity is in front.
     */
    private void complete() {
        action("pbLoading", 0L);
        Log.i(TAG, "complete");
        // Passes the current value back, so the stored time stays unchanged.
        setLastTimeAdvertising(lastTimeAdvertising);
        if (adPlayCurrent != null) {
            adPlayCurrent.destroy();
            adPlayCurrent = null;
        }
        if (adPlayDialog != null) {
            AdStarter.setIsActive(true);
            Log.i(TAG, "adPlayDialog setResult:" + adPlayDialog.getResult());
            adPlayDialog.dismiss();
            adPlayDialog = null;
        } else {
            collBack();
            if (WinTools.getActivity() instanceof AdPlayActivity) {
                AdStarter.setIsActive(true);
                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("ad_finish_play", ActivityResult.ad_return_skip.index()), 10);
            }
        }
    }

    /**
     * The listener runs on the UI thread of the current activity; with no current activity it is
     * not called.
     */
    private void collBack() {
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (advertisingEventsListener != null) {
                    advertisingEventsListener.onComplete(advertisingStatus);
                }
            });
        }
    }

    /**
     * Drains the ad queue one ad at a time, each in a fresh AdPlay. When the queue is empty, the
     * next banner is loaded if one remains and AdPlay's play count is below maxAdvertising;
     * otherwise adv_complete is broadcast and complete follows 10 ms later. Example: three
     * banners, each returning one ad, and a high enough limit: banners 0, 1 and 2 load in turn as
     * each ad finishes. After the third, adsIndex is 3, which is not below 3, so the queue
     * completes.
     */
    private void playNext() {
        if (!isStarted) return;
        if (adsIndexLoad < adsListLoad.size()) {
            XMLVastModels.Ad ad = adsListLoad.get(adsIndexLoad++);
            if (adPlayCurrent != null)
                adPlayCurrent.destroy();
            adPlayCurrent = new AdPlay(ad, currentBanner, eventsActivity, (playbackObject == null ? 0 : playbackObject.getId()));
            adPlayCurrent.play();
        } else {
            Log.i(TAG, "ADLoadNumber: adv_complete: " + adsIndex + " of " + adsList.size() + " getPlayIndex: " + AdPlay.getPlayIndex());
            if (adLinks != null && adsIndex < adsList.size() && AdPlay.getPlayIndex() < adLinks.maxAdvertising) {
                Log.i(TAG, "ADLoadNumber: adsIndex: " + adsIndex);
                currentBanner = adsList.get(adsIndex++);
                new Handler().postDelayed(() -> playBanner(currentBanner), 10);
            } else {
                Log.i(TAG, "ADLoadNumber: adv_complete: " + adsIndex + " of " + adsList.size());
                Log.i(TAG, "ADLoadNumber: getPlayIndex: " + AdPlay.getPlayIndex() + " of " + (adLinks == null ? 0 : adLinks.maxAdvertising));
                Log.i(TAG, "adv_complete:" + adsIndex + " of " + (adLinks == null ? 0 : adsList.size()));
                action("adv_complete", 0L, null);
                new Handler().postDelayed(this::complete, 10);
            }

        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    public static void setAdsIndex(int adsIndex) {
        AdManager.adsIndex = adsIndex;
        Log.i(TAG, "ADLoadNumber: adsIndex " + adsIndex);
    }

    /**
     * The logged diff is the offset from now in seconds, negative for past times.
     */
    public static void setLastTimeAdvertising(long time) {
        Log.i(TAG, "period: set lastTimeAdvertising = " + time + " diff:" + ((time - System.currentTimeMillis()) / 1000));
        lastTimeAdvertising = time;
    }

    /**
     * True only when more whole seconds than periodTime have passed. Example: period 100 and last
     * ad 100 999 ms ago gives diff 100, so false; 101 000 ms gives 101, so true. After skip stores
     * 0, diff is seconds since the epoch, so the check passes.
     */
    public static boolean advertisingTime(long periodTime) {
        long diff = ((System.currentTimeMillis() - lastTimeAdvertising) / 1000);
        Log.i(TAG, "period: diff " + diff + " lastTimeAdvertising:" + lastTimeAdvertising + " period: " + periodTime + " ad show:" + (diff > periodTime));
        return diff > periodTime;
    }

    public static long getLastTimeAdvertising() {
        return lastTimeAdvertising;
    }

    /**
     * Receives the final status once per completed queue without a dialog, through collBack.
     */
    public interface AdvertisingEventsListener {
        void onComplete(ActivityResult status);
    }

    public enum AdvertisingStatus {
        ok, empty, none, field, skip
    }

}
