/*
 * Builds a four-digit code entry dialog with a three-column on-screen keypad and hardware digit
 * keys. Typed digits are kept in mValue and copied into the value TextView after each change. show
 * inflates the layout, builds the keypad adapter, shows an AlertDialog from a separate Builder and
 * installs key handling. run wraps show, sets the title, and on confirm compares the entered text
 * with the user's parental code and reports through PasswordDialogAccess. setTitle and the digit
 * methods use dialogView, so they work only after show.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class PasswordDialog extends AlertDialog.Builder {

    /**
     * Adapter holding the eleven keypad items; selectNext walks its data set to clear key
     * highlights.
     */
    protected ApiViewAdapter mCars;
    protected Grid mCharGrid;
    /**
     * Null until show inflates the layout.
     */
    public View dialogView;
    /**
     * Entered digits, from zero to four characters.
     */
    protected String mValue = "";

    public PasswordDialog(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog show() {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_age_keyboard,null);


        mCharGrid = dialogView.findViewById(R.id.charsList);
        mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // Item ids are assigned as index plus one, so "0" gets id 10 and "<" gets id 11.
        String defaultChars[]  = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};
        Simple[] channels = new Simple[defaultChars.length];
        for (int i=0; i<defaultChars.length; i++) {
            // The anonymous Simple makes getId return the id field set just below.
            channels[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            channels[i].name = defaultChars[i];
            channels[i].id = i+1;
        }


        mCars = new ApiViewAdapter<>(channels, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View holder, JObject obj, FocusType action) {
                // Only clicks act; focus changes on keys are ignored.
                if (action!=FocusType.click) return;
               // Id 11 is the "<" key and deletes; id 10 maps to digit 0, so pressing "0" adds 0
               // and pressing "5" (id 5) adds 5.
               if (obj.getId() == 11) {
                   delChar(obj.getId());
               } else {
                   addChar(obj.getId()==10 ? 0 : obj.getId());
               }
            }
        }, NumberHolders.class, (int)channels[0].getId(), false);
        // устанавливаем для списка адаптер
        mCharGrid.setAdapter(mCars);

        // The dialog shown comes from this new Builder, not from this PasswordDialog instance.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.show();
        // Hardware keys on key-down: digits append, DEL or backslash removes the last digit, and
        // other keys return false so default handling such as focus navigation still runs.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            alertDialog.dismiss();
                            // Returns false after dismissing, so the default back handling still
                            // runs.
                            return false;

                        case KeyEvent.KEYCODE_0:
                            addChar(0);
                            break;
                        case KeyEvent.KEYCODE_1:
                            addChar(1);
                            break;
                        case KeyEvent.KEYCODE_2:
                            addChar(2);
                            break;
                        case KeyEvent.KEYCODE_3:
                            addChar(3);
                            break;
                        case KeyEvent.KEYCODE_4:
                            addChar(4);
                            break;
                        case KeyEvent.KEYCODE_5:
                            addChar(5);
                            break;
                        case KeyEvent.KEYCODE_6:
                            addChar(6);
                            break;
                        case KeyEvent.KEYCODE_7:
                            addChar(7);
                            break;
                        case KeyEvent.KEYCODE_8:
                            addChar(8);
                            break;
                        case KeyEvent.KEYCODE_9:
                            addChar(9);
                            break;
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BACKSLASH:
                            // delChar ignores its argument.
                            delChar(0);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
                return false;
            }
        });

        // Width is the scaled value of 600 and height wraps the content; the window exists only
        // once the dialog is shown.
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(600), WindowManager.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            alertDialog.dismiss();
                            return false;

                        case KeyEvent.KEYCODE_0:
                            addChar(0);
                            break;
                        case KeyEvent.KEYCODE_1:
                            addChar(1);
                            break;
                        case KeyEvent.KEYCODE_2:
                            addChar(2);
                            break;
                        case KeyEvent.KEYCODE_3:
                            addChar(3);
                            break;
                        case KeyEvent.KEYCODE_4:
                            addChar(4);
                            break;
                        case KeyEvent.KEYCODE_5:
                            addChar(5);
                            break;
                        case KeyEvent.KEYCODE_6:
                            addChar(6);
                            break;
                        case KeyEvent.KEYCODE_7:
                            addChar(7);
                            break;
                        case KeyEvent.KEYCODE_8:
                            addChar(8);
                            break;
                        case KeyEvent.KEYCODE_9:
                            addChar(9);
                            break;
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BACKSLASH:
                            delChar(0);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
                return false;
            }
        });


        // кнопка "назад" закрывает диалог
        dialogView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        // Fills the value field with the current mValue, which is empty on first show.
        showValue();
        return alertDialog;
    }



    protected void setTitle(String title) {
        ((TextView) dialogView.findViewById(R.id.title)).setText(title);
    }

    /**
     * Receives the entered text and whether it matched the parental code; cancelling passes an
     * empty answer and false.
     */
    public interface PasswordDialogAccess {
        void onAccessDialog(String answer, boolean access);
    }

    /**
     * Shows the dialog and sets its title, then wires the confirm button to check the code.
     */
    public static void run(final Context context, String title, final PasswordDialogAccess access) {
        final PasswordDialog passwordDialog = new PasswordDialog(context);
        final AlertDialog alertDialog = passwordDialog.show();
        passwordDialog.setTitle(title);


        passwordDialog.dialogView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String correct_code;
                // The code is read at click time, so the current value of Users.user.parental_code
                // is used.
                correct_code = Users.user.parental_code;
                // The dialog is dismissed before the callback runs.
                alertDialog.dismiss();
                if (access!=null){
                    // The value TextView always holds mValue, because every change goes through
                    // showValue.
                    String str = String.valueOf(((TextView)passwordDialog.dialogView.findViewById(R.id.value)).getText());
                        // String.equals returns false for a null code, so a null parental code
                        // never grants access.
                        access.onAccessDialog(str, str.equals(correct_code));
                }
            }
        });

        // Reports a cancel as an empty answer with access false.
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                    if (access!=null)
                        access.onAccessDialog("", false);
            }
        });

        // When the host is an EventsActivity, its restoreView is called after the dialog is set
        // up.
        if (context instanceof EventsActivity){
            ((EventsActivity)context).restoreView();
        }
    }


    protected void addChar(long ch) {
        // Digits beyond four are dropped, e.g. "1234" stays "1234", but the length check below
        // still runs and schedules selectNext again.
        if (mValue.length()<4) {
            mValue += String.valueOf(ch);
        }
        // когда введены 4 цифры, с небольшой задержкой
        // переводим фокус на кнопку подтверждения
        if (mValue.length()==4) {
            // Moves focus to confirm 50 ms after the fourth digit, on the thread that created this
            // Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectNext();
                }
            }, 50);
        } else {
            // With fewer than four digits the confirm button cannot be clicked.
            dialogView.findViewById(R.id.btnNext).setClickable(false);
        }
        showValue();
    }

    /**
     * Enables and focuses the confirm button, then clears the highlight on each keypad holder the
     * grid can find by item id; holders it cannot find come back null and are skipped.
     */
    protected void selectNext()  {
        dialogView.findViewById(R.id.btnNext).setClickable(true);
        dialogView.findViewById(R.id.btnNext).requestFocus();
        // убираем выделение с символов
        for (JObject obj : mCars.getDataSet()) {
            JViewHolder holder = (JViewHolder) mCharGrid.findViewHolderForItemId((int)obj.getId());
            if (holder!=null)
                holder.focus(false);
        }
    }




    /**
     * Removes the last digit; an empty value is left as it is.
     */
    protected void delChar(long ch) {
        if (mValue.length()>0) {
            mValue = mValue.substring(0, mValue.length()-1);
        }
        showValue();
    }

    protected void showValue() {
        ((TextView) dialogView.findViewById(R.id.value)).setText(mValue);
    }
}
