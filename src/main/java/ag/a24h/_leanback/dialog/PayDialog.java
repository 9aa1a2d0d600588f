/*
 * A payment picker dialog. The caller first sets the static pay object (a channel list, content or
 * library), then calls show(). show() asks Billing for the products matching that object, numbers
 * them, stores them in purchases and calls innerShow, which displays the dialog. onCreate then
 * fills the list fragment with the purchases plus a spacer item and draws an optional preview and
 * the balance. Broadcast events drive focus restoring, errors and closing. dismiss() clears the
 * pay object, animates everything out and removes the list fragment after 600 ms.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayDialog extends EventDialog {
    private final static String TAG = "PayDialog";
    /**
     * Global gate: while false, show() cancels at once without loading products.
     */
    public static boolean allowPay = true;

    protected DataObject[] purchases;
    protected LinearLayout contentView, allProperty;
    /**
     * Set true in innerShow and false only in the delayed final step of dismiss(), so it stays
     * true during the closing animation.
     */
    public static boolean isShow;
    protected PayFragment payListFragment;
    protected FrameLayout productPreview, back;
    protected ImageView productPreviewSrc;
    protected RowPresenter.ViewHolder currentRow;
    /**
     * Set just before dismissing on "start_object" or "deep_start", so that getSkip() tells the
     * caller the dialog closed because playback was started, not because it was cancelled.
     */
    private boolean skip = false;
    protected ListRowPresenter.ViewHolder viewHolder;
    protected FrameLayout balance, bgOver;
    protected TextView balanceView;

    public PayDialog(EventsHandler activity) {
        super(activity);

    }

    public boolean getSkip() { return skip; }

    /**
     * Static, so it is shared by every instance: the setters write it, show(), onCreate and
     * innerShow read it, and dismiss() nulls it. A later setter call therefore overwrites it for
     * any dialog still open.
     */
    protected static DataObject payObject;
    protected boolean showContent = false;
    protected Content content;

    /**
     * Only set through setChannelList; it is passed unchanged to Billing.loadPayProduct in show().
     */
    protected long timeStart = 0;

    public static DataObject getPayObject() {
        return payObject;
    }

    public static void setPayObject(DataObject object) {
        payObject = object;
    }

    public void setShowContent(boolean newValue) {
        showContent = newValue;
    }
    public void setContent(Content content) {
        this.content = content;
        // Also becomes the pay object, so billing loads products for this content.
        PayDialog.payObject = content;
    }
    public void setLibrary(Library library) { payObject = library; }
    public void setChannelList(ChannelList channelList, long ms) {
        payObject = channelList;
        timeStart = ms;
    }

    protected boolean showBalance = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        WinTools.blockKeyEvents(false);
        balance = findViewById(R.id.balance);
        showBalance = getContext().getResources().getBoolean(R.bool.show_balance);
        Log.i(TAG, "showBalance: " + showBalance);
        if (showBalance) balance.setVisibility(View.VISIBLE);
        else balance.setVisibility(View.GONE);
        balanceView = findViewById(R.id.balance_value);

        bgOver = findViewById(R.id.bg_over);

        // Only indexes the "pay" page when it is not already the current page, so reopening does
        // not record it twice.
        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.pageIndex("pay");

        initWindow();
        contentView = findViewById(R.id.content_view);
        back = findViewById(R.id.back);

        allProperty = findViewById(R.id.all_property);
        productPreview = findViewById(R.id.productPreviewContainer);
        productPreviewSrc = findViewById(R.id.productPreview);
        // The list fragment is found by id through the host activity's support fragment manager.
        // That is also why dismiss() has to remove it explicitly.
        payListFragment = (PayFragment) getActivity().getActivity().getSupportFragmentManager().findFragmentById(R.id.pay_list_fragment);

        // purchases must already be filled by show(). It is copied into a mutable list so a
        // WidthEmpty item with id -1 and width scaleVal(1280) can be appended after the real
        // products.
        List<DataObject> list = new ArrayList<>(Arrays.asList(purchases));
        WidthEmpty item = new WidthEmpty(-1, GlobalVar.scaleVal(1280));
        list.add(item);

        payListFragment.setData(list.toArray(new DataObject[0]));

        // Sends one metrics event by pay-object type. Any other type, or null, sends nothing.
        if (payObject instanceof Library) Metrics.event("pay_library", payObject.getId());
        else if (payObject instanceof Content) Metrics.event("pay_content", payObject.getId());
        else if (payObject instanceof ChannelList) Metrics.event("pay_channel", payObject.getId());

        // Content takes precedence over a channel. If neither applies, no preview is drawn, but
        // the back layer still fades in over 500 ms.
        if (showContent) {
            if (content != null) showContent();
            else if (payObject instanceof ChannelList) showChannel();
            back.animate().alpha(1).setDuration(500).start();
        }
        else
            contentView.setVisibility(View.GONE);

        setup();
        if (showBalance) showBalance();
    }

    protected void showBalance() {
        // Needs both the server-side payment permission and the resource flag; otherwise the
        // balance block is hidden.
        if (Users.allowPayment() && showBalance) {
            Users.Balance.Load listener = new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balance) {
                    // The callback may arrive after the views or the activity are gone. With no
                    // activity, the block is hidden rather than updated.
                    if (PayDialog.this.balance == null || balance == null) return;
                    if (PayDialog.this.getActivity() != null) {
                        PayDialog.this.balance.setVisibility(View.VISIBLE);
                        PayDialog.this.balanceView.setText(
                                WinTools.getContext().getString(R.string.settings_packet_balans_value, Constants.amount(balance.balance))
                        );
                    } else
                        PayDialog.this.balance.setVisibility(View.GONE);
                }

                @Override
                public void onError(int errorCode, Message error) {
                    // On error the block is still shown, with "-" in place of the amount.
                    PayDialog.this.balance.setVisibility(View.VISIBLE);
                    PayDialog.this.balanceView.setText(
                            WinTools.getContext().getString(R.string.settings_payment_balans_value, "-")
                    );
                }
            };
            Users.Balance.load(listener);
        }
        else
            findViewById(R.id.balance).setVisibility(View.GONE);
    }

    protected void setup() {
        // On every selection change, dims the products before the focused position to alpha 0.25
        // and leaves the rest at 1. For example, with focus at position 2, items numbered 0 and 1
        // are dimmed. When getPosition() returns -1, nothing is below it, so every item is fully
        // opaque.
        payListFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            currentRow = rowViewHolder;
            int ps = getPosition();
            for (DataObject o: purchases) {
                viewHolder = (ListRowPresenter.ViewHolder) rowViewHolder;
                if (null != viewHolder) {
                    if (o instanceof PayProduct) {
                        PayProduct product = (PayProduct) o;
                        Log.i(TAG, "ps: " + ps + " index: " + ((PayProduct) o).index);
                        // Holders that are not currently bound return null and are skipped, so
                        // off-screen items keep whatever alpha they had.
                        RecyclerView.ViewHolder holder = viewHolder.getGridView().findViewHolderForItemId(product.getId());
                        if (null != holder) {
                            float alpha = product.index < ps ? 0.25f : 1f;
                            holder.itemView.setAlpha(alpha);
                        }
                    }
                    // QuickPackets use id as their position number, because show() overwrites id
                    // with 0, 1, 2 in load order.
                    if (o instanceof QuickPackets) {
                        QuickPackets product = (QuickPackets) o;
                        Log.i(TAG, "QuickPackets  > ps: " + ps + " index: " + product.id);
                        RecyclerView.ViewHolder holder = viewHolder.getGridView().findViewHolderForItemId(product.getId());
                        if (null != holder) {
                            float alpha = product.id < ps ? 0.25f : 1f;
                            holder.itemView.setAlpha(alpha);
                        }
                    }
                }
            }
        });
    }

    protected void showChannel() {
        findViewById(R.id.channel_preview).setVisibility(View.VISIBLE);
        ChannelList channelList = (ChannelList) payObject;
        Metrics.event("pay_channel", payObject.getId());

        channelList.image(findViewById(R.id.logo_purchase), 120, 68);
        ((TextView) findViewById(R.id.title_purcase)).setText(channelList.name);
        findViewById(R.id.hd).setVisibility(channelList.isHd ? View.VISIBLE : View.GONE);

        // Loads the channel's current program asynchronously and puts its 900x506 background into
        // the preview. A null program or an empty URL leaves the preview unchanged, and errors are
        // ignored.
        channelList.currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content program, ScheduleContent schedule) {
                if (program != null) {
                    String src = program.getBackground(900, 506);
                    ImageView preview = findViewById(R.id.channelProductPreview);
                    if (src == null || src.isEmpty())
                        return;
                    ImageShow.load(src).noFade().priority(Picasso.Priority.HIGH).into(preview);
                }
            }

            @Override
            public void onError(int errorCode, Message error) {

            }
        });
    }

    /**
     * Показ превью контента
     *
     */
    protected void showContent() {
        // When the content has a parent, the preview describes the parent instead of the item
        // itself.
        Content parent;
        if (content.getParent() == null)
            parent = content;
        else
            parent = content.getParent();

        findViewById(R.id.content_preview).setVisibility(View.VISIBLE);
        allProperty.setVisibility(View.GONE);
        parent.showContent(contentView, null);

        // Sizes the preview to the scaled 900x506 box, the same size as the background requested
        // below.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
        layoutParams.width = GlobalVar.scaleVal(900);
        layoutParams.height = GlobalVar.scaleVal(506);
        productPreview.setLayoutParams(layoutParams);
        productPreview.invalidate();

        String src = parent.getBackground(900, 506);

        if (src != null)
            ImageShow.load(src).noFade().priority(Picasso.Priority.HIGH).into(productPreviewSrc);
    }

    /**
     * Returns the metrics page to "pay" when another page was recorded, then refocuses the last
     * selected row.
     */
    protected void payRestoreFocus() {
        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.back("pay");

        // viewHolder is only set by the selection listener, so before any selection nothing is
        // refocused.
        if (null != viewHolder && viewHolder.view != null)
            viewHolder.view.requestFocus();
    }

    @Override
    protected void onEvent(final String eventName, long id, Intent intent) {
        super.onEvent(eventName, id, intent);
        switch (eventName) {

            // Both events fall through to the same focus restore.
            case "pay_restore_focus":
            case "offer_cancel": {
                payRestoreFocus();
                break;
            }

            case "pay_auth":
                cancel();
                break;

            case "payment_error": {
                // The "obj" extra is cast to Message. Without it, no alert is shown and focus is
                // not restored.
                Object e = intent.getSerializableExtra("obj");
                if (e != null) {
                    Message error = (Message) e;

                    Metrics.pageIndex("payment_error");
                    BaseDialog.alert(getContext().getString(R.string.payment_error_title), error.error.message, getContext().getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            payRestoreFocus();
                        }

                        @Override
                        public void onCancel() {
                            payRestoreFocus();
                        }
                    }).show();
                }
                break;
            }

            case "payment_success":
                // Runs the global payment reload task and dismisses when it finishes, whether it
                // loaded or failed.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                    @Override
                    public void onInfo(String event) {
                    }

                    @Override
                    public void onLoad() {
                        dismiss();
                    }

                    @Override
                    public void onError(int errorCode, Message error) {
                        dismiss();
                    }
                });
                break;

            case "start_object":
            case "deep_start":
                skip = true;
                this.dismiss();
                break;
        }
    }

    /**
     * Returns -1 when nothing is selected or the selection is not a DataObject. Returns 0 when the
     * fragment or its adapter is missing. Otherwise it returns the adapter position of the
     * selected item's id.
     */
    public int getPosition() {
        int focus = 0;
        if (currentRow != null && currentRow.getSelectedItem() instanceof DataObject) {
            DataObject dataObject = (DataObject) currentRow.getSelectedItem();
            if (payListFragment != null && payListFragment.dataObjectAdapter != null)
                focus = payListFragment.dataObjectAdapter.getPosition(dataObject.getId());
        } else
            return -1;

        return focus;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left on the first item closes the dialog instead of moving focus; every
                    // other key and position goes to the default handling.
                    if (getPosition() == 0) {
                        this.cancel();
                        handled = true;
                    }
            }
        }
        // Reports the event as consumed when either this method or the superclass handled it.
        if (!handled && !super.dispatchKeyEvent(event))
            return false;
        else
            return true;
    }


    protected void innerShow() {
        // Hides the host's property panel; dismiss() turns it back on 1500 ms later.
        action("all_property_visible", 0);
        super.show();
        isShow = true;

        GlobalVar.GlobalVars().action("hide_main_loader", 0);

        // After 300 ms, slides the list up from scaleVal(100) while fading it in, and fades in the
        // dialog body.
        new Handler().postDelayed(() -> {
            try {
                FragmentContainerView fragment = findViewById(R.id.pay_list_fragment);
                if (fragment != null) {
                    fragment.setTranslationY(GlobalVar.scaleVal(100));
                    fragment.setAlpha(0);
                    fragment.animate().translationY(0).alpha(1).setDuration(300).start();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(1).setDuration(300).start();

            // With no products, shows the "no tariffs" alert after another 2400 ms. The id and
            // object are copied into locals first because dismiss() may null the static field
            // before the alert fires.
            if ((purchases == null || purchases.length == 0) && payObject != null) {
                long id = payObject.getId();
                DataObject payObject = PayDialog.payObject;
                new Handler().postDelayed(() -> empty(payObject, id), 2400);
            }
        }, 300);
    }

    /**
     * Picks the metrics page and alert title by object type. Any other type keeps
     * "pay_tariff_empty" and a blank title.
     */
    protected void empty(DataObject obj, long id) {
        String name = "", page = "pay_tariff_empty";
        if (obj instanceof ChannelList) {
            page = "pay_tariff_channel_empty";
            name = ((ChannelList) obj).name;
        }
        if (obj instanceof Content) {
            page = "pay_tariff_content_empty";
            name = ((Content) obj).name;
        }
        if (obj instanceof Library) {
            page = "pay_tariff_library_empty";
            name = ((Library) obj).title;
        }

        // Remembers the current page so both buttons can return metrics to it before cancelling
        // the dialog.
        String metricsPage = Metrics.getCurrentPage();
        Metrics.page(page, id);
        // The alert is only shown when a current activity exists; otherwise the empty dialog stays
        // open.
        if (WinTools.CurrentActivity() != null) {
            ConfirmDialog alert = BaseDialog.alertError(name, WinTools.getString(R.string.no_tariffs), WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    Metrics.back(metricsPage);
                    PayDialog.this.cancel();
                }

                @Override
                public void onCancel() {
                    Metrics.back(metricsPage);
                    PayDialog.this.cancel();
                }
            });

            alert.setWidth(550);
            alert.show();
        }
    }

    @Override
    public void show() {
        // Shows the main loader, then loads products for the current pay object. Each success
        // callback numbers the results from 0 in load order before storing them and showing the
        // dialog.
        if (allowPay) {
            GlobalVar.GlobalVars().action("show_main_loader", 1);
            PayProduct.Loader listener = new PayProduct.Loader() {
                @Override
                public void onLoad(PayProduct[] object) {
                    Log.i(TAG, "Purchases: " + object.length);
                    int index = 0;
                    for (PayProduct t:object) {
                        t.index = index++;
                    }
                    purchases = object;
                    innerShow();
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onLoad(QuickPackets[] object) {
                    int index = 0;
                    for (QuickPackets t:object) {
                        t.id = index++;
                    }
                    purchases = object;
                    innerShow();
                }

                @Override
                public void onError(int errorCode, Message error) {
                    // The error is reported and the dialog is still shown, then cancelled 100 ms
                    // later.
                    GlobalVar.GlobalVars().error(error, 2);
                    innerShow();
                    new Handler().postDelayed(() -> {
                        cancel();
                    }, 100);
                }
            };
            Billing.getInstance().loadPayProduct(payObject, timeStart, listener);
        }
        else cancel();
    }

    @Override
    public void dismiss() {
        // Cleared first, so a pending empty() check uses its own copy. The steps that follow are
        // timed: the list slides out now, the body fades at 300 ms, the fragment is removed and
        // the dialog closed at 600 ms, and the host panels are restored at 1500 ms.
        payObject = null;
        new Handler().postDelayed(() -> {
            action("all_property_visible", 1);
            if (contentView != null)
                contentView.setVisibility(View.VISIBLE);
            if (allProperty != null)
                allProperty.setVisibility(View.VISIBLE);
        }, 1500);

        // Resets the billing transaction state so the next payment starts fresh.
        TransactionManager.getInstance().reset();

        new Handler().postDelayed(() -> {
            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(0).setDuration(400).start();
        }, 300);

        if (findViewById(R.id.pay_list_fragment) != null) {
            findViewById(R.id.pay_list_fragment).animate().translationY(GlobalVar.scaleVal(100)).alpha(0).setDuration(300).start();
        }
        final FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        payListFragment = (PayFragment) fragmentManager.findFragmentById(R.id.pay_list_fragment);
        // commitAllowingStateLoss lets the removal go ahead even if the activity has already saved
        // its state, where a plain commit would throw.
        new Handler().postDelayed(() -> {
            if (payListFragment != null)
                fragmentManager.beginTransaction().remove(payListFragment).commitAllowingStateLoss();
            isShow = false;
            super.dismiss();
        }, 600);
    }

}
