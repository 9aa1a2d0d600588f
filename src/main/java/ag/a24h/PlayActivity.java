/*
 * Full-screen TV playback screen: it opens a channel, an archive moment or a schedule item from
 * the launching intent, hosts the chosen player fragment and shows on-screen controls, the channel
 * guide and dialogs over it. Player fragments and dialogs talk to it through named actions sent
 * with action(), which arrive in call(); remote-control keys are turned into the same action names
 * in dispatchKeyEvent. onPostCreate builds the player and then reads the intent, so playback
 * starts only after the player fragment is in place. onResume starts a 200 ms background tick that
 * hands off to the main thread, hides the controls after 7 s idle and pauses playback after the
 * configured inactivity timeout; onPause stops that tick. idleStart is the idle clock shared by
 * key handling, the controls and the timeout logic.
 */
package ag.a24h;

import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.MoreDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.PlayManDialog;
import ag.a24h.dialog.ScheduleDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.search.SearchActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.Video;
import ag.a24h.v4.player.VideoEXO;
import ag.a24h.v4.player.VideoIJK;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayActivity extends EventsActivity {
    private static final String TAG = PlayActivity.class.getSimpleName();
    private View playControls;
    private PlayManDialog playManDialog;
    private EpgDialog epgDialog;
    /**
     * Time of the last onCreate or accepted onResume, in ms; onResume re-checks the account only
     * when more than one second has passed since this mark.
     */
    private long timeResume = 0;
    /**
     * Last text put in currentTimeView, so showDate only calls setText when the shown minute
     * actually changes.
     */
    private String LastStr = "";
    private Base24hFragment nVideoHolder;
    private View channelNumber;
    private Schedule startSchedule;
    private boolean controlsVisible= true;
    /**
     * Playback position from the "progress" action, in ms, and seek position from "seekChanged",
     * in seconds; showDate multiplies the latter by 1000 before formatting.
     */
    private long nProgress, nProgressSeek;

    private TextView currentTimeView;
    /**
     * Running counter sent with each "epg_show" metrics event.
     */
    private long epg_show = 0;
    private boolean epgIsShow = false, save_show_epg_local = false;   // Локальный флаг - не показывать пыщ-пыщ после показа
    /**
     * Set to 0 when a PLAYBACK or PLAYBACK_CHANNEL intent arrives; playUrl moves it to 1 on the
     * first start and sets the exit_to_play result on the later ones.
     */
    private int checkStart = 0;
    private MoreDialog moreDialog;


    private  long idleStart = 0;                // Попытка обнаружить что пользователь бездействует.

    private boolean timeoutPause = false;       // Есть не активность пользователя
    /**
     * Created while the activity is constructed, so the no-argument Handler is tied to the main
     * looper; each message from the background monitor thread therefore runs updateTimer on the UI
     * thread.
     */
    private final Handler monitorHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    /**
     * Pairs one remote-control key code with the action name that dispatchKeyEvent sends through
     * action() when that key is pressed.
     */
    class keyAction
    {
        private final int key;
        private final String action;
        keyAction(int key, String name)
        {
            this.key = key;
            action = name;
        };

        boolean isAction( int key){ return key == this.key; }
        // выполнить
        String getAction() { return action ;}
    }


    /**
     * Scanned in order by dispatchKeyEvent and the first matching key wins, so every key listed
     * here is consumed before any focused view sees it. TV and MENU both open the guide; DPAD_UP
     * also turns on the save_show_epg preference first.
     */
    private final keyAction [] kayActions = new keyAction []{
            //Поиск
            new keyAction(KeyEvent.KEYCODE_SEARCH, "search"),
            //Настройки
            new keyAction(KeyEvent.KEYCODE_F12, "settings"),
            //Выход
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"),
            //Вперед
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "nextGuide"),
            //Назад
            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prevGuide"),
            //Продолжить
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"),
            //Пауза/воспроизведение
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "togglePlay"),
            new keyAction(KeyEvent.KEYCODE_INFO,"showRPG"),
            //Список каналов
            new keyAction(KeyEvent.KEYCODE_TV, "showEPG"),
            //СПИСОК рулеткой
            new keyAction(KeyEvent.KEYCODE_MENU,"showEPG"),
            //Список каналов
            new keyAction(KeyEvent.KEYCODE_DPAD_UP,"showEPG_UP"),
            //Расписание канала
            new keyAction(KeyEvent.KEYCODE_DPAD_DOWN,"scheduleDialog"),
    };

    /**
     * Any OutOfMemoryError or RuntimeException during layout inflation closes the screen instead
     * of leaving it half built. The result defaults to none until playback of a schedule changes
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Metrics.page("play", String.valueOf(init_count++));
            timeResume=System.currentTimeMillis();
            idleStart=System.currentTimeMillis();

            setContentView(R.layout.activity_play);
            channelNumber = findViewById(R.id.Number_fragment);

            currentTimeView = findViewById(R.id.currentTimeView);
            playControls = findViewById(R.id.playControls);

            epgDialog = new EpgDialog(PlayActivity.this);

            final View drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.setOnLongClickListener(v -> {
                action("seek_bar_long", 0);
                return true;
            });
            setResult(ActivityResult.none.index());
        }
        catch (OutOfMemoryError e)
        {
            finish();
        }
        catch (RuntimeException e)
        {
            finish();
        }
    }
    // Показываем время
    private void showDate()
    {
        // Live playback with seek mode 0 shows the wall clock; otherwise the position is shown,
        // taken from nProgress (ms) in seek mode 0 and from nProgressSeek (seconds, hence the ×
        // 1000) in any other mode.
        try{
            if (null == currentTimeView)
                return;

            String dateTime = "";
            if (Channel.bPlaybackLive && DataMain.instance().getSeekMode()==0)
                dateTime = TimeFunc.timeShort().format(System.currentTimeMillis());
            else
            {
                long time = DataMain.instance().getSeekMode()==0 ? nProgress : nProgressSeek * 1000;
                // выводим время
                dateTime = TimeFunc.timeShort().format(time);
            }
            // Если не изменилась строка не меняем вигет
            if (!LastStr.equals(dateTime))
            {
                currentTimeView.setText(dateTime);
                LastStr = dateTime;
            }
        }
        catch (NullPointerException | OutOfMemoryError | ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }

    // Показать управление с экрана
    private void showControls()
    {
        // Если показано ЕПГ не дадим ничего делать
        if (epgDialog.isShowing())
            return;

        // Marking the controls visible, notifying the seek bar with state 1 and restarting the
        // idle clock together give the user a fresh 7 s before updateTimer hides them again.
        if (null!=playControls)
            playControls.setVisibility(View.VISIBLE);
        controlsVisible = true;
        action("seek_bar_state",1);
        idleStart = System.currentTimeMillis();
    }
    // Спрятать управление с экрана
    private void hideControls()
    {
        // Besides hiding the panel and sending seek bar state 0, focus is moved back to the root
        // layout 100 ms later so remote keys keep reaching dispatchKeyEvent after the controls
        // vanish.
        Log.i(TAG, "hideControls");
        if (null!=playControls)
            playControls.setVisibility(View.GONE);
        controlsVisible = false;
        action("seek_bar_state",0);

        // Возвращаем фокус на основной layout
        final Handler handler= new Handler();
        handler.postDelayed(() -> {
            View view = findViewById(R.id.drawer_layout);
            view.requestFocus();
        },100);
    }

    /**
     * Opens the channel schedule dialog, but not while the guide is flagged as open and not when
     * no current guide entry exists.
     */
    private void scheduleDialog() {
        //Не давать показывать много окон.
        if (epgIsShow)
            return;

        if (null == DataMain.instance().getGuide())
            return;

         hideControls();

        try {
            new ScheduleDialog(PlayActivity.this).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEpg()
    {
        // epgIsShow stays true until a "hide_epg" action clears it, which also blocks
        // scheduleDialog. The dialog is shown 500 ms after the controls are hidden; on dismissal
        // the view is restored, and with no current channel the screen closes.
        epgIsShow = true;
        hideControls();
        final Handler handler= new Handler();
        handler.postDelayed(() -> {
            try {
                epgDialog.show();
                Metrics.event("epg_show", epg_show++ );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        },500);
        epgDialog.setOnDismissListener(di -> {
            restoreView();
            if (Channel.current == null)
                finish();

            Metrics.back("play", String.valueOf(init_count++));
        });
    }

    /**
     * Receives the named actions sent with action() by this activity, its fragments and dialogs;
     * the base class handles each action first.
     */
    @Override
    public void call(String action, long param, JObject par)
    {
        super.call(action, param, par);
        switch(action)
        {
            case "progress":
            {
                // Position in ms; it drives both the history save and the clock.
                nProgress = param;
                // Сохраняем историю просмотра передачи
                saveHistory(param);
                showDate();
                break;
            }
            case "seekChanged":
            {
                // A zero seek value is ignored and returns without showing the date.
                if (param == 0)
                    return;
                nProgressSeek = param;
                if (DataMain.instance().getSeekMode() != 0)
                    showDate();
                break;
            }
            case "seek_bar_long":
            {
                exitActionDialog();
                break;
            }
            case "showSettings":
            {
                showSettings();
                break;
            }
            case "search":
            {
                startActivityForResult(new Intent(this, SearchActivity.class), 0);
                break;
            }
            case "showEPG_UP":
            {
                // Remembers that the user opened the guide themselves, so playUrl will not show
                // the hint dialog again; the case then falls through into showEPG.
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
            }
            case "showEPG":
            {
                showEpg();
                break;
            }
            case "hide_epg":
            {
                epgIsShow = false;
                break;
            }
            case "scheduleDialog":
            {
                scheduleDialog();
                break;
            }
            case "showPlayerControls":
            {
                if (epgDialog.isShowing())
                    epgDialog.dismiss();
                showControls();
                break;
            }
            case "playUrl":
                playUrl();
                break;

            case "showMain":
            {
                showHome();
                break;
            }
        }
    }

    /**
     * Called for every "playUrl" action. The hint dialog is considered only when the save_show_epg
     * preference and the local flag are both false, and even then only when a random number from 0
     * to 100 is 30 or below (about 30% of the time). Once considered, the local flag keeps it from
     * coming back during this activity's life.
     */
    private void playUrl() {
        // Сбрасываем позицию сохранённой истории
        saveHistory = 0;

        // Preference defaults to true, so the hint is skipped unless the preference has been
        // stored as false.
        boolean save_show_epg = GlobalVar.GlobalVars().getPrefBoolean("save_show_epg", true)
                || save_show_epg_local;

        Log.i(TAG, "check save_show_epg:"+save_show_epg);

        // Случайно решаем, показывать ли диалог
        if (!save_show_epg) {
            double key = Math.random() * 100;
            if (key > 30)
                save_show_epg = true;

            Log.i(TAG, "key:" + key);
        }

        if (!save_show_epg) {
            save_show_epg_local = true;

            // Если еще не показан диалог показываем
            if (playManDialog == null) {

                try {
                    Metrics.event("play_info", 0);
                    playManDialog = new PlayManDialog(PlayActivity.this);
                    playManDialog.show();
                    // Dismissing the hint clears the reference, so a later playUrl may create a
                    // new one, and brings the controls back.
                    playManDialog.setOnDismissListener(di -> {
                        playManDialog = null;
                        action("showPlayerControls", 0);
                    });
                    final PlayActivity pthis = PlayActivity.this;
                    final Handler handler = new Handler();
                    // Controls shown by playChannel would otherwise sit over the hint dialog.
                    handler.postDelayed(pthis::hideControls, 100);
                } catch (OutOfMemoryError | InflateException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only schedule playback opened through the PLAYBACK intent sets startSchedule. The first
        // playUrl after that is skipped; a later one sets the exit_to_play result, which
        // onActivityResult in the calling screen can use to close itself.
        if (startSchedule != null) {
            switch (checkStart) {
                case 0:
                    //пропускаем то что пришло сгоряча
                    checkStart = 1;
                    break;
                case 1:
                    setResult(ActivityResult.exit_to_play.index());
                    break;
            }
        }
    }

    /**
     * At most one menu dialog exists at a time; the dismiss listener clears the reference and
     * records a return to the play page.
     */
    private void exitActionDialog() {
        if (null == moreDialog) {
            moreDialog = new MoreDialog(PlayActivity.this);

            moreDialog.show();
            moreDialog.setOnDismissListener(di -> {
                Metrics.back("play", String.valueOf(init_count++));
                moreDialog = null;
            });

        }
    }

    /**
     * Goes to profile selection when no profile is active, otherwise to the home screen, then
     * closes playback.
     */
    private void showHome() {
        try {
            Intent intent = null;

            if (null == Profiles.current)
                intent = new Intent(this, ProfileActivity.class);
            else
                intent = new Intent(this, HomeActivity.class);

            intent.setAction("start");
            startActivityForResult(intent, 1);
            finish();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Playback is paused first. When both the parental-controls and settingsAccess preferences are
     * on, settings open only through the code dialog, whose onSubmit compares the entered code
     * with the user's parental code and shows an error toast on a mismatch; otherwise settings
     * open directly with request code 2.
     */
    private void showSettings() {
        action("pause", 0);
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                GlobalVar.GlobalVars().getPrefBoolean("settingsAccess") ) {
            NumbersDialog.run(PlayActivity.this, getString(R.string.password_enter_title_dialog), new NumbersDialog.Result(){
                @Override
                public boolean onSubmit(String pass) {
                    boolean result = pass.equals(Users.user.parental_code);
                    if (!result) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getString(R.string.settings_password_error)), 4);
                        Toasty.error(getBaseContext(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }
                @Override
                public void onHide() {
                    Intent intent = new Intent(getBaseContext(), Settings2Activity.class);
                    startActivityForResult(intent, 0);
                }
            });
        }
        else {
            Intent intent = new Intent(this, Settings2Activity.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * The player fragment has to exist before initHandler starts a channel, because playback is
     * driven through actions the player handles.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        createPlayer();
        initHandler();
        findViewById(R.id.drawer_layout).requestFocus();
    }

    /**
     * Re-runs the intent dispatch so a new request reaching the running screen can start playback.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        initHandler();
    }

    /**
     * Returns focus to the root layout so remote keys go through dispatchKeyEvent.
     */
    private void selfFocus()
    {
        Log.i(TAG, "selfFocus");

        findViewById(R.id.drawer_layout).requestFocus();
    }

    /**
     * Chooses what to play from the intent action: CHANNEL reads a channel id from the last URI
     * segment, PLAYBACK_CHANNEL starts a channel at a timestamp, PLAYBACK loads a schedule item,
     * CATALOG opens the guide and anything else resumes the last channel.
     */
    private void initHandler()
    {
        Intent intent = getIntent();
        //Это вызываемый интент

        String action = intent.getAction();
        if (null == action)
            action = "none";
        Log.i(TAG, "initHandler:" + action);

        switch (action) {
            case "ClickVideo":
                selfFocus();
                break;
            case "CATALOG":
                showEpg();
                break;
            case "CHANNEL": {
                action("pbLoading", 1);
                Uri uri = this.getIntent().getData();
                if (uri == null) {
                    finish();
                    break;
                }
                //Получаем последний сегмент.
                String channelName = uri.getLastPathSegment();
                // A missing segment becomes 0; the id is passed through the channel link table
                // before playing.
                long channel_id = channelName == null ? 0 : Long.parseLong(channelName);
                playChannel(Channel.ChannelsLink.fix((int) channel_id), 0);
                break;
            }
            case "PLAYBACK_CHANNEL": {

                action("pbLoading", 1);
                checkStart = 0;
                Log.i(TAG, "FirstStart:" + intent.getBooleanExtra("FirstStart", false));
                long channel_id = intent.getIntExtra("channel_id", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);
                Channel channel = DataMain.instance().get(channel_id);
                if (channel != null) {
                    // Oldest allowed archive moment in seconds: with archived_days = 7 it is now
                    // minus 8 × 86 400 s. An older timestamp shows an expiry error and is replaced
                    // by the current time.
                    long archive_time = System.currentTimeMillis() / 1000 - (channel.archived_days + 1) * 24 * 3600;
                    Log.i(TAG, "Auth.currentToken: archive_time:" + archive_time + " date" + TimeFunc.fullDate().format(archive_time * 1000) );

                    if (timestamp != 0 && timestamp < System.currentTimeMillis() / 1000 - (channel.archived_days + 1) * 24 * 3600) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4);
                        timestamp = System.currentTimeMillis() / 1000;
                    }
                }
            Log.i(TAG, "Auth.currentToken: timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000) );

                // A moment within the last minute, including the now just set above, is moved to
                // exactly 60 s ago, e.g. now − 20 s becomes now − 60 s. A timestamp of 0 is far in
                // the past and stays 0.
                if (System.currentTimeMillis() - timestamp * 1000 < 60 * 1000)
                    timestamp = (System.currentTimeMillis() - 60 * 1000) / 1000;

                Log.i(TAG, "Auth.currentToken: timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000) );
                Log.i(TAG, "channel_id:" + channel_id + " timestamp:" + timestamp + "date:" + TimeFunc.fullDate().format(timestamp * 1000));
                // The guide and the clock are positioned before the stream starts; "progress"
                // takes ms and "search_guide" seconds.
                action("progress", timestamp * 1000);
                action("search_guide", timestamp);

                playChannel(channel_id, timestamp);
                break;
            }
            case "PLAYBACK": {
                checkStart = 0;
                action("pbLoading", 1);
                Schedule.load(intent.getStringExtra("schedule"), new Schedule.LoaderOne() {
                    @Override
                    public void onLoad(Schedule object) {
                        // Storing the schedule arms the checkStart logic in playUrl; the result is
                        // reset to none one second later.
                        startSchedule = object;
                        object.playBack();
                        new Handler().postDelayed(() -> setResult(ActivityResult.none.index()), 1000);
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                        Log.i(TAG, "code:" + code + " error:" + error);
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4);
                    }
                });
            break;
        }
        default:
        {
            // Uses the global last_channel preference, falling back to the active profile's
            // last_channel_ value and then to channel 1.
            int channel_id = GlobalVar.GlobalVars().getPrefInt( "last_channel", Profiles.current != null ? GlobalVar.GlobalVars().getPrefInt( "last_channel_" + Profiles.current ,1) : 1);
            playChannel(channel_id, 0);
            break;
        }
    }
}

/**
 * Registers this screen as the active one, keeps the screen on, starts the monitor tick and resets
 * the idle clock. The account check in resume() runs only when more than a second has passed since
 * the last mark, so the onResume that directly follows onCreate skips it.
 */
@Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
        ApiViewAdapter.activeAdapter = null;
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
        // На всякий случян включаем чтобы не вырубался с экрана
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initActiveVal();

        // обновляем время атостарта
        idleStart=System.currentTimeMillis();

        if (idleStart - timeResume > 1000) {
            timeResume=idleStart;
            Log.i(TAG, "onResume");
            resume();
        }
        findViewById(R.id.drawer_layout).requestFocus();
        showControls();
        a24hApplication.initMiBox();
    }

    /**
     * Stopping the tick here means updateTimer and the inactivity timeout never run while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (monitorService != null) {
            monitorService.shutdownNow();
            monitorService = null;
        }
        a24hApplication.restoreMiBox();
    }

    /**
     * A child screen returning exit_to_play closes playback too; every other result just gets
     * focus back to the root layout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        findViewById(R.id.drawer_layout).requestFocus();

        ActivityResult result = ActivityResult.getValue(resultCode);
        switch (result)
        {
            case exit_to_play:
                finish();
                break;
        }
    }

    /**
     * Re-reads the current user. On success it dismisses the inactivity dialog if a timeout pause
     * is pending and then sends "restart"; a 401 hands over to the start activity and closes this
     * screen; any other error retries every 500 ms until a call succeeds.
     */
    private void resume() {
        action("pbLoading", 1);
        try {
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users data) {
                    Log.i(TAG, "Users.subscriptions");
                    if ( alertDialog!=null && timeoutPause)
                    {
                        Log.i(TAG, "onResume alertDialog");
                        alertDialog.dismiss();
                    }
                    final Handler handler= new Handler();
                    handler.postDelayed(()-> action("restart",0),1);
                }
                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    Log.i(TAG, "Users.subscriptions -error");
                    if (code == 401) {
                        Intent intent = new Intent(PlayActivity.this, ag.system.ActivityManager.startActivity);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    final Handler handler= new Handler();
                    handler.postDelayed(()->resume(),500);
                }
            });
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Guards updateTimer against being entered again while it is still running.
     */
    private boolean bTimerWork = false;
    private boolean timeoutPauseMessage = false;

    /**
     * Runs every 200 ms on the main thread; it checks the inactivity timeout and hides the
     * controls once no key has been pressed for over 7000 ms while they are visible.
     */
    private void updateTimer()
    {
        // Защита от повторного входа
        if (bTimerWork) return;

        bTimerWork  = true;

        networkErrorChecking();

        // Если давно ничего не нажимали (7 сек)
        if (System.currentTimeMillis() - idleStart > 7000 && controlsVisible) {
            Log.i(TAG, "timer: hide"+(System.currentTimeMillis() - idleStart));
            hideControls();

        }
        bTimerWork = false;
    }

    /**
     * TimeOut.current() is in hours. Warnings start 3 minutes before the limit: with 1 hour the
     * limit is 3 600 000 ms and warnings begin after 57 minutes idle. At 58 minutes diff is 60 000
     * ms, so 180 − 60 = 120 seconds are announced. Past the limit playback pauses and one confirm
     * dialog appears.
     */
    private void networkErrorChecking()
    {
        int timeOutInt =  TimeOut.current() * 3600 * 1000;
        // Only counts while the controls are hidden; visible controls clear the pause flag and any
        // warning.
        if (!controlsVisible) {
            // isFinish is set when another activity is started from here, which stops the timeout
            // while it is shown.
            if (TimeOut.current() > 0 && !isFinish)
            {
                if ( System.currentTimeMillis() - idleStart > timeOutInt - 3* 60 * 1000)
                {
                    timeoutPauseMessage = true;
                    // разницу в милесекундах между таймаутом и актулаьным
                    long diff = (System.currentTimeMillis() - idleStart) - (timeOutInt - 3* 60 * 1000);
                    int sec = 3*60 - Math.round(diff/1000);
                    if (sec >0)
                        GlobalVar.GlobalVars().info(new ag.a24h.api.Message(getResources().getString(R.string.settings_video_timeout_message_lost, GlobalVar.decline(sec, "sec2"))), 4);
                    else
                        GlobalVar.GlobalVars().hideError(4);
                }
                if ( System.currentTimeMillis() - idleStart > timeOutInt)
                {
                    if (timeoutPauseMessage)
                        GlobalVar.GlobalVars().hideError(4);
                    action("pause", 0);
                    // The timeoutPause flag keeps the confirm dialog from being opened again on
                    // every 200 ms tick; pause is still sent on each tick.
                    if (!timeoutPause)
                    {
                        timeoutPause = true;
                        try {
                            DialogTools.confirm(
                                    getString(R.string.settings_video_timeout_title),
                                    getString(R.string.settings_video_timeout_message),
                                    getString(R.string.label_settings),
                                    getString(R.string.settings_video_timeout_button),
                                    (dialog, which) -> {
                                        // Either button clears the pause and restarts the idle
                                        // clock; the negative button opens settings and the other
                                        // resumes playback.
                                        timeoutPause = false;
                                        idleStart = System.currentTimeMillis();
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            action("showSettings", 0);
                                        } else
                                            action("resume", 0);
                                    }
                            );
                        }
                        catch(InflateException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (timeoutPauseMessage)
                    GlobalVar.GlobalVars().hideError(4);
            }
        } else {
            timeoutPause = false;
            if (timeoutPauseMessage)
                GlobalVar.GlobalVars().hideError(4);
        }
    }

    /**
     * Created in initActiveVal and shut down in onPause; only the tick scheduling runs on its
     * thread.
     */
    private ScheduledExecutorService monitorService;

    /**
     * Any running executor is stopped first so repeated onResume calls leave a single tick. Fixed
     * delay means each 200 ms gap is counted after the previous post finishes.
     */
    private void initActiveVal() {
        if (monitorService != null)
            monitorService.shutdownNow();
        monitorService = Executors.newScheduledThreadPool(1);
        monitorService.scheduleWithFixedDelay(() -> {
            Message message=monitorHandler.obtainMessage();
            monitorHandler.sendMessage(message);
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Last saved history position in seconds; playUrl resets it to 0 so the first progress report
     * of a new stream is saved right away.
     */
    private long saveHistory = 0;
    /**
     * Rounds the ms position down to a 10 s step in seconds: 1 234 567 ms → 123 → 1230 s. It saves
     * only when that is at least 60 s past the last save, and sends the current guide entry, with
     * its channel filled in, and the position.
     */
    private void saveHistory(long progress)
    {
        // Не чаще
        long hist_pos =  progress / 10000 * 10;
        // Сохраняем историю не чаще раза в минуту
        if (hist_pos - saveHistory < 60)
            return;
        try {
            // сохраняем что записано
            saveHistory = hist_pos;
            Schedule schedule = DataMain.instance().getGuide();
            if (null != schedule)
            {
                Log.i(TAG, "Save history:"+hist_pos+" pos:"+TimeFunc.fullDate().format(hist_pos*1000) );
                schedule.channel = DataMain.instance().get(schedule.channel_id);
                GlobalVar.GlobalVars().app().NotifyLive(schedule, hist_pos);
            }
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stream type 1 is HLS: the player_type preference picks VideoEXO, otherwise Video. For other
     * streams the preference picks VideoIJK below Android N and VideoEXO from N on, otherwise
     * Video. If the fragment already has the chosen type it returns without replacing it, so a
     * second call does not restart the player.
     */
    private void createPlayer()
    {
        Log.i(TAG, "createPlayer()");
        if (Channel.Stream.streamType().getId() == 1) {
            Log.i(TAG, "createPlayer:HLS");
            // Выбор плеера для HLS
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type") ) {
                Log.i(TAG, "createPlayer:VideoEXO");
                if (nVideoHolder != null && nVideoHolder instanceof VideoEXO)
                    return;
                nVideoHolder = new VideoEXO();
            } else
            {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder != null && nVideoHolder instanceof Video)
                    return;
                nVideoHolder = new Video();
            }
        }
        // Выбор плеера UDP
        else {
            Log.i(TAG, "createPlayer:UDP");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type") )
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Log.i(TAG, "createPlayer:VideoIJK");
                    if (nVideoHolder != null && nVideoHolder instanceof VideoIJK)
                        return;
                    nVideoHolder = new VideoIJK();
                } else
                {
                    Log.i(TAG, "createPlayer:VideoEXO");
                    if (nVideoHolder != null && nVideoHolder instanceof VideoEXO)
                        return;
                    nVideoHolder = new VideoEXO();
                }
            } else
            {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder != null && nVideoHolder instanceof Video)
                    return;
                nVideoHolder = new Video();
            }
        }

        FragmentManager fgmgr = getSupportFragmentManager();
        FragmentTransaction fgtran = fgmgr.beginTransaction();

        fgtran.replace(R.id.videoHolder,  nVideoHolder);
        // Allows the replace even after state has been saved, at the cost of the change not being
        // kept if state is restored.
        fgtran.commitAllowingStateLoss();
        // Tells the new player to show its first view.
        action("showFirstView", 0);
    }

    /**
     * Looks up the channel in the loaded data and fetches it from the server when absent; a failed
     * fetch shows an alert whose button closes the screen.
     */
    private void playChannel(long channel_id, long timestamp)
    {
        Channel channel = DataMain.instance().get(channel_id);
        if (null == channel)
        {
            Channel.one((int) channel_id, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel channel) {
                    playChannel(channel, timestamp);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    WinTools.alert2("Ошибка", "Канал не доступен",  (dialog, which) -> finish() );
                }
            });
            return;
        }
        playChannel(channel, timestamp);
    }


    /**
     * If the channel refuses playback nothing more happens. Otherwise, 100 ms later the catalog is
     * hidden and the player and its controls are shown, giving the playback request time to go out
     * first.
     */
    private void playChannel(Channel channel, long timestamp)
    {
        if (!channel.playBack(timestamp, false, true))
            return;

        ApiViewAdapter.activeAdapter = null;
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            action("hideCatalog", 0);
            action("showPlayer", 0);
            action("showPlayerControls", 0);
        },100);
    }

    /**
     * Any key event counts as activity. Key-down events go first to system keys, then to the
     * kayActions table, then to the channel-number view, then up the focus chain, and last to Back
     * handling; any other unhandled key shows the controls.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        idleStart = System.currentTimeMillis();

        if(e.getAction()!=KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(e);

        Log.i(TAG,  "dispatchKeyEvent keyCode: "+e.getKeyCode());

        int keyCode = e.getKeyCode();
        //Если таки системные. ключ отдам ядрам системы.
        if(a24hApplication.isSysKey(keyCode))
            return super.dispatchKeyEvent(e);

        // Сначада пробуем перехватить пульт общим образом
        // Если нашли ф дальше ничего не будем делать
        for (keyAction action : kayActions)
        {
            if (action.isAction(keyCode))
            {
                action(action.getAction(), 0);
                return true;
            }
        }

        // Labelled block so that a key consumed by the channel-number view can skip the focus walk
        // and Back handling.
        boolean state = false;
        State:
        {
            if (null != channelNumber)
            {
                state = channelNumber.dispatchKeyEvent(e);
                if (state) {
                    showControls();
                    break State;
                }
            }
            // Проверяем главный родитель
            View currentFocus = getCurrentFocus();
            // Walks from the focused view up through its parents. Only views of type Common get
            // the key, and only when no ancestor is GONE; the first one that consumes it stops the
            // walk.
            if (null != currentFocus) do {
                // Bypass if control is not visible
                if (currentFocus  instanceof  Common)
                {
                    View parentVisible = currentFocus;
                    boolean Visible = true;
                    do {
                        parentVisible = (View) parentVisible.getParent();

                        if (parentVisible == null)
                            break;

                        if (parentVisible.getVisibility() == View.GONE)
                        {
                            Visible = false;
                            break;
                        }

                    }while (parentVisible.getParent() instanceof View);

                    if (Visible) {
                        state = currentFocus.dispatchKeyEvent(e);
                        if (state)
                            break;
                    }
                }
                if (!(currentFocus.getParent() instanceof View))
                    break;
                currentFocus = (View) currentFocus.getParent();
            } while (currentFocus != null);

            // Обработка кнопок
            if (!state) {
                // Back hides visible controls first. With controls hidden it closes the screen,
                // unless the intent has the FirstStart extra, in which case it opens the menu
                // dialog, since there is no earlier screen to go back to.
                if (GlobalVar.isBack(e)) {
                    // Если есть контролы надо не забыть спрятать
                    if (controlsVisible)
                        hideControls();
                    else
                        if (!getIntent().getBooleanExtra("FirstStart", false)) {
                            finish();
                            return super.dispatchKeyEvent(e);
                        } else {
                            // Если первый запуск типа неизвестно куда показываем меню
                            action("seek_bar_long", 0);
                        }
                    state = true;
                } else
                    showControls();
            }
        }
        return  state ? true : super.dispatchKeyEvent(e);
    }

    /**
     * Every child screen start sets isFinish, which switches off the inactivity timeout; a missing
     * activity or a security refusal is only logged.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        isFinish = true;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }
}
