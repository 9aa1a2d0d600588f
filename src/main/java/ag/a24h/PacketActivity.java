/*
 * Shows one packet's details and channel grid and lets the user connect or disconnect it. onCreate
 * requests the packet by the "packet_id" extra. The packet arrives in onLoad, which fills the
 * texts, picks the action button's label and visibility, and builds the channel adapter. A button
 * press leads to subscribe or unsubscribe, which show a confirmation; subscribe first opens
 * AgreementActivity when the packet has an agreement and resumes when it returns code 2. A
 * confirmed action runs subscribeStart, which calls the API, reloads DataMain and finishes with
 * result 4.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.ChannelsPacket;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Детальное описание пакета
 */
public class PacketActivity extends EventsActivity implements Subscription.Packet.LoaderOne {
    /**
     * 0 when the extra is missing. The same id goes to the packet request and to the subscribe and
     * unsubscribe API calls.
     */
    public int packet_id = 0;
    protected Grid mGrid;
    protected ApiViewAdapter mChannels;
    Button btnNext;
    /**
     * Null until onLoad. The button handler and every method it leads to read it, and the button
     * stays hidden, unclickable and unfocusable until onLoad has set it.
     */
    protected Subscription.Packet packet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packet);

        packet_id = getIntent().getIntExtra("packet_id", 0);

        mGrid = findViewById(R.id.channelsList);
        // Channels are laid out in three columns.
        mGrid.setLayoutManager(new GridLayoutManager(this, 3));

        Subscription.Packet.packetsOne(packet_id, this);

        // кнопка ВЫХОД
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnNext = (Button) findViewById(R.id.nextButton);
        // Kept hidden and inert until onLoad decides whether this packet may be connected or
        // disconnected.
        btnNext.setVisibility(View.GONE);
        btnNext.setClickable(false);
        btnNext.setFocusable(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A base packet is disconnected when it is the account's current base packet and
                // connected otherwise. Any other packet toggles on whether DataMain holds a
                // subscription for its id.
                if (packet.base) {
                    if (DataMain.instanse().getBasePacket() != null && packet.id == DataMain.instanse().getBasePacket().id) {
                        unsubscribe();
                    } else {
                        subscribe(false);
                    }
                } else {
                    if (DataMain.instanse().getSubscription((int) packet.getId()) == null) {
                        subscribe(false);
                    } else {
                        unsubscribe();
                    }
                }
            }
        });

        int req = getIntent().getIntExtra("req", 0);

        // The default result is the "req" extra, or 5 when that is missing or 0. subscribeStart
        // replaces it with 4 after a successful change.
        setResult(req == 0 ? 5 : req);

    }

    /**
     * Asks to disconnect the packet. The message fills in name, plain price, username and the
     * tariff or packet wording, and the dialog either starts the change or, for some base packets,
     * only informs.
     */
    protected void unsubscribe() {
        // Only the packet name has its spaces turned into &nbsp;. The other placeholders are
        // filled by plain text replacement.
        String message = getString(R.string.packet_message_del)
                .replace("{packet}", packet.name.replace(" ", "&nbsp;"))
                .replace("{price}", String.valueOf(packet.price))
                .replace("{account}", Users.user.username)
                .replace("{tarrifname}",
                        getString(packet.base ?
                                R.string.packet_tarrif :
                                R.string.packet_paket
                        ));

        // A non-base packet always gets the confirm dialog. A base packet gets it only when
        // unsubscribe_tariffs is true; otherwise the alert branch runs and nothing changes.
        if (!packet.base || getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            WinTools.confirm3(this,
                    getString(R.string.packet_title_del)
                            .replace("{tarrifname}", getString(packet.base ? R.string.packet_tarrif : R.string.packet_paket)),
                    message,
                    getString(R.string.packet_message_ok),
                    getString(R.string.packet_message_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only BUTTON_NEGATIVE starts the request; any other dialog button
                            // just closes the dialog.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                subscribeStart();
                            }
                        }
                    }
            );
        } else {
            // Informational only: the alert's listener is empty, so the subscription stays as it
            // is.
            WinTools.alert2(
                    getString(R.string.packet_title_del)
                            .replace("{tarrifname}", getString(packet.base ? R.string.packet_Tarrif : R.string.packet_paket)),
                    getString(R.string.packet_title_del_now)
                            .replace("{tarrifname}", getString(packet.base ? R.string.packet_tarrif : R.string.packet_paket)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
        }
    }


    /**
     * Opens AgreementActivity with the packet's agreement URL; its result comes back through
     * onActivityResult.
     */
    protected void agreement() {
        Intent intent = new Intent(PacketActivity.this, AgreementActivity.class);
        intent.putExtra("url", packet.agreement);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 2 - соглашение принято
        if (resultCode == 2) {
            // Passing true skips the agreement step, so it is not shown again. Any other result
            // code, such as closing the agreement with back, leaves the packet unchanged.
            subscribe(true);
        }
    }

    /**
     * _next is false when called from the button and true after the agreement was accepted.
     */
    protected void subscribe(boolean _next) {
        // сначала показать соглашение, если оно есть
        if (!_next && packet.agreement != null && !packet.agreement.equals("")) {
            // An agreement that is null or an empty string is skipped and the confirmation is
            // shown directly.
            agreement();
            return;
        }


        // This message uses getPricePeriod for the price, while the disconnect message uses the
        // plain price field.
        String message = getString(R.string.packet_message)
                .replace("{packet}", packet.name.replace(" ", "&nbsp;"))
                .replace("{price}", packet.getPricePeriod())
                .replace("{account}", Users.user.username)
                .replace("{tarrifname}",
                        getString(packet.base ?
                                R.string.packet_tarrif :
                                R.string.packet_paket
                        ));

        WinTools.confirm3(this,
                getString(R.string.packet_title)
                        .replace("{tarrifname}", getString(packet.base ? R.string.packet_tarrif : R.string.packet_paket)),
                message,
                getString(R.string.packet_message_ok),
                getString(R.string.packet_message_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            subscribeStart();
                        }
                    }
                }
        );
    }

    /**
     * Shows the progress indicator and sends the change to the server. On success it reloads
     * DataMain and only then sets result 4 and finishes, so the caller never gets 4 while that
     * reload is pending or has failed.
     */
    protected void subscribeStart() {
        findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);

        Subscription.Loader loader = new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] data) {
                // The reload's progress texts go to progressTitle through onInfo until onLoad or
                // onError hides the indicator.
                DataMain.instanse().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        findViewById(R.id.pbMainLoading).setVisibility(View.GONE);

                        setResult(4);
                        finish();
                    }

                    @Override
                    public void onInfo(String info) {
                        ((TextView) findViewById(R.id.progressTitle)).setText(info);
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message err) {
                        findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                        callMain("updateSettingsData", 0, null);// перезагрузка данных пользователя

                        // The error is shown only when err carries detail; otherwise the failure
                        // is silent and the activity stays open.
                        if (err != null && err.detail != null) {
                            GlobalVar.GlobalVars().error(err, Message.errorInfo);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, ag.a24h.api.Message err) {
                findViewById(R.id.pbMainLoading).setVisibility(View.GONE);

                // With a null err only the indicator is hidden.
                if (err != null) {
                    // For code 400 the server's own message is shown in an alert; other codes go
                    // to the app-wide error display.
                    if (code == 400) {
                        WinTools.alert(
                                PacketActivity.this.getString(R.string.subscribe_error_title),
                                err.error.message,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        );
                    } else {
                        GlobalVar.GlobalVars().error(err, Message.errorInfo);
                    }
                }
            }
        };

        // With unsubscribe_tariffs true, every packet toggles on DataMain.getSubscription.
        // Otherwise a base packet is always subscribed and other packets toggle. For example, a
        // base packet with unsubscribe_tariffs false only reaches this point through subscribe,
        // because its unsubscribe path shows the alert.
        if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            if (DataMain.instanse().getSubscription((int) packet.getId()) == null) {
                Users.subscribe(packet_id, loader);
            } else {
                Users.unSubscribe(packet_id, loader);
            }
        } else if (packet.base) {
            Users.subscribe(packet_id, loader);
        } else {
            if (DataMain.instanse().getSubscription((int) packet.getId()) == null) {
                Users.subscribe(packet_id, loader);
            } else {
                Users.unSubscribe(packet_id, loader);
            }
        }
    }


    @Override
    public void onLoad(Subscription.Packet pack) {
        packet = pack;

        ((TextView) findViewById(R.id.name)).setText(packet.channels.length == 0 ? packet.name :
                getString(
                        R.string.channel_value,
                        packet.name,
                        GlobalVar.decline(packet.channels.length, "channel")
                )
        );
        ((TextView) findViewById(R.id.price)).setText(getString(R.string.price_value, packet.price));
        ((TextView) findViewById(R.id.description)).setText(packet.description);


        // The button shown depends on packet kind, existing subscription and the
        // unsubscribe_tariffs setting.
        if (!pack.base) {
            Subscription check = DataMain.instanse().getSubscription((int) packet.getId());
            if (check != null) {
                // An existing subscription to a non-base packet makes the button usable only when
                // unsubscribe_tariffs is true or the subscription has renew set; otherwise the
                // button stays hidden.
                if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
                    btnNext.setClickable(true);
                    btnNext.setFocusable(true);
                    btnNext.setVisibility(View.VISIBLE);
                } else {
                    if (check.renew == true) {
                        btnNext.setClickable(true);
                        btnNext.setFocusable(true);
                        btnNext.setVisibility(View.VISIBLE);
                    }
                }
                // The disconnect label is set even when the button stays hidden.
                btnNext.setText(getString(R.string.bt_disconnect));
            } else {
                btnNext.setClickable(true);
                btnNext.setFocusable(true);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(getString(R.string.bt_connect));
            }
        } else {
            btnNext.setText(getString(R.string.bt_connect));
            // A base packet always gets a usable button, labelled disconnect only when it matches
            // DataMain's current base packet.
            if (DataMain.instanse().getBasePacket() != null && packet.id == DataMain.instanse().getBasePacket().id)
                btnNext.setText(getString(R.string.bt_disconnect));
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setClickable(true);
            btnNext.setFocusable(true);
        }

        // The adapter is built only for a non-empty channel list. Otherwise mChannels keeps its
        // earlier value, null on the first load, and that is what the grid gets.
        if (packet.channels != null && packet.channels.length > 0) {
            mChannels = new ApiViewAdapter<>(packet.channels, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View item, JObject object, FocusType focus) {

                }
            }, ChannelsPacket.class, (int) packet.channels[0].getId(), false);
        }
        mGrid.setAdapter(mChannels);
    }

    /**
     * A load failure is ignored, so the button stays hidden and the texts keep their layout
     * values.
     */
    @Override
    public void onError(int code, ag.a24h.api.Message err) {

    }

    /**
     * Forwards every action unchanged to the base class.
     */
    @Override
    public void call(String action, long code, JObject obj) {
        super.call(action, code, obj);
    }
}
