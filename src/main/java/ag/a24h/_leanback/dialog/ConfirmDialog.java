/*
 * Builds a confirmation or progress dialog from a layout, then fills it from caller-set maps of
 * view id to text, background drawable and text color, plus flags that choose which buttons, error
 * marks, icon and Ok mark appear. All setters are read in onCreate, so they must be called before
 * the first show. Closing through cancel() sets isCancel before the dismiss that follows, and
 * dismiss then reports onCancel or onAccept to the confirm action. Purchase events update the
 * process text and can close the dialog, and loader() swaps the content for a spinner while a
 * request runs.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ConfirmDialog extends EventDialog {
    private static final String TAG = "ConfirmDialog";

    protected TextView process;
    private ImageScale icon;
    /**
     * Called from dismiss(): onCancel when the close went through cancel(), onAccept otherwise.
     * When null, no callback runs.
     */
    protected BaseDialog.ConfirmAction confirmAction;

    public void setIcon(ImageScale icon) {
        this.icon = icon;
    }

    public ConfirmDialog(EventsHandler events) {
        super(events, R.style.main_menu_dialog);
    }

    /**
     * Unscaled width for the dialog frame. 0 keeps the layout's own width, and any other value is
     * passed through GlobalVar.scaleVal in onCreate.
     */
    protected int width = 0;
    /**
     * Maps a view id to the text it shows. Each key must name a TextView in the layout, because
     * onCreate casts every view it finds for these ids.
     */
    protected HashMap<Integer, String> maps = new HashMap<>();
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The default Ok action only dismisses. This leaves isCancel false, so the confirm action
     * receives onAccept.
     */
    protected View.OnClickListener onClickListener = v -> ConfirmDialog.this.dismiss();
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
    public void setConfirmAction(BaseDialog.ConfirmAction action) {
        confirmAction = action;
    }

    public void setMaps(HashMap<Integer, String> values) {
        maps = values;
    }
    /**
     * Keyed by view id like maps. Color keys must be TextViews, while drawable keys may be any
     * view.
     */
    protected HashMap<Integer, Integer> colorMaps = new HashMap<>();
    protected HashMap<Integer, Drawable> drawableMaps = new HashMap<>();

    public ConfirmDialog setColorMaps(HashMap<Integer, Integer> values) {
        colorMaps = values;
        return this;
    }
    public ConfirmDialog setDrawableMaps(HashMap<Integer, Drawable> values) {
        drawableMaps = values;
        return this;
    }

    protected boolean actionSelect = false;
    protected boolean showButtons = true;
    protected boolean showOk = false;
    protected boolean showError = false;
    protected boolean showErrorTitle = false;
    protected boolean showButtonCancel = true;

    /**
     * Layout given to setContentView. It must hold the title, description and error views, because
     * onCreate uses them without null checks.
     */
    protected int res = R.layout.dialog_v3_confirm;

    public void setShowButtons(boolean show) {
        showButtons = show;
    }
    public ConfirmDialog setActionSelect(boolean actionSelect) {
        this.actionSelect = actionSelect;
        return this;
    }
    public ConfirmDialog setShowOk(boolean show) {
        showOk = show;
        return  this;
    }
    public ConfirmDialog setShowError(boolean show) {
        showError = show;
        return  this;
    }
    public ConfirmDialog setShowErrorTitle(boolean show) {
        showErrorTitle = show;
        return  this;
    }
    public ConfirmDialog setShowButtonCancel(boolean show) {
        showButtonCancel = show;
        return  this;
    }
    protected boolean cancelClick = false;

    protected boolean fullScreen = false;
    
    public FrameLayout getDialog() {
        return dialog;
    }

    public boolean getCancelClick() {
        return cancelClick;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    protected LinearLayout loadingSpinner;
    protected FrameLayout dialog;

    protected Button buttonClose, buttonOk, buttonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setter value is read below, so a setter takes effect only if it was called before
        // the dialog was first created.
        setContentView(res);

        loadingSpinner = findViewById(R.id.loader);
        dialog = findViewById(R.id.dialog);
        process = findViewById(R.id.process);
        initWindow();

        if(dialog != null)
            if(width != 0)
                dialog.getLayoutParams().width = GlobalVar.scaleVal(width);

        FrameLayout scrim = findViewById(R.id.scrim);
        if(fullScreen) {
            LinearLayout content = findViewById(R.id.content);
            // Full-screen mode fixes the content column at a scaled 720 and turns the scrim into
            // an opaque backdrop in the base background color.
            content.getLayoutParams().width = GlobalVar.scaleVal(720);

            scrim.setAlpha(1f);
            scrim.setBackground(null);
            scrim.setBackgroundColor(WinTools.getContext().getResources().getColor(R.color.background_base));
        }
        for (Map.Entry<Integer, String> entry : maps.entrySet()) {
            ((TextView) findViewById(entry.getKey())).setText(entry.getValue());
        }
        for (Map.Entry<Integer, Drawable> entry : drawableMaps.entrySet()) {
            findViewById(entry.getKey()).setBackground(entry.getValue());
        }
        for (Map.Entry<Integer, Integer> entry : colorMaps.entrySet()) {
            ((TextView) findViewById(entry.getKey())).setTextColor(entry.getValue());
        }
        // The page is captured once. Focus metrics below then fire only while that same page is
        // still current.
        final String pageName = Metrics.getCurrentPage();

        if(findViewById(R.id.buttons) != null) {
            findViewById(R.id.buttons).setVisibility(showButtons ? View.VISIBLE : View.GONE);
        }

        if(!showButtons) {
            // Without buttons the dialog fades out and closes on its own
            new Handler().postDelayed(() -> findViewById(R.id.main_view_window)
                    .animate().alpha(0).setDuration(1000).start(), 1000);
            // Cancel runs at 2000 ms, once the 1000 ms fade that started at 1000 ms has finished.
            // Going through cancel() makes the confirm action receive onCancel.
            new Handler().postDelayed(this::cancel, 2000);

        }

        buttonClose =  findViewById(R.id.button_close);

        if (buttonClose != null) {

            if(!showButtonCancel) {
                buttonClose.setVisibility(View.GONE);
            }

            // Sets cancelClick so callers can use getCancelClick to tell the close button apart
            // from other ways of cancelling.
            buttonClose.setOnClickListener(view -> {
                cancelClick = true;
                cancel();
            });
            buttonClose.setOnFocusChangeListener((view, b) -> {
                if(b &&  pageName.equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_cancel");
                }
            });
        }

        buttonOk =  findViewById(R.id.button_ok);
        buttonCancel =  findViewById(R.id.button_cancel);
        if(actionSelect)
            buttonOk.setSelected(true);

        if (buttonCancel != null) {
            buttonCancel.setVisibility(showButtonCancel ? View.VISIBLE : View.GONE);

            // Unlike the close button, this cancel leaves cancelClick false.
            buttonCancel.setOnClickListener(view -> {
                cancel();
            });
            buttonCancel.setOnFocusChangeListener((view, b) -> {
                if (b &&  pageName.equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_cancel");
                }
            });
        }
        if (buttonOk != null) {
            // The lambda reads onClickListener at click time, so a listener set after onCreate
            // still takes effect.
            buttonOk.setOnClickListener(view -> onClickListener.onClick(view));
            buttonOk.setOnFocusChangeListener((view, b) -> {
                if (b && pageName.equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_ok");
                }
            });
        }


        if(icon != null) {
            // The URL is requested with the argument 32. An empty result leaves the error view
            // alone; otherwise that view is sized from the icon's scaled tvWidthPT and tvHeightPT
            // and stretched with FIT_XY.
            String url = icon.getUrl(32);
            Log.i(TAG, "url: " + url);
            if(!url.isEmpty()) {
                ImageView error = findViewById(R.id.error);
                error.getLayoutParams().width = GlobalVar.scaleVal(icon.tvWidthPT);
                error.getLayoutParams().height = GlobalVar.scaleVal(icon.tvHeightPT);
                error.setScaleType(ImageView.ScaleType.FIT_XY);
                error.setVisibility(View.VISIBLE);
                ImageShow.load(url)
                        .into(error);
            }
        }
        // showError shows the error view and colors the title red, while showErrorTitle only
        // colors the title.
        if(showError) {
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title)).setTextColor(getContext().getResources().getColor(R.color.error));
        }
        if(showErrorTitle) {
            ((TextView) findViewById(R.id.title)).setTextColor(getContext().getResources().getColor(R.color.error));
        }
        // This check runs after the text maps were applied. An empty title is removed, and the
        // description gets a scaled 40 bottom margin in its place.
        if(((TextView) findViewById(R.id.title)).getText().equals("")) {
            Log.i(TAG, "nw hide");
            findViewById(R.id.title).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)findViewById(R.id.description).getLayoutParams()).setMargins(0, 0, 0, GlobalVar.scaleVal(40));
        }
        if(showOk) {
            findViewById(R.id.ok).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        // Only fades the dialog frame to transparent over 500 ms. The window stays shown and no
        // confirm callback runs.
        dialog.animate().setDuration(500).alpha(0f).start();
    }

    /**
     * Switches to a waiting state: the frame fades out while the spinner fades in from alpha 0.
     * The close button is shown with the close label and is focused 100 ms later, after the
     * visibility change.
     */
    public void loader() {
        dialog.animate().setDuration(500).alpha(0f).start();
        loadingSpinner.setAlpha(0f);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingSpinner.animate().setDuration(500).alpha(1f).start();

        if(buttonClose != null) {
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setText(R.string.bt_close);
        }
        new Handler().postDelayed(() -> buttonClose.requestFocus(), 100);

    }

    /**
     * Removes the spinner without restoring the faded frame.
     */
    public void loaderHide() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Set before super.cancel(), which dismisses the dialog, so dismiss() already sees it. It is
     * never cleared, so once cancelled, every later dismiss reports onCancel.
     */
    boolean isCancel = false;
    @Override
    public void cancel() {
        isCancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // The callback runs after the dialog is gone, with exactly one of onCancel or onAccept for
        // each dismiss call.
        super.dismiss();
        Log.i(TAG, "dismiss:"+isCancel);
        if(confirmAction != null) {
            if(isCancel)
                confirmAction.onCancel();
            else
                confirmAction.onAccept();
        }
    }


    @Override
    protected void onEvent(String s, long l, Intent intent) {
        super.onEvent(s, l, intent);

        switch (s) {
            case "offer_info":
                PurchaseOffer.OfferStatus status = (PurchaseOffer.OfferStatus) intent.
                        getSerializableExtra("obj");
                if(status != null) {
                    Log.i(TAG, "offer_info:"+status.status);
                    // "complete" hides the spinner and closes the dialog after 10 s, but only when
                    // a spinner exists. "error" hides the spinner and, after 1 s, dismisses and
                    // raises payment_error with the status id and description. Any other status
                    // only updates the text below.
                    switch (status.status) {
                        case ("complete"):
                            if(loadingSpinner != null) {
                                loadingSpinner.setVisibility(View.GONE);
                                new Handler().postDelayed(ConfirmDialog.this::dismiss, 10000);

                            }
                            break;

                        case ("error"):
                            if(loadingSpinner != null) {
                                loadingSpinner.setVisibility(View.GONE);

                            }
                            new Handler().postDelayed(() -> {
                                // Dismissing first runs the confirm callback before payment_error
                                // is raised. Unless cancel() ran earlier, that callback is
                                // onAccept.
                                dismiss();
                                action("payment_error", status.getId(),
                                        new Message(status.statusDescription));
                            }, 1000);

                            break;


                    }
                    process.setText(status.statusDescription);

                }
                break;
            case "transaction_info":
                PurchaseOffer.TransactionInfo transactionInfo = (PurchaseOffer.TransactionInfo) intent.
                        getSerializableExtra("obj");
                if(transactionInfo != null) {
                    process.setText(transactionInfo.statusDescription);
                }
            break;

            // Either payment outcome closes the dialog, reported as onAccept unless it was
            // cancelled before.
            case "payment_error":
            case "payment_success":
                dismiss();
                break;

        }
    }

    @Override
    public void show() {
        // super.show() creates the dialog on the first call, so buttonOk has been looked up by
        // now. Each show puts focus and the selected state on Ok.
        super.show();
        if(buttonOk != null) {
            buttonOk.requestFocus();
            buttonOk.setSelected(true);
        }
    }
    public void showDialog() {
        show();
    }
}
