/*
 * Drives a leanback preview panel. Events reaching onEvent choose a DataObject, preSelectObject
 * and showObject decide when it becomes current, and show dispatches it by class through
 * RunSelector to a handler for promotions, content, channels, categories or history items. Those
 * handlers fill the title, description and background views and may start channel, library or
 * trailer playback after a delay. The fields startObject, preSelectObject and currentObject hold
 * the shared selection state, and delayed Handler tasks and playback callbacks recheck
 * currentObject so they drop work for a selection that has moved on or been cleared. onCreateView
 * must run before any event arrives, because the handlers use the views it binds.
 */
package ag.a24h._leanback.activities.fragments.preview;

import ag.a24h.R;
import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail.Row;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ImageShow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PreviewFragment extends Base24hFragment {

    protected static final String TAG = "PreviewFragment";
    /**
     * Object whose preview was last started or queued; showObject compares against it to skip
     * re-showing the same selection, and preSelectObject treats null as "show immediately".
     */
    protected DataObject startObject;
    /**
     * Latest object handed to preSelectObject; the delayed show compares it by identity, so a
     * newer pre-selection cancels an older pending one.
     */
    protected DataObject preSelectObject;
    /**
     * Object whose preview is on screen; most asynchronous callbacks return early unless their
     * object still equals or matches this one by id.
     */
    protected DataObject currentObject;
    /**
     * Millisecond timestamp for the pending delayed show in preSelectObject, which compares
     * elapsed time against it before showing.
     */
    protected long startTime = 0;
    protected FrameLayout hidePreview;
    protected TextView title;
    protected TextView subTitle;
    protected TextView property;
    protected TextView bigTitle;
    protected TextView description;
    protected FrameLayout productPreview;
    protected LinearLayout contentView;
    protected LinearLayout allProperty;
    protected ImageView productPreviewSrc;
    /**
     * Programme shown for the current channel; upDateSchedule reloads it once its end time has
     * passed.
     */
    private ScheduleContent currentScheduleContent;
    protected PreviewStack previewStack;
    protected RunSelector runSelector = new RunSelector();
    protected ImageView fide;
    protected ImageView logoPromo;
    protected TextView age;
    /**
     * Key from the last "start_play" event; while it is non-zero, showContent does not force the
     * preview image visible.
     */
    protected long play_channel_id = 0;
    /**
     * Last content passed to showContent; playChannel reads its ageAccess before starting
     * temporary playback.
     */
    protected Content showContent;

    public interface RunShow{
        /**
         * temp is true when the object is selected for possible playback rather than only
         * displayed.
         */
        void show(DataObject obj, boolean temp);
    }

    public class RunSelector {
        /**
         * Maps a concrete model class to its handler; get walks the superclass chain of the object
         * to find an entry.
         */
        private final HashMap<Class<?>, RunShow> mClassMap = new HashMap<>();
        public void add(Class<?> c, RunShow show) {
            mClassMap.put(c, show);
        }
        public RunSelector() {
            add(Promotion.class, (obj, temp) -> startPromotion((Promotion) obj, temp));
            add(Content.class, (obj, temp) -> startContent((Content) obj, temp));
            add(ChannelList.class, (obj, temp) -> startChannel((ChannelList) obj, temp));
            add(CategoryList.class, (obj, temp) -> startCategory((CategoryList) obj));
            add(History.class, (obj, temp) -> startHistory((History) obj, temp));
        }

        protected void startCategory(CategoryList category) {
            action("stop_play", 0);
            mMainView.setVisibility(View.VISIBLE);
            bigTitle.setVisibility(View.VISIBLE);
            bigTitle.setText(category.name);
        }

        protected void startPromotion(Promotion b, boolean temp) {
            // Clears the previous image and marks that nothing will play before the promotion
            // layout is built.
            productPreviewSrc.setImageDrawable(null);
            WillPlay.set(false);

            if (b.background != null && b.background.src != null) {
                String url = b.background.getUrl(1280, 720);
                Log.i(TAG, "background:" + url);
                // Background promotions load with Picasso's default fade, and every other kind
                // loads with noFade.
                boolean byPass = b instanceof Row.PromotionBackground;
                if (byPass)
                    ImageShow.load(url).priority(Picasso.Priority.HIGH).into(productPreviewSrc);
                else
                    ImageShow.load(url).noFade().priority(Picasso.Priority.HIGH).into(productPreviewSrc);

                productPreview.setVisibility(View.VISIBLE);
                showFide();
                contentView.findViewById(R.id.ratings).setVisibility(View.GONE);
                description.setText((b.description == null) ? "" : b.description);
                // The promotion layout uses a full 1280x720 scaled frame, unlike the 900x506 frame
                // that showContent sets.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
                layoutParams.width = GlobalVar.scaleVal(1280);
                layoutParams.height = GlobalVar.scaleVal(720);
                productPreview.setLayoutParams(layoutParams);
                fide.setAlpha(0.7f);
                // Branded-button promotions hide the text rows and may show a graphic logo sized
                // from the tvWidthPT and tvHeightPT of graphicTitle.
                if (b instanceof Row.PromotionBrandedButton) {
                    fide.setAlpha(0.7f);
                    layoutParams = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
                    layoutParams.width = GlobalVar.scaleVal(1280);
                    layoutParams.height = GlobalVar.scaleVal(720);
                    productPreview.setLayoutParams(layoutParams);

                    title.setVisibility(View.GONE);
                    subTitle.setVisibility(View.GONE);
                    property.setText("");
                    property.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    contentView.animate().alpha(1).setDuration(500).start();
                    if (b.graphicTitle != null) {
                        logoPromo.setVisibility(View.VISIBLE);

                        logoPromo.getLayoutParams().width = GlobalVar.scaleVal(b.graphicTitle.tvWidthPT);
                        logoPromo.getLayoutParams().height = GlobalVar.scaleVal(b.graphicTitle.tvHeightPT);
                        ImageShow.load(b.graphicTitle.getValue()).noFade().priority(Picasso.Priority.HIGH).into(logoPromo);
                    }
                } else if (!(b instanceof Row.PromotionCollectionVertical
                        || byPass
                        || b instanceof Row.PromotionPromoWide)) {
                    bigTitle.setText(b.name);
                }
                mMainView.setVisibility(View.VISIBLE);
            } else if (!(b instanceof Row.PromotionCollectionVertical
                    || b instanceof Row.PromotionBackground
                    || b instanceof Row.PromotionPromoWide
            )) {
                bigTitle.setText(b.name);
            }

            // Only a "last_channel" destination keeps playback; every other promotion stops it.
            if (b.destination == null || b.destination.type == null || !b.destination.type.equals("last_channel")) {
                action("stop_play", 0);
            } else {
                bigTitle.setText("");
                showFide();
                ChannelList channel = Profiles.getChannel();
                // Uses the profile's channel, and falls back to the destination id when there is
                // none, so a profile channel with id 5 wins over a destination id of 9.
                long playChannelId = ((channel == null) ? 0 : channel.id);
                if (playChannelId == 0) playChannelId = b.destination.getId();
                ChannelList channelList = ChannelList.get(playChannelId);
                if (channelList != null) {
                    // Setting currentObject first is required, because startChannel returns at
                    // once unless the channel equals currentObject.
                    currentObject = channelList;
                    startChannel(channelList, temp);
                }
            }
        }

        public void startContent(Content content, boolean temp) {
            Log.i(TAG, "hideFader:1");
            // Drops the call if the selection changed while it was queued.
            if (!content.equals(currentObject))
                return;
            showFide();
            showContent(content, temp);
        }


        /**
         * не отображаемый вызов проигрывания телеканала
         *
         * @param channel
         * @param temp
         */
        public void playChannel(ChannelList channel, boolean temp) {
            // Starts from offset 0, which the other overload passes to startPlayBack as the start
            // time.
            playChannel(channel, 0, temp);
        }

        /**
         * проигрываем канал с указанного времени
         *
         * @param channel
         * @param timeout - время начала воспроизведения
         * @param temp
         */
        public void playChannel(ChannelList channel, long timeout, boolean temp) {
            // Does nothing when the fragment is detached, the channel is null, or
            // PreviewType.current() is false.
            if (getActivity() == null
                    || channel == null
                    || !PreviewType.current()
            )
                return;

            // Avoids restarting a channel that is already current and playing.
            if (ChannelList.getCurrent() != null
                    && ChannelList.getCurrent().getId() == channel.getId()
                    && PlaybackManagerFragment.isPlay())
                return;

            action("stop_play", 0);
            // With temp false the method only stops playback and starts nothing.
            if (temp) {
                // Content that failed its age check blocks temporary channel playback.
                if (showContent != null && !showContent.ageAccess())
                    return;
                channel.startPlayBack(timeout, true,
                        Content.getCurrent(), null, answer -> {
                        // The callback can arrive after the selection was cleared or changed; a
                        // null selection cancels the object, and a different selection makes the
                        // answer ignored.
                        if (currentObject == null) {
                            action("cancel_object", 0);
                            return;
                        }
                        if (!channel.equals(currentObject))
                            return;
                        switch (answer) {
                            case ad:
                                // An ad answer opens the object only in full screen, and in the
                                // embedded preview it cancels instead.
                                if (ScreenState.isFullScreen())
                                    action("start_object", channel.getId(), channel);
                                else
                                    action("cancel_object", 0);
                                break;
                            case ok:
                                // A successful start records home as the place playback was
                                // started from.
                                PlayStartStatus.setStatus(PlayStartStatus.home);
                                break;
                            case age:
                            case access:
                                action("cancel_object", 0);
                                break;
                            case error:
                                action("cancel_object", 0);
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.api_error))), 3);
                                break;
                            case blackOur:
                                action("cancel_object", 0);
                                GlobalVar.GlobalVars().info(new Message(new Message.Error("blackOur")), 3);
                                break;
                        }
                });
            }
        }

        /***
         * предпросмотр записи с истории
         */
        public void startHistory(History item, boolean temp) {
            // Like startContent, a stale history item is ignored.
            if (!item.equals(currentObject))
                return;

            action("stop_play", 0);
            WillPlay.set(true);
            if (item.content != null) {
                // Shows the series content with the episode as its schedule, and stops without
                // playing when age access is denied.
                showContent(item.content, new ScheduleContent(item.content, item.contentEpisode), temp);
                if (!item.content.ageAccess())
                    return;
            }

            // A history entry with a schedule is played as a channel, and one without a schedule
            // goes through its library item.
            if (item.schedule != null) {
                ChannelList channel = ChannelList.get(item.schedule.channel_id);
                play_channel_id = 0;
                productPreviewSrc.setImageDrawable(null);
                // A null channel still passes this check, and playChannel then returns on the null
                // channel.
                if (channel == null || channel.ageAccess()) {
                    // Waits the playback timer, then plays only if the same history item is still
                    // current.
                    new Handler().postDelayed(() -> {
                        if (currentObject == null) return;
                        if ((currentObject instanceof History)
                                && (item.getId() == currentObject.getId())
                        ) {
                            Log.i(TAG, "playChannel");
                            // Resumes at the schedule start plus the watched seconds; for example,
                            // a timestamp of 1000 with 300 seconds watched gives 1300.
                            playChannel(channel, (item.schedule.timestamp + item.seconds), temp);
                        }
                    }, TimingManager.getTimerPlayback());
                }
            } else {
                Content content = item.content;
                // An episode is played in place of its series, with the series set as its parent.
                if (item.contentEpisode != null) {
                    content = item.contentEpisode;
                    content.setParent(item.content);
                }
                if (item.library != null) {
                    // Unlike the channel callback, this one does not check currentObject, so it
                    // acts on any answer it receives.
                    item.library.startPlayBack(false, content, false, item.seconds, (answer -> {
                        switch (answer) {
                            case ad:
                               if (ScreenState.isFullScreen())
                                   PreviewFragment.this.action("start_object", item.getId(), item);
                               else
                                   PreviewFragment.this.action("cancel_object", 0);
                               break;
                            case ok:
                                PlayStartStatus.setStatus(PlayStartStatus.home);
                                break;
                            case age:
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.age_access))), 3);
                                break;
                            case error:
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(WinTools.getString(R.string.api_error))), 3);
                                break;
                        }
                    }));
                }
            }
        }

        /**
         * проигрывание канала
         *
         * @param channel
         * @param temp
         */
        public void startChannel(ChannelList channel, boolean temp) {
            if (!channel.equals(currentObject))
                return;

            // Clears the started-channel marker so showContent may show the preview image again
            // until a new "start_play" arrives.
            play_channel_id = 0;
            showFide();
            if (PreviewType.current()) {
                // Delays playback by the timer so quick focus changes do not start a stream for
                // each channel passed over.
                new Handler().postDelayed(() -> {
                    if ((currentObject != null) &&
                            ((currentObject instanceof ChannelList)
                                    && (channel.getId() == currentObject.getId()))
                    ) {
                        WillPlay.set(true);
                        Log.i(TAG, "playChannel");
                        playChannel(channel, temp);
                    } else if (currentObject == null)
                        action("player_pause", 0);
                }, TimingManager.getTimerPlayback());
            }
            // Loads the current programme for the channel whether or not playback was scheduled.
            currentSchedule();
        }

        public RunShow get(Object obj) {
            if (obj != null) {
                RunShow item = null;
                Class c = obj.getClass();
                Log.i(TAG, "getClass: " + c);
                // Tries the exact class first, then each superclass until one matches or the chain
                // ends above Object; interfaces are not checked.
                do {
                    item = mClassMap.get(c);
                    c = c.getSuperclass();
                } while (item == null && c != null);
                return item;
            }
            return null;
        }
    }

    // Render this fragment
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The fields below are bound here, and every later method expects them to be non-null.
        mMainView = inflater.inflate(R.layout.fragment_preview, container, false);
        init();
        previewStack = new PreviewStack();
        // Objects released by the preview stack go back through preSelectObject with a 1000 ms
        // wait.
        previewStack.setCollBack((object) -> preSelectObject(object, 1000));

        runSelector = new RunSelector();
        hidePreview = mMainView.findViewById(R.id.hide_preview);
        subTitle = mMainView.findViewById(R.id.sub_title);
        title = mMainView.findViewById(R.id.content_title);
        bigTitle = mMainView.findViewById(R.id.big_title);
        logoPromo = mMainView.findViewById(R.id.logo_promo);
        contentView = mMainView.findViewById(R.id.content_view);
        description = mMainView.findViewById(R.id.description);
        property = mMainView.findViewById(R.id.property);
        productPreview = mMainView.findViewById(R.id.productPreviewContainer);
        allProperty = mMainView.findViewById(R.id.all_property);
        productPreviewSrc = mMainView.findViewById(R.id.productPreview);
        fide = mMainView.findViewById(R.id.fide);
        age = mMainView.findViewById(R.id.age);
        return mMainView;
    }

    /***
     * настройка видимости свойств
     * @param value - true - отображаем
     */
    protected void allPropertyVisible(boolean value) {
        // Skips the animation when the fragment is no longer attached.
        if (getContext() == null)
            return;
        Log.i(TAG, "descriptionVisible:" + value);
        allProperty.animate().alpha((value) ? 1 : 0).setDuration(500).start();
    }

    /***
     * настройка видимости описания
     */
    protected void descriptionVisible() {
        descriptionVisible(true, false);
    }

    /***
     * настройка видимости описания
     * @param value - true - отображаем
     */
    protected void descriptionVisible(boolean value, boolean fast) {
        if (getContext() == null)
            return;

        Log.i(TAG, "all_property:" + value);
        // A hidden description narrows the title to 420 scaled pixels, and a visible one lets it
        // fill the row.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        layoutParams.width = value ? LinearLayout.LayoutParams.MATCH_PARENT : GlobalVar.scaleVal(420);
        title.setLayoutParams(layoutParams);
        // Hiding the description darkens the fade layer to solid black, and showing it makes the
        // layer transparent.
        fide.setBackgroundColor(getContext().getResources().getColor(value ? R.color.transparent : R.color.background_black));
        // Reloads the content background, since a promotion or channel may have replaced the
        // image.
        if (value && (currentObject instanceof Content)) {
          String url = ((Content) currentObject).getBackground(900, 506);
          if (url.isEmpty())
              productPreviewSrc.setImageDrawable( null );
          else
              ImageShow.load(url).noFade().priority(Picasso.Priority.HIGH).into(productPreviewSrc);
        }

        // While a trailer plays, the preview image stays as it is so it does not cover the video.
        if (value && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer) {
            productPreview.setAlpha(1);
            productPreview.setVisibility(View.VISIBLE);
        }
        description.animate().alpha((!value) ? 0 : 1).setDuration((fast) ? 0 : 500).start();
        // Hiding the description also pauses the player.
        if (!value)
            action("player_pause", 0);
    }

    @Override
    protected void onEvent(String event, long key, Intent data) {
        super.onEvent(event, key, data);
        switch (event) {
            // Clears the selection and re-runs show, which hides the preview because no handler
            // matches null.
            case "hide_second":
                currentObject = null;
                show(true);
                break;
            case "hide_settings":
                if(startObject!=null)
                    action("restore_select_object", startObject.getId(), startObject);
                break;
            case "keyboardFocus":
                // Moves startTime a second ahead, then falls through to the full clear below.
                startTime = System.currentTimeMillis() + 1000;
            case "return_epg":
            case "hide_preview_content":
            // All four events reset the selection state, pause playback and hide both the content
            // and the preview image.
            case "change_page": {
                Log.i(TAG, "clearView: "+ event);
                hidePreviewAll();
                preSelectObject = null;
                startObject = null;
                action("pause_play", 0);
                contentView.setVisibility(View.GONE);
                productPreview.setVisibility(View.GONE);
                productPreviewSrc.setImageDrawable(null);
                showFide();
                hidePreview();
            }
            break;
            case "hide_preview_image": {
                hidePreview();
            }
            break;
            case "start_play":
                if (currentObject != null) {
                    // Stores the key of the object that started, and unless a pack shot is
                    // playing, fades the preview out 1.5 s later if that object is still current.
                    play_channel_id = key;
                    if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot) {
                        DataObject obj = currentObject;
                        new Handler().postDelayed(() -> {
                            hideFader(obj);
                        }, 1500);
                    }
                }
                break;
            case "stop_play":
            case "hide_content":
            case "playState":
            // "stop_play" and "hide_content" always restore the preview image, while "playState"
            // does so only for key 3; for example, a playState with key 2 does nothing.
            if (!(event.equals("playState") && key != 3)){
                if (!ScreenState.isFullScreen())
                    action("pause_play", 0);
                productPreview.setAlpha(1);
                productPreview.setVisibility(View.VISIBLE);
            }
            break;
            case "playback_error":
                playbackError();
                break;
            case "select_object_simple":
                WillPlay.set(false);
                hidePreview();
                showObject((DataObject) data.getSerializableExtra("obj"), false);
                break;
            // Outside full screen, puts the current object into the intent and falls through the
            // following cases, so clearing currentObject lets the same object be pre-selected
            // again.
            case "restart_playback": {
                if (ScreenState.isFullScreen())
                    break;
                data.putExtra("obj", currentObject);
            }
            case "pre_select_object_quick":
                    // Hides the content immediately, then falls through to reset the selection and
                    // to pre_select_object with no delay.
                    contentView.setAlpha(0);
            case "start_object_play":
            case "start_object_epg":
            case "restore_select_object":
                startObject = null;
                // Clearing both markers makes the equals check below fail, so the object is always
                // re-shown.
                currentObject = null;
                contentView.setVisibility(View.VISIBLE);
            case "pre_select_object":
                DataObject data_obj = (DataObject) data.getSerializableExtra("obj");
                // A missing object, or the one already current, is skipped.
                if (data_obj == null || data_obj.equals(currentObject)) {
                    Log.i(TAG, "skip");
                    break;
                }

                action("stop_play", 0);
                WillPlay.set(false);
                Log.i(TAG, "pre_select_object: " + key);
                // The quick variant waits 0 ms and every other one waits 1000 ms.
                preSelectObject(data_obj, (event.equals("pre_select_object_quick"))?0:1000);
                break;
            case "select_object":
                DataObject currentSelect = (DataObject) data.getSerializableExtra("obj");
                // A channel keeps its current status only if it is the live channel now playing;
                // otherwise currentObject is cleared so it is shown again.
                if(currentSelect instanceof ChannelList)
                    if (ChannelList.getCurrent() == null
                            || (currentSelect.getId() != ChannelList.getCurrent().getId())
                            || !ChannelList.getCurrent().isLive()
                    )
                        currentObject = null;

                if (currentSelect == null || !currentSelect.equals(currentObject)) {

                    action("stop_play", 0);
                    if (!PreviewType.current()) {
                        startObject = null;
                        action("stop_play", 0);
                    }

                    contentView.setVisibility(View.VISIBLE);
                    WillPlay.set(false);
                    showObject(currentSelect, true);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    Log.i(TAG, "skip show");
                }
                break;
            case "show_fade":
                showFade();
                break;
            case "description_visible_quick":
                // The quick variant first fades the preview back in, then falls through with fast
                // set to true.
                showFade();
            case "description_visible":
                // A key of 1 means visible and any other value means hidden.
                descriptionVisible((key == 1) ? true : false, (event.equals("description_visible_quick")));
                break;
            case "all_property_visible":
                allPropertyVisible((key == 1) ? true : false);
                break;
            case "progress":
                // Each progress tick checks whether the shown programme has ended.
                upDateSchedule();
                break;
        }
    }

    /**
     * установлен обьект для предпросмотра
     *
     * @param object - обьект предпросмотра
     * @param wait   - время задержки для показа
     */
    protected void preSelectObject(DataObject object, long wait) {
        Log.i(TAG, "preSelectObject: " + object.getId());
        // Background promotions bypass the 600 ms stack delay.
        boolean byPass = object instanceof Row.PromotionBackground;
        // Continues only when the preview stack accepts the object now.
        if (previewStack.show(object, (byPass) ? 0 : 600)) {
            preSelectObject = object;
            // With no pending start the object is shown at once; otherwise the new choice goes
            // through the delay below.
            if (startObject == null) {
                if (!PreviewType.current()) {
                    startObject = null;
                    action("stop_play", 0);
                }

                showObject(object, true);
            } else {
                boolean isDataView = object instanceof DataObjectAdapter.DataView;
                if (isDataView)
                    Log.i(TAG, "preSelectObject: " + ((DataObjectAdapter.DataView) object).object);
                else
                    Log.i(TAG, "preSelectObject: " + object);
                // Background promotions hide the content block before showing.
                if (byPass)
                    contentView.setVisibility(View.GONE);
                // промо показываем сразу, остальное - после задержки
                if (!(object instanceof Promotion)
                        && (!isDataView || !(((DataObjectAdapter.DataView) object).object instanceof Promotion))) {
                    startObject = object;
                    startTime = System.currentTimeMillis();
                    currentObject = object;
                    new Handler().postDelayed(() -> {
                        // Shows the object only if it is still the latest pre-selection and at
                        // least wait minus 10 ms have passed since startTime; with a 1000 ms wait
                        // and startTime moved 400 ms later, dif is about 600, so the show is
                        // skipped.
                        if (preSelectObject == object) {
                            long dif = System.currentTimeMillis() - startTime;
                            Log.i(TAG, "preSelectObject start: " + object.getId() + " dif: " + dif + " obj: " + object.getClass());
                            if (dif > (wait - 10)) {
                                Log.i(TAG, "preSelectObject show");
                                startTime = 0;
                                startObject = null;
                                showObject(object, true);
                            } else {
                                Log.i(TAG, "preSelectObject skip");
                            }
                        } else {
                            Log.i(TAG, "currentObject skip");
                        }
                    }, wait);
                } else {
                    action("stop_play", 0);
                    showObject(object, true);
                }
            }
        }
    }

    /***
     * показать размытие фона
     */
    protected void showFide() {
        // Resets any partial alpha left by the promotion layout.
        fide.setAlpha(1.0f);
        fide.setVisibility(View.VISIBLE);
    }

    // ошибка воспроизведения - показываем превью
    protected void playbackError() {
        productPreview.setAlpha(1);
        productPreview.setVisibility(View.VISIBLE);
    }

    /**
     * установлен обьект для предпросмотра
     *  меняем интерфейс
     *
     * @param currentSelect - обьект предпросмотра
     * @param temp - выделен для возможного запуска
     */
    protected void showObject(DataObject currentSelect, boolean temp) {
        // A selected object removes the placeholder, and a null or unselected object puts it back.
        if (currentSelect != null && temp)
            hidePreview.setVisibility(View.GONE);
        else
            hidePreview();

        Log.i(TAG, "select_object: " + ((currentSelect == null) ? " нет " : currentSelect.getId()) + "");

        // A null selection clears the state and the views and ends here.
        if (currentSelect == null) {
            currentObject = null;
            contentView.setVisibility(View.GONE);
            productPreview.setVisibility(View.GONE);
            productPreviewSrc.setImageDrawable(null);
            hidePreviewAll();
            return;
        }

        // Skips objects already started, except a channel that is no longer the one now playing.
        if (startObject != null &&
                currentSelect.equals(startObject) &&
                (!(currentSelect instanceof ChannelList)
                        || (ChannelList.getCurrent() != null &&
                        currentSelect.getId() == ChannelList.getCurrent().getId())
                )
        ) {
            Log.i(TAG, "skip_channels");
            return;
        }

        // Restores the description and preview to the visible layout before the handler runs.
        descriptionVisible();
        startObject = currentSelect;
        currentObject = currentSelect;
        show(temp);
    }

    private void upDateSchedule() {
        // endTime is in seconds, so it is scaled to milliseconds before comparing with the clock.
        if (currentScheduleContent != null && currentScheduleContent.endTime() * 1000L < System.currentTimeMillis()) {
            currentScheduleContent = null;
            currentSchedule();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the selection makes pending delayed tasks and callbacks no-ops after the
        // fragment pauses.
        currentObject = null;
        WillPlay.set(false);
    }

    /***
     * запрос текущей телепрограммы
     */
    private void currentSchedule() {
            // The schedule is not loaded while the player is full screen.
            if (ScreenState.isFullScreen()) return;
        if (currentObject instanceof ChannelList) {
            Log.i(TAG, "currentSchedule");
            ChannelList channel = ((ChannelList) currentObject);
            Log.i(TAG, "currentSchedule: " + channel.name);
            channel.currentSchedule(new Content.LoaderScheduleContent() {
                @Override
                public void onLoad(Content content, ScheduleContent schedule) {
                    // Ignores results that arrive after another object was selected.
                    if (channel.equals(currentObject)) {
                        productPreviewSrc.setImageDrawable(null);
                        if (!ScreenState.isFullScreen()) currentScheduleContent = schedule;
                        Log.i(TAG, "currentSchedule load");
                        showContent(content, schedule, true);
                        // With no programme, retries in five minutes if the channel is still
                        // selected; otherwise checks again 5 s after the programme ends, so an end
                        // 60 s away schedules a check in 65 s.
                        if (currentScheduleContent == null)
                            new Handler().postDelayed(() -> { if (channel.equals(currentObject)) currentSchedule(); }, 5 * 60 * 1000);
                        else
                            new Handler().postDelayed(() -> upDateSchedule(), ((currentScheduleContent.endTime() * 1000L) - System.currentTimeMillis()) + 5000);
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 3);
                    // A load error also clears the global current schedule and content.
                    ScheduleContent.setScheduleContentCurrent(null);
                    Content.setCurrent(null);
                }
            });
        }
    }

    /***
     * отображаем только задний исчезающий фон
     */
    protected void showFade() {
        Log.i(TAG, "showFade");
        productPreview.animate().alpha(1).setDuration(500).start();
    }

    /***
     * скрываем задний фон
     * @param obj  - обьект перехода - при его переходе на другой - игнорируем действие
     */
    protected void hideFader(DataObject obj) {
        // Compares by id, so the fade is skipped if the selection changed during the delay.
        if(currentObject== null) return;

        if (obj.getId() != currentObject.getId()) return;

        Log.i(TAG, "hideFader:");
        productPreview.animate().alpha(0).setDuration(500).start();
        fide.setAlpha(1);
    }

    /**
     * Запускаем обьект предпросмотра
     * @param temp  - выбран или нет обьект
     */
    private void show(boolean temp) {
        // Resets the title, logo, age and content block before the type handler rebuilds them.
        bigTitle.setText("");
        showFide();
        logoPromo.setVisibility(View.GONE);
        age.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        contentView.setAlpha(0);
        GlobalVar.GlobalVars().hideError(2);
        RunShow run = runSelector.get(currentObject);
        // An object with no registered handler only shows the placeholder.
        if (run == null)
            hidePreview();
        else
            run.show(currentObject, temp);
    }

    /***
     * заглушка на промо
     */
    private void hidePreview() {
        // Hides the product image and shows the placeholder layer.
        productPreview.setVisibility(View.GONE);
        hidePreview.setVisibility(View.VISIBLE);
    }

    /***
     * скрываем все обьекты
     */
    private void hidePreviewAll() {
        // Shows the placeholder without changing the product image.
        hidePreview.setVisibility(View.VISIBLE);
    }

    /**
     * запускаем обьект и его состав
     * @param content обьект данных
     * @param temp  - true - запускаем видео
     */
    protected void showContent(Content content, boolean temp) {
        // Passes no schedule, so the content shows without programme details.
        showContent(content, null, temp);
    }

    /***
     * отображаем то, что запущенно
     *
     * @param content  - обьект данных
     * @param schedule - выбранная передача или разновидность проигрывания
     * @param temp     - true - запускаем видео
     */
    protected void showContent(Content content, ScheduleContent schedule, boolean temp) {
        mMainView.setVisibility(View.VISIBLE);
        // Content previews use a 900x506 scaled frame, and the frame is reset even when content is
        // null.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
        layoutParams.width = GlobalVar.scaleVal(900);
        layoutParams.height = GlobalVar.scaleVal(506);
        productPreview.setLayoutParams(layoutParams);
        productPreview.invalidate();
        showFide();

        if (content == null)
            return;

        showContent = content;
        // Temporary selections load the background, while the rest hide the preview frame.
        if (temp) {
            String url = content.getBackground(900, 506);
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "product preview: " + url);
                // The frame is not forced visible while a channel started through "start_play" is
                // playing.
                if (play_channel_id == 0) {
                    productPreview.setAlpha(1);
                    productPreview.setVisibility(View.VISIBLE);
                }
                ImageShow.load(url).noFade().priority(Picasso.Priority.HIGH).into(productPreviewSrc);
            } else
                productPreviewSrc.setImageDrawable( null );
        } else
            productPreview.setVisibility(View.GONE);

        content.showContent(contentView, schedule);
        // Plays the first trailer only for a Content selection with trailers, when the preview
        // type allows playback.
        if (temp && PreviewType.current() && content.trailers != null && content.trailers.length > 0) {
            if (currentObject != null && (currentObject instanceof Content))
                content.trailers[0].stream(new Stream.LoaderOne() {
                    @Override
                    public void onLoad(Stream object) {
                        // The stream is sent only if the same content, by id, is still selected
                        // when it loads.
                        if (currentObject != null &&
                                content.getId() == currentObject.getId()) {
                            WillPlay.set(true);
                            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                            PlayStartStatus.setStatus(PlayStartStatus.home);
                            GlobalVar.GlobalVars().action("play_stream", 0, object);
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // Errors are reported only while this content is still selected.
                        if (content.equals(currentObject))
                            GlobalVar.GlobalVars().error(error, 4);
                    }
                });
        }
    }
}
