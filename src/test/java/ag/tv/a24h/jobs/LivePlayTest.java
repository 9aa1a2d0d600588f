package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Schedule;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;

/** Live TV in PlayActivity as a home card opens it (PLAYBACK_CHANNEL): the panel, number entry, the guide, the PIN. */
public class LivePlayTest extends AppTest {
    private final Remote remote = new Remote();

    @Before
    public void signIn() throws Exception {
        Viewer.signIn(remote);
    }

    private void watch(int channel) throws Exception {
        remote.open(new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).setAction("PLAYBACK_CHANNEL").putExtra("channel_id", channel));
        Viewer.run(remote, 1500);
    }

    /** The panel (SeekBarFragment at playControls): the channel and the programme on air. */
    private String panel() {
        return ((TextView) remote.current().findViewById(R.id.seekBar)).getText().toString();
    }

    @Test
    public void digitsAndOkSwitchTheChannel() throws Exception {
        watch(2);
        assertTrue(panel(), panel().startsWith("Cinema One: "));
        remote.press("1");
        assertTrue(remote.texts().contains("First News"));
        remote.press("OK");
        Viewer.until(remote, () -> panel().startsWith("First News: "), 5000);
        assertEquals(1, DataMain.instance().getChannel().id);
    }

    @Test
    public void theGuideRefusesAFutureProgrammeAndPlaysAPastOneFromTheArchive() throws Exception {
        watch(1);
        Schedule onAir = DataMain.instance().getGuide();
        remote.press("UP");
        assertTrue(remote.waitFor("00:00", 10000)); // the playing channel's schedule, from midnight
        assertTrue(ShadowDialog.getLatestDialog() instanceof EpgDialog && ShadowDialog.getLatestDialog().isShowing());
        // right to the schedule column, on the programme on air; down to the next one, which hasn't begun
        remote.press("RIGHT", "wait 500", "DOWN", "wait 600", "OK");
        Viewer.run(remote, 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(onAir.timestamp, DataMain.instance().getGuide().timestamp);
        // up past the programme on air to the one before it: it plays from the archive
        remote.press("UP", "wait 600", "UP", "wait 600", "OK");
        Viewer.until(remote, () -> DataMain.instance().getGuide().etm() == onAir.timestamp, 5000);
        assertTrue(panel(), panel().endsWith(": " + DataMain.instance().getGuide().program.name));
    }

    @Test
    public void leftFromTheGuidesScheduleGoesBackToTheChannelsThenTheCategories() throws Exception {
        watch(1);
        remote.press("UP");
        assertTrue(remote.waitFor("00:00", 10000));
        remote.press("RIGHT");
        assertTrue(remote.texts().contains("Передача"));
        // a second after the last key (a LEFT sooner is let go), left to the channels, then to the categories
        remote.press("wait 1000", "LEFT");
        assertTrue(remote.texts().contains("Управление каналом"));
        remote.press("LEFT");
        assertTrue(remote.waitFor("Избранное", 2000));
    }

    @Test
    public void anAdultChannelRefusesAWrongPinAndPlaysWithTheRightOne() throws Exception {
        // the Night add-on holds the 18+ channel 4; parental control on, as its setting stores it
        Viewer.call("POST", "users/self/promokeys", Auth.currentToken.access_token, "key=NIGHT7");
        Viewer.loadData(remote);
        GlobalVar.GlobalVars().setPrefBoolean("ageAccess", true);
        // the user (whose parental code the PIN is checked against), as Login2Activity loads it at login
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        Viewer.until(remote, () -> Users.user != null, 5000);
        watch(4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NumbersDialog && ShadowDialog.getLatestDialog().isShowing());
        remote.press("1", "1", "1", "1", "OK");
        assertTrue(remote.waitFor("Неверный ПИН-код", 2000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // up from OK (where four digits took the focus) to the keypad, then the right code
        remote.press("UP", "1", "2", "3", "4", "OK");
        Viewer.until(remote, () -> panel().startsWith("Night Club: "), 5000);
    }
}
