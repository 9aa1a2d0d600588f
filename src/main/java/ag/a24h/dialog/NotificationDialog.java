/*
 * Shows a push notification's icon, title and body, with a list of actions: run the notification's
 * destination, postpone it an hour, or close. Callers use show(PushNotification), not plain
 * show(). It shows the dialog first so onCreate has inflated the views, then stores the
 * notification and fills them. The action adapter is built on first use; later calls only replace
 * its data.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class NotificationDialog extends EventDialog {
    private ListVertical listVertical;
    private PushNotification pushNotification;
    private ApiViewAdapter mApiViewAdapter;

    public
    NotificationDialog(final EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        listVertical = (ListVertical) findViewById(R.id.listView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
         listVertical.setLayoutManager(layoutManager);
    }

    public void show(PushNotification pushNotification) {
        // The first show() runs onCreate, so the findViewById calls below find inflated views and
        // listVertical is set.
        show();
        this.pushNotification = pushNotification;
        loadImage();
        ((TextView )findViewById(R.id.name)).setText(pushNotification.title);
        ((TextView )findViewById(R.id.description)).setText(pushNotification.body);
        actions();
    }

    private void loadImage() {
        ImageView imageView = (ImageView) findViewById(R.id.preview);
        // With no notification or no icon, the preview keeps whatever image the layout gives it.
        if(pushNotification != null && pushNotification.icon != null)
            Picasso.get().load(pushNotification.icon).into(imageView);
    }

    private void actions() {
        // Labels come from the notification_action array, and a notification-supplied action text
        // replaces the first label.
        String[] stringArray = getContext().getResources().getStringArray(R.array.notification_action);
        if(pushNotification.action != null)
            stringArray[0] = pushNotification.action;
        final Name[] items = Name.fromStrings(stringArray);
        // Reusing the adapter keeps the click handler built on the first call, which captured that
        // call's items array.
        if (null != mApiViewAdapter) {
            mApiViewAdapter.setDataSet(items);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<JObject>(items, (view, item, type) -> {
            if (type != FocusType.click)
                return;

            // The handler treats item id 0 as run, 1 as postpone and the last index as close; with
            // three labels, id 2 closes.
            if(item.getId() ==  items.length - 1) // close
                dismiss();
            if(item.getId() ==  1) {
                // show the notification again in an hour
                final PushNotification postponed = pushNotification;
                // The notification is captured in a local, so the same one is re-posted to the app
                // after 3,600,000 ms even if the field changes. The Handler uses the current
                // thread's looper.
                new Handler().postDelayed(() -> {
                    GlobalVar.GlobalVars().app().setPushNotification(postponed);
                }, 3600000);
                dismiss();
            }
            if (item.getId() ==  0) { // run action
                run();
                dismiss();
            }
        }, SelectHolder.class, items[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }
    private void run()
    {
        // Looks up the EventsFrame in messageFragment and passes it to the notification
        // destination's run method.
        EventsFrame eventsFrame = (EventsFrame) activity.getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        pushNotification.destination.run(eventsFrame);
    }
}
