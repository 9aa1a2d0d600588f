package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

/**
 * The standard dialogs of the app (messages, confirmations, choices) shown over the current
 * activity. The dialog shown last is kept as the current alert dialog, so a screen can close it or
 * check whether one is open.
 */
public class DialogTools {
    private static final String TAG = DialogTools.class.getSimpleName();

    private static EventsActivity activity = null;
    private static Dialog alertDialog = null;

    /**
     * Gets the choice of selectCard: true to pay with a card that is linked for automatic renewal,
     * false for a single payment.
     */
    public interface CardSelect {
        void onSelect(boolean isSubscribe);
    }

    public static void setActivity(EventsActivity eventsActivity) {
        activity = eventsActivity;
    }

    public static EventsActivity getActivity() {
        return activity;
    }

    public static Dialog getAlertDialog() {
        return alertDialog;
    }

    public static void setAlertDialog(Dialog dialog) {
        alertDialog = dialog;
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        alertDialog = dialog;
        return dialog;
    }

    /**
     * A message with one OK button. It closes only through the button, which calls onClick.
     */
    public static void alert(String title, String text, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(text == null ? "" : text))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onClick);
        show(builder);
    }

    /**
     * A question with two buttons. The first text is the negative button and the second the
     * positive one, so the listener tells them apart by BUTTON_NEGATIVE and BUTTON_POSITIVE. It
     * closes only through a button.
     */
    public static void confirm(String title, String text, String negative, String positive,
                               DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(text == null ? "" : text))
                .setCancelable(false)
                .setNegativeButton(negative, onClick)
                .setPositiveButton(positive, onClick);
        show(builder);
    }

    /**
     * A question with three buttons: negative, positive and neutral, in that order of the texts.
     */
    public static void confirm(String title, String text, String negative, String positive, String neutral,
                               DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(text == null ? "" : text))
                .setCancelable(false)
                .setNegativeButton(negative, onClick)
                .setPositiveButton(positive, onClick)
                .setNeutralButton(neutral, onClick);
        show(builder);
    }

    /**
     * A menu; onClick gets the index of the chosen item. Back closes it without a choice.
     */
    public static void select(String title, Name[] items, DialogInterface.OnClickListener onClick) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, onClick);
        show(builder);
    }

    /**
     * Offers the packets that open a channel. onSelect gets the index of the chosen packet, the
     * cancel button calls onCancel.
     */
    public static void selectPacket(Channel channel, String title, String description, Channel.QuickPackets[] packets,
                                    DialogInterface.OnClickListener onSelect, DialogInterface.OnClickListener onCancel) {
        Log.i(TAG, "selectPacket channel:" + channel.getId() + " packets:" + packets.length);
        String[] names = new String[packets.length];
        for (int i = 0; i < packets.length; i++)
            names[i] = packets[i].getTitle() + " - " + Constants.amount(packets[i].totalPrice);
        TextView header = new TextView(activity);
        header.setText(title + "\n" + description);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(header)
                .setItems(names, onSelect)
                .setNegativeButton(android.R.string.cancel, onCancel);
        show(builder);
    }

    /**
     * Lets the user choose how to pay the sum in the "price" extra of data. onSelect gets the index
     * into Users.payForms, or -1 when the choice is cancelled.
     */
    public static void selectPayment(Intent data, DialogInterface.OnClickListener onSelect) {
        Users.Account.PayForms[] forms = Users.payForms;
        String[] names = new String[forms.length];
        for (int i = 0; i < forms.length; i++)
            names[i] = forms[i].name;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.payment_select_title, Constants.amount(data.getFloatExtra("price", 0))))
                .setItems(names, onSelect)
                .setOnCancelListener(dialog -> onSelect.onClick(dialog, -1));
        show(builder);
    }

    /**
     * Asks whether the card is linked for automatic renewal (item 0) or charged once (item 1).
     */
    public static void selectCard(CardSelect onSelect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.payment_card_title)
                .setItems(R.array.payment_card, (dialog, which) -> onSelect.onSelect(which == 0));
        show(builder);
    }
}
