// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: there is no assistant, so a purchase sent as a server action (a payload with an invoice_id)
// is answered "buy_fail": the payment is not made. Other actions get no answer.
package ru.evlatix.messaging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessagingFactory {
    private static final String TAG = "MessagingFactory";

    private MessagingFactory() {
    }

    public static Messaging create(Context context) {
        return new Messaging() {
            private final List<Listener> listeners = new CopyOnWriteArrayList<>();

            @Override
            public void addListener(Listener listener) {
                listeners.add(listener);
            }

            @Override
            public void sendAction(MessageName name, Payload payload, StateLevel stateLevel, ServerActionMode mode) {
                Log.i(TAG, "sendAction: " + name + " " + payload.getData());
                long invoice;
                try {
                    JSONObject parameters = new JSONObject(payload.getData()).optJSONObject("parameters");
                    if (parameters == null || !parameters.has("invoice_id"))
                        return;
                    invoice = parameters.getLong("invoice_id");
                } catch (JSONException e) {
                    return;
                }
                final Payload answer = new Payload("{\"command\":\"buy_fail\",\"invoice_id\":" + invoice + "}");
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Listener listener : listeners)
                        listener.onMessage(new MessageId(String.valueOf(invoice)), answer);
                });
            }
        };
    }
}
