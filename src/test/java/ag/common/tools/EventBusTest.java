/*
 * Checks GlobalVar's action bus under Robolectric, using bare BaseFragment subclasses that record
 * every event they receive. A fragment removed before the action gets nothing. An object a
 * fragment sends arrives at another fragment in the intent's "obj" extra. An action sent from a
 * background thread reaches only the fragment of the newer activity. newDevice keeps a
 * show_preview value of false once it has been set.
 */
package ag.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.a24hApplication;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.models.Simple;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** GlobalVar's event bus: an action reaches the frames registered with the current EventsActivity. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    public static class Frame extends BaseFragment {
        /**
         * Each entry reads "event:code", with ":name" added when the event carried an object.
         */
        final List<String> got = new ArrayList<>();

        @Override
        protected void onEvent(String event, long code, Intent data) {
            // Null for an action sent without an object, as with action("channel", 5).
            JObject obj = (JObject) data.getSerializableExtra("obj");
            got.add(event + ":" + code + (obj == null ? "" : ":" + obj.name));
        }

        void send(String event, long code, JObject obj) {
            // action belongs to BaseFragment; send only makes it reachable from the tests.
            action(event, code, obj);
        }
    }

    private static Frame frame(FragmentActivity activity) {
        Frame frame = new Frame();
        // commitNow attaches the fragment synchronously, so it is in place before any action is
        // sent.
        activity.getSupportFragmentManager().beginTransaction().add(frame, null).commitNow();
        return frame;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionReachesRegisteredFramesOnly() {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        Frame a = frame(activity), b = frame(activity);
        // b is removed before the action, so its empty list shows that removal keeps it from
        // receiving.
        activity.getSupportFragmentManager().beginTransaction().remove(b).commitNow();
        GlobalVar.GlobalVars().action("channel", 5);
        // Runs pending main-looper work so delivery happens before the asserts.
        idle();
        assertEquals(List.of("channel:5"), a.got);
        assertTrue(b.got.isEmpty());
    }

    /** A frame's action with an object (e.g. the guide's "show_schedule") reaches the other frames. */
    @Test
    public void frameActionWithObjectReachesOtherFrames() {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        Frame a = frame(activity), b = frame(activity);
        Simple channel = new Simple();
        channel.name = "First News";
        // Only b's list is checked; what a itself receives is not asserted.
        a.send("show_schedule", 1, channel);
        idle();
        assertEquals(List.of("show_schedule:1:First News"), b.got);
    }

    @Test
    public void actionGoesToTheActivityOnTop() throws Exception {
        ActivityController<EventsActivity> first = Robolectric.buildActivity(EventsActivity.class).setup();
        Frame below = frame(first.get());
        // Pausing and stopping the first activity leaves the second one on top.
        first.pause().stop();
        Frame top = frame(Robolectric.buildActivity(EventsActivity.class).setup().get());
        // Sent from a separate thread and joined, so the action reaches the fragments only through
        // the main looper, which idle() then runs.
        Thread sender = new Thread(() -> GlobalVar.GlobalVars().action("play", 2));
        sender.start();
        sender.join();
        idle();
        assertEquals(List.of("play:2"), top.got);
        assertTrue(below.got.isEmpty());
    }

    /** A new device turns the launcher preview on only when the user never chose. */
    @Test
    public void newDeviceKeepsTheUsersPreviewChoice() {
        a24hApplication app = GlobalVar.GlobalVars().app();
        app.newDevice(null);
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("show_preview"));
        GlobalVar.GlobalVars().setPrefBoolean("show_preview", false);
        app.newDevice(null);
        assertFalse(GlobalVar.GlobalVars().getPrefBoolean("show_preview"));
    }
}
