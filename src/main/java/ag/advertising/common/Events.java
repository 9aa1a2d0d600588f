package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Event-bus member of the advertising classes: registers itself as a frame of an EventsHandler
 * (the current EventsActivity), so the events sent with GlobalVar.action reach onEvent, with the
 * event's object in the intent's "obj" extra. destroy() leaves the bus.
 */
public class Events implements Common {
    private static final String TAG = Events.class.getSimpleName();

    private static long count = 0;

    /**
     * The handler this member is registered with; null after destroy().
     */
    protected EventsHandler eventsActivity;
    private final String key;

    public Events(EventsHandler eventsActivity) {
        key = getClass().getSimpleName() + "_" + (++count);
        onCreate(eventsActivity);
    }

    /**
     * Registers with this handler, leaving the one registered with before.
     */
    public void onCreate(EventsHandler eventsActivity) {
        if (this.eventsActivity != null && this.eventsActivity != eventsActivity)
            this.eventsActivity.deleteFrame(key);
        this.eventsActivity = eventsActivity;
        if (eventsActivity != null)
            eventsActivity.addFrame(key, this);
    }

    public EventsHandler getEventsActivity() {
        return eventsActivity;
    }

    public void destroy() {
        if (eventsActivity != null)
            eventsActivity.deleteFrame(key);
        eventsActivity = null;
    }

    /**
     * An event of the bus; data is the event's "obj" extra.
     */
    protected void onEvent(String action, long value, Intent data) {
    }

    @Override
    public void call(String name, long id, JObject data) {
        Intent intent = new Intent(name);
        if (data != null)
            intent.putExtra("obj", data);
        onEvent(name, id, intent);
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    protected void action(String name, long value) {
        GlobalVar.GlobalVars().action(name, value);
    }

    protected void action(String name, long value, JObject obj) {
        GlobalVar.GlobalVars().action(name, value, obj);
    }
}
