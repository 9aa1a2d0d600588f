/*
 * Shows a list of payment methods for a price and reports the chosen one through a
 * DialogInterface.OnClickListener. show(Intent, listener) stores the intent and listener before
 * showing, and onCreate reads the "price" float from that intent, so the plain show() alone would
 * leave data null. loadData fetches pay forms for the first account, puts a saved card row first
 * when the user has a card, and fills the adapter; clicking a row dismisses the dialog and passes
 * the row's id as the listener's which argument. A link line under the list toggles between two
 * hints with arrow keys and opens Settings2Activity on a page picked by the current hint.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.v4.holders.PaymentHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;

class PaymentDialog extends Dialog {
    /**
     * Static counter shared by all instances; each show(Intent, listener) reports it to Metrics
     * and then increments it.
     */
    private static long payment_count = 0;
    private final Activity c;
    private DialogInterface.OnClickListener onClickListener;
    private ApiViewAdapter mApiViewAdapter;
    private TextView paymentAccess;
    /**
     * Holds 1 or 2; chooses which hint the link shows and which settings page a click opens.
     */
    private int paymentAccessState = 1;
    // keys that switch the payment access hint
    private final Integer keys[] = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN};
    /**
     * Set by show(Intent, listener) and read in onCreate.
     */
    private Intent data;

    public PaymentDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
        c = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment);

        // With no "price" extra, the description is formatted with 0.0.
        String title = c.getString(R.string.payment_system_title),
                description = c.getString(R.string.payment_price_title, data.getFloatExtra("price", (float) 0.0));
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.description)).setText(description);


        if (getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(900),
                    GlobalVar.scaleVal(520));
        }

        ListVertical list = findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(c));

        //ссылка на доступ для оплаты
        paymentAccess = (TextView) findViewById(R.id.paymentAccess);
        Spanned accessText = Html.fromHtml(c.getString(R.string.payment_access));
        paymentAccess.setText(accessText);

        Metrics.page("PaymentSystem", 0);
        setOnCancelListener(dialogInterface -> {
            Metrics.backPage(0);
        });

        // Starts empty; loadData supplies the rows once pay forms arrive. Only clicks react, and
        // the dialog is dismissed even when no listener is set, in which case no select event is
        // sent.
        mApiViewAdapter = new ApiViewAdapter<SettingsTypeMenu>(new SettingsTypeMenu[0], (view_click, obj, event) -> {
            if (event == FocusType.click) {
                dismiss();
                if (onClickListener != null) {
                    Metrics.event("select", obj.getId());
                    // which is the row's menu id: 0 for the card row, otherwise the row's position
                    // in the list, not the pay form id.
                    onClickListener.onClick(PaymentDialog.this, (int) obj.getId());
                }
            }
        }, PaymentHolder.class, 0, true);
        list.setAdapter(mApiViewAdapter);
        loadData();


        // Replaces the cancel listener set above, so cancelling, including through btnClose,
        // records both backPage and a "cancel" event.
        setOnCancelListener(dialog -> { Metrics.backPage(0); Metrics.event("cancel", 0); });

        findViewById(R.id.btnClose).setOnClickListener(view -> {
            cancel();
        });
        paymentAccess.setOnClickListener(view -> {
            // Hint state 1 opens settings page 602 and state 2 opens 603; the result goes back to
            // the host activity with request code 1.
            int tmpPaymentAccessState = paymentAccessState == 1 ? 602 : 603;
            Intent intent = new Intent(c, Settings2Activity.class);
            intent.putExtra("page", tmpPaymentAccessState);

            c.startActivityForResult(intent, 1);


        });

        // Presses of left, right and down are consumed, so these keys toggle the hint instead of
        // moving focus; other keys and key releases are passed on.
        paymentAccess.setOnKeyListener((view, keycode, event) -> {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // keys holds Integer rather than int so Arrays.asList gives a list of boxed
                    // codes that contains can match against the autoboxed keycode; an int array
                    // would become a one-element list holding the array itself.
                    if (Arrays.asList(keys).contains(keycode)) {
                        Spanned txt;
                        // Android N and later use the framework fromHtml with a mode flag; older
                        // versions use HtmlCompat with the "_old" strings and enable link
                        // movement.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Starts from the state-1 text and swaps in the other text when
                            // leaving state 1: state 1 becomes 2 and shows access3, state 2
                            // becomes 1 and shows access2.
                            txt = Html.fromHtml(c.getString(R.string.settings_payment_access2),
                                    Html.FROM_HTML_MODE_LEGACY);
                            if (paymentAccessState == 1) {
                                paymentAccessState = 2;
                                txt = Html.fromHtml(c.getString(R.string.settings_payment_access3),
                                        Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                paymentAccessState = 1;
                            }

                            paymentAccess.setText(txt);
                        } else {
                            txt = HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access2_old),
                                    HtmlCompat.FROM_HTML_MODE_LEGACY);
                            if (paymentAccessState == 1) {
                                paymentAccessState = 2;
                                txt = HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access3_old),
                                        HtmlCompat.FROM_HTML_MODE_LEGACY);
                            } else {
                                paymentAccessState = 1;
                            }
                            paymentAccess.setMovementMethod(LinkMovementMethod.getInstance());
                            paymentAccess.setText(txt);
                        }
                        return true;
                    }
                    break;
            }

            return false;
        });

        // Gaining focus resets the state to 1 and shows the access2 text, so each visit starts
        // from the same hint; losing focus shows the base access text.
        paymentAccess.setOnFocusChangeListener((view, b) -> {
            Spanned txt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                txt = Html.fromHtml(c.getString(R.string.settings_payment_access),
                        Html.FROM_HTML_MODE_LEGACY);

                if (b) {
                    txt = Html.fromHtml(c.getString(R.string.settings_payment_access2),
                            Html.FROM_HTML_MODE_LEGACY);
                    /* сбрасываем состояние */
                    paymentAccessState = 1;
                }

                paymentAccess.setText(txt);
            } else {
                txt = HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
                if (b) {
                    txt = HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access2_old),
                            HtmlCompat.FROM_HTML_MODE_LEGACY);
                    /* сбрасываем состояние */
                    paymentAccessState = 1;
                }

                paymentAccess.setText(txt);
            }

        });

        // Replaces the payment_access text set above, so the base settings text is what appears
        // first.
        accessText = HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access),
                HtmlCompat.FROM_HTML_MODE_LEGACY);
        paymentAccess.setText(accessText);
    }

    private void loadData() {
        // Uses the first account of Users.user; its pay forms arrive in onLoad or a failure in
        // onError.
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(Users.Account.PayForms[] payForms) {
                // One extra slot is reserved for the card row; inactive forms leave slots unused
                // and copyOf trims them. With a card and three forms of which two are active, d
                // has 4 slots, rows fill 0 to 2, and d_index ends at 3 so three rows are kept.
                int arraySize = payForms.length;
                if (Users.cardCount() > 0) {
                    arraySize++;
                }
                SettingsTypeMenu[] d = new SettingsTypeMenu[arraySize];
                int d_index = -1;
                if (Users.cardCount() > 0) {
                    // The first saved card's number is formatted through the 16-digit grouped mask
                    // for display.
                    String number = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
                    d[0] = new SettingsTypeMenu(0, "m" + "0",
                            "Карта: " + number,
                            "Оплата пройдет с вашей карты",
                            SettingsTypeMenu.MenuType.MORE);
                    // pay forms follow the saved card entry
                    d_index = 1;
                }
                if (d_index < 0) {
                    d_index = 0;
                }
                for (Users.Account.PayForms form : payForms) {
                    if (form.is_active) {
                        d[d_index] = new SettingsTypeMenu(d_index, "m" + form.id, form.title,
                                form.description, SettingsTypeMenu.MenuType.MORE);
                        d_index++;
                    }
                }
                mApiViewAdapter.setDataSet(Arrays.copyOf(d, d_index));
            }

            @Override
            public void onError(int error, Message message) {
                // Any error schedules a new load 100 ms later, and this repeats while errors
                // continue.
                new Handler().postDelayed(() -> {
                    PaymentDialog.this.loadData();
                }, 100);
            }
        });
    }

    public void show(Intent intent, DialogInterface.OnClickListener click) {
        Metrics.event("payment", payment_count++);
        data = intent;
        onClickListener = click;
        show();
    }
}
