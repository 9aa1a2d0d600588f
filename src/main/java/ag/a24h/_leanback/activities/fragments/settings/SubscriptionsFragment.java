/*
 * Builds the subscriptions settings screen: a vertical menu of subscription rows on the left and a
 * SettingsPacketsFragment on the right that lists the objects behind the selected row. setup fills
 * the grid from getMenu, sizes the grid and its container from the row count, and starts the
 * Google Play and/or Sber purchase checks, which may later append a restore row through
 * addRestore. Selecting a row moves and resizes the menuFocus frame and routes to
 * selectSettingsItem, which lazily creates the packets fragment and feeds it through setData.
 * Broadcast events handled in onEvent drive focus hand-off, both restore flows and a full menu
 * rebuild after a payment, all reading and replacing the shared settingsMenu and
 * settingsTypeMenuCurrent.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.interfaces.SettingsSelectSingleLineMenu;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SubscriptionsFragment extends SettingsSecondFragment {
    protected static final String TAG = SubscriptionsFragment.class.getSimpleName();
    /**
     * Rows currently shown in the grid; replaced by getMenu in setup and updateSubscriptionMenu
     * and grown by addRestore, and read by topPos and showFocus to place the focus frame.
     */
    protected DataObject[] settingsMenu;
    /**
     * Highlight frame drawn behind the selected row; it is moved with translationY and resized
     * through its layout height rather than being part of the grid.
     */
    protected FrameLayout menuFocus;

    protected FrameLayout menuContainer;
    /**
     * Set only in sber() when the matching pay form is found; restoreSber dereferences it, so the
     * Sber restore needs sber() to have completed first.
     */
    protected PayForms sberPayForms;
    protected LoadingSpinner subscriptionLoader;
    /**
     * Store purchases whose first product matches an available purchase's storeId, collected by
     * google() and handed to restoreGoogle; cleared on every query so it reflects only the latest
     * result.
     */
    protected final ArrayList<com.android.billingclient.api.Purchase> storePurchases = new ArrayList<>();
    protected SettingsPacketsFragment settingsPacketsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_subscriptions, container, false);
        menuFocus = mMainView.findViewById(R.id.menu_focus);
        menuFocus.setAlpha(0f);
        // The frame starts invisible and shifted left by the same scaled 68 that showBack uses for
        // position 0, so the first showBack(0) leaves it in place.
        menuFocus.setTranslationX(-GlobalVar.scaleVal(68));
        menuContainer = mMainView.findViewById(R.id.menu_container);
        subscriptionLoader = mMainView.findViewById(R.id.subscription_loader);
        // init runs before setup, so whatever init prepares exists before the grid is looked up
        // and filled.
        init();
        setup();
        return mMainView;
    }

    /**
     * Chooses the restore path by vendor: Sber devices use the pay-form restore, all others the
     * Play store purchases collected by google().
     */
    protected void restore(){
        if (Vendor.isSberValue()){
            restoreSber();
        }else{
            restoreGoogle();
        }
    }

    protected void restoreSber(){
        // The loader stays visible until either callback hides it, so both success and error paths
        // must reach setVisibility(GONE).
        subscriptionLoader.setVisibility(View.VISIBLE);
        sberPayForms.restoreStart(new PayForms.SberRestore.load() {
            @Override
            public void onLoad(PayForms.SberRestore answer) {
                subscriptionLoader.setVisibility(View.GONE);
                if (answer.result) {
                    Log.i(TAG, "restore Ok");
                    // Broadcasts payment_success with value 0; onEvent skips the delayed menu
                    // rebuild for value 0, so a Sber restore does not reload the subscription data
                    // here.
                    action("payment_success", 0);
                }
            }

            @Override
            public void onError(int error, Message message) {
                subscriptionLoader.setVisibility(View.GONE);
            }
        });

    }
    protected void restoreGoogle(){
        Metrics.event("restore_google");
        // Sends the purchases gathered by google(); if google() has not run or found no match, the
        // list is empty.
        Billing.getInstance().restorePayment(storePurchases, new PurchaseOffer.Transaction.load() {
            @Override
            public void onLoad(PurchaseOffer.Transaction[] transactions) {
                Log.i(TAG, "restoreGoogle: " + transactions.length);
                // Only the first returned transaction is queued with the TransactionManager; any
                // further ones are just counted in the log.
                if (transactions.length > 0){
                    TransactionManager.getInstance().addTransaction(transactions[0]);
                }
            }

            @Override
            public void onError(int error, Message message) {
                Metrics.page("restore_error", error);
                // The pending transaction state is reset before the alert so a failed restore
                // leaves nothing queued; either dialog button then reports a back navigation for
                // page 2.
                TransactionManager.getInstance().reset();
                BaseDialog.alertError(getString(R.string.payment_error_title) , message.getMessage(), getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.back(Settings2Activity.getPage(2).statName);
                    }

                    @Override
                    public void onCancel() {
                        Metrics.back(Settings2Activity.getPage(2).statName);
                    }
                }).show();

            }
        });
    }

    @Override
    protected boolean right() {
        Log.i(TAG, "right");
        menuFocus.animate().alpha(0f).setDuration(300).start();
        if (settingsTypeMenuCurrent.getId() == 205){
            return super.right();
        }
        if (settingsPacketsFragment != null && settingsPacketsFragment.count() != 0) {
            return super.right();
        }
        return true;
    }

    /**
     * Builds the menu rows from the current billing state and returns an empty array when there is
     * no current activity, since every label needs activity.getString.
     */
    protected DataObject[] getMenu() {
        ArrayList<DataObject> alist = new ArrayList<>();
        final String TAG = SubscriptionsFragment.TAG;

        Log.i(TAG, "isHavePurchases: "+ Users.Provider.isHavePurchases());
        Activity activity = WinTools.CurrentActivity();
        if (activity == null) return new DataObject[0];

        // With purchases the menu is an optional 201 row (only when the purchase title is
        // non-empty) plus a 202 row; without purchases it is an optional 201 row (only when at
        // least one subscription exists) plus a 210 row. For example, a user with no purchases and
        // no subscriptions gets a single 210 row.
        if (Users.Provider.isHavePurchases()) {//есть подписка
            String sub = Billing.getInstance().getPurchaseTitle();
            Log.i(TAG, "currentSubscription: " + sub);
            if (!sub.isEmpty()) {
                alist.add(new SettingsMenu(201, "active_purchase", activity.getString(R.string.settings_active_subscription), "", SettingsTypeMenu.MenuType.SELECT, sub));
            }
            alist.add(new SettingsSelectSingleLineMenu(202, "add_purchase", activity.getString(R.string.settings_add_subscription), "", SettingsTypeMenu.MenuType.SELECT));
        } else {
            String sub = Billing.getInstance().getSubscriptionsTitle();
            Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
            // subscriptions may be null here, which the log and the following check both allow
            // for.
            Log.i(TAG, "subscriptions.length: "+(subscriptions == null ? subscriptions : subscriptions.length));
            if (subscriptions != null && subscriptions.length > 0) {
                alist.add(new SettingsMenu(201, "active_tariff", activity.getString(R.string.settings_base_subscription), "", SettingsTypeMenu.MenuType.SELECT, sub));
            }

            alist.add(new SettingsSelectSingleLineMenu(210, "add_tariff", activity.getString(R.string.settings_packages), "", SettingsTypeMenu.MenuType.SELECT));
        }

        return alist.toArray(new DataObject[0]);
    }

    /**
     * Height of the last selected row as measured by the selection listener; it stays 0 until a
     * row has been measured, which return_top treats as a fallback case.
     */
    protected int heightItem = 0;

    /**
     * Slides the grid and the focus frame in opposite directions by a scaled 68: position 0 puts
     * the grid at 0 and the frame at -68, positions 1 and 2 swap them. Any other value only
     * cancels the grid's running animation.
     */
    protected void showBack(int pos) {
        if (verticalGrid == null) return;
        verticalGrid.getVerticalGridView().animate().cancel();
        switch (pos) {
            case 0: {
                verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                menuFocus.animate().translationX(-GlobalVar.scaleVal(68)).setDuration(100).start();
                break;
            }
            case 1:
            case 2: {
                menuFocus.animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                verticalGrid.getVerticalGridView().animate().translationX(GlobalVar.scaleVal(68)).setDuration(100).start();
                break;
            }

        }
    }

    protected int topPos(int settingsId){
        int topPosition = 16;
        int position = 0;
        for (DataObject dataObject : this.settingsMenu) {
            if (position < settingsId) {
                // The single-line check comes first, so a single-line item counts 80 even if it is
                // also a SettingsMenu.
                if (dataObject instanceof SettingsSelectSingleLineMenu) {
                    topPosition = topPosition + 80;
                } else if (dataObject instanceof SettingsMenu) {
                    topPosition = topPosition + 108;
                }
            }
            position++;
        }
        return topPosition;
    }

    /**
     * Animates the frame's layout height from its current value to the target over 200 ms; the
     * params are reassigned on every frame because changing the height field alone does not
     * trigger a relayout.
     */
    protected void setFocusHeight(int value) {
        ValueAnimator anim = ValueAnimator.ofInt(menuFocus.getLayoutParams().height, value);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = menuFocus.getLayoutParams();
            layoutParams.height = val;
            menuFocus.setLayoutParams(layoutParams);
        });
        anim.setDuration(200);
        anim.start();
    }


    /**
     * Loads all pay forms and keeps only the one with id smartpay_tv300; its restoreCheck adds the
     * restore row only when the answer reports existing subscriptions. Errors from either call are
     * ignored, so the menu simply keeps no restore row.
     */
    protected void sber() {
        PayForms.loadPayForms(new Users.Account.loadAll() {

            @Override
            public void onLoad(PayForms[] payFormsArray) {
                for (PayForms payForms: payFormsArray){
                    if ("smartpay_tv300".equals(payForms.id)) {
                        // Reads payforms[0], so this log expects the matched form to carry at
                        // least one entry.
                        Log.i(TAG, "payForms: " + payForms.id + " payForms: " + payForms.payforms[0].shortname);
                        sberPayForms = payForms;
                        payForms.restoreCheck(new PayForms.SberRestore.load() {
                            @Override
                            public void onLoad(PayForms.SberRestore answer) {
                                if (answer.isHaveSubscriptions) {
                                    addRestore();
                                }
                            }

                            @Override
                            public void onError(int error, Message message) {
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int error, Message message) {
            }
        });
    }

    protected void google(){
        Log.i(TAG, "check google");
        // Compares each Play store purchase's first product id with the storeId of every purchase
        // the backend offers; each match is stored for restoreGoogle and counted, and any match
        // adds the restore row.
        BillingWrapper.instance().queryPurchases(purchases -> {
            Log.i(TAG, "check google: " + purchases.size());

            ag.a24h.api.v3.Purchase[] mobilePurchase = Billing.getInstance().getAvailablePurchase();
            storePurchases.clear();
            int count = 0;
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                if (purchase.getProducts().size() > 0) {
                    String skuDetails = purchase.getProducts().get(0);
                    Log.i(TAG, "skuDetails: " + skuDetails);
                    for (ag.a24h.api.v3.Purchase purch: mobilePurchase) {
                        Log.i(TAG, "purchase.storeId: " + purch.storeId + " => " + skuDetails);
                        if (purch.storeId!=null && purch.storeId.equals(skuDetails)) {
                            storePurchases.add(purchase);
                            count++;
                            Log.i(TAG, "count: " + count);
                        }
                    }
                    Log.i(TAG, "SKU:" + skuDetails + " name: " + purchase.getOriginalJson());
                }
            }//for
            if (count > 0) {
                Activity activity =  WinTools.CurrentActivity();
                if (activity != null){
                    Log.i(TAG, "count total: " + count);
                    // addRestore changes adapter data and layout params, so it is posted to the UI
                    // thread through the current activity; with no current activity the restore
                    // row is not added.
                    activity.runOnUiThread(this::addRestore);
                }
            }
        });

    }

    /**
     * Appends a restore row (id 205, ATTENTION type) to the current menu and resizes the grid and
     * container for the new length; verticalGrid must already exist. With 2 rows before, the grid
     * becomes scaleVal(3 * 108 + 4) = scaleVal(328) and the container scaleVal(352).
     */
    protected void addRestore(){
        // добавляем пункт отсутствующие подписки
        ArrayList<DataObject> alist = new ArrayList<>(Arrays.asList(settingsMenu));
        Log.i(TAG, "menu: " + alist.size());
        alist.add(new SettingsSelectSingleLineMenu(205, "restore_purchase", getString(R.string.settings_restore_subscription), "", SettingsTypeMenu.MenuType.ATTENTION));
        Log.i(TAG, "menu: " + alist.size());
        settingsMenu = alist.toArray(new DataObject[0]);
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
        verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
        layoutParams.height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4 + 24);
        layoutParams.gravity = Gravity.CENTER | Gravity.START;
        menuContainer.setLayoutParams(layoutParams);

    }

    /**
     * Must run after the views are bound in onCreateView, because the listener and sizing use
     * menuFocus, menuContainer and the child grid fragment.
     */
    protected void setup() {
        settingsMenu = getMenu();
        final String TAG = SubscriptionsFragment.TAG;
        Log.i(TAG, "show_main_loader:dialog");
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            // On every selection the frame moves to topPos of the item's adapter position and
            // takes the measured row height, which is also remembered in heightItem for
            // return_top.
            verticalGrid.setOnItemViewSelectedListener((viewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    DataObjectAdapter adapter = (DataObjectAdapter) verticalGrid.getAdapter();
                    DataObject dataObject = (DataObject) item;
                    int position = adapter.getPosition(dataObject.getId());
                    int topPosition = topPos(position);

                    menuFocus.animate().translationY(GlobalVar.scaleVal(topPosition)).setDuration(200).start();
                    if (viewHolder != null) {
                        heightItem = viewHolder.view.getHeight();
                        setFocusHeight(heightItem);
                    }
                    Log.i(TAG, "Select focus: " + menuFocus.getLayoutParams().height);
                }
                if (item instanceof SettingsMenu) {
                    settingsTypeMenuCurrent = (SettingsMenu) item;

                    // select_settings_item is broadcast only when the row really has focus, so
                    // selections made while focus is elsewhere update settingsTypeMenuCurrent
                    // without opening its content.
                    if (viewHolder != null && viewHolder.view.isFocused()) {
                        action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                        if (Settings2Activity.getPage(2).statName.equals(Metrics.getCurrentPage())) {
                            metricsFocusCurrent();
                        }
                    }
                }
            });

            verticalGrid.setOnItemViewClickedListener((viewHolder, item, rowViewHolder, row) -> {
            });
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
            // The grid gets 108 scaled units per row plus 4, and the container 24 more; for 2 rows
            // that is scaleVal(220) and scaleVal(244).
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.gravity = Gravity.CENTER | Gravity.START;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);
            layoutParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
            layoutParams.height = GlobalVar.scaleVal( settingsMenu.length * 108 + 4 + 24);
            layoutParams.gravity = Gravity.CENTER | Gravity.START;
            menuContainer.setLayoutParams(layoutParams);

        }

        // Both checks run asynchronously and can each call addRestore later, after the grid has
        // already been filled.
        if (getResources().getBoolean(R.bool.use_google_play)){
            google();
        }
        Log.i(TAG, "isSber: " + Vendor.isSberValue());
        if (Vendor.isSberValue()){
           sber();
        }
    }

    /**
     * Shows the loader, blocks key input and reloads payment data; success and error both rebuild
     * the menu, and updateSubscriptionMenu is what releases the key block again.
     */
    protected void updateSubscription() {
        final String TAG = SubscriptionsFragment.TAG;
        Log.i(TAG, "updateSubscription");
        if (subscriptionLoader != null)
            subscriptionLoader.setVisibility(View.VISIBLE);

        WinTools.blockKeyEvents(true);
        if (settingsMenu != null) {
            Log.i(TAG, "updateSubscription(): " + settingsMenu.length);
        }
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                updateSubscriptionMenu(true);
            }

            @Override
            public void onInfo(String info) {
                Log.i(TAG, "message: " + info);
            }

            @Override
            public void onError(int error, Message message) {
                updateSubscriptionMenu(true);
            }
        });
    }

    /**
     * Rebuilds the menu from current billing state, keeps the previously selected row if its id
     * still exists (else the first row), and after 100 ms opens it, then after a further 400 ms
     * calls right() to move into its content.
     */
    protected void updateSubscriptionMenu(boolean isOpen) {
        new Handler().postDelayed(() -> subscriptionLoader.setVisibility(View.GONE), 100);
        final String TAG = SubscriptionsFragment.TAG;
        Log.i(TAG, "updateSubscriptionMenu");
        DataObject[] menu = getMenu();
        if (menu != null) {
            SettingsTypeMenu select = null;
            final SettingsTypeMenu[] tmpItem = new SettingsTypeMenu[1];
            Log.i(TAG, "updateSubscription: " + menu.length + " isOpen: " + isOpen);

            settingsMenu = menu;
            if (verticalGrid != null) {
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(menu);
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
                layoutParams.gravity = Gravity.CENTER | Gravity.START;
                verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

                layoutParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
                layoutParams.height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4 + 24);
                layoutParams.gravity = Gravity.CENTER | Gravity.START;
                menuContainer.setLayoutParams(layoutParams);
            }

            // Matching is by id because getMenu creates new row objects, so the old
            // settingsTypeMenuCurrent instance is never in the new array.
            for (DataObject o : menu) {
                if (settingsTypeMenuCurrent != null && o.getId() == settingsTypeMenuCurrent.getId()) {
                    select = (SettingsTypeMenu) o;
                    break;
                }
            }
            // An empty menu leaves select null, so nothing is scheduled and
            // settingsTypeMenuCurrent keeps its old value for the call below.
            if (select == null && menu.length > 0){
                select = (SettingsTypeMenu) menu[0];
            }
            final SettingsTypeMenu selectTemp = select;
            // Packet.isOpen is cleared both now and inside the delayed block, since the item
            // selection below runs only after 100 ms.
            Packet.isOpen = false;
            if (selectTemp != null) {
                settingsTypeMenuCurrent = selectTemp;
                new Handler().postDelayed(() -> {
                    tmpItem[0] = selectTemp;
                    Packet.isOpen = false;
                    selectSettingsItem(tmpItem[0], isOpen);
                    Log.i(TAG, "select_settings_item: " + tmpItem[0].getName() + " isOpen: " + isOpen);

                    selectSettingsItem(tmpItem[0], true);

                    settingsTypeMenuCurrent = tmpItem[0];
                    new Handler().postDelayed(() -> {
                        right();
                    }, 400);
                }, 100);
            }
        }
        // This immediate selection runs before the delayed ones above, so the content pane is
        // refreshed at once and refreshed again after the delay.
        if (settingsTypeMenuCurrent != null) {
            selectSettingsItem(settingsTypeMenuCurrent, true);
        }

        // Key events are unblocked 50 ms later, before the delayed selection and right() steps
        // have run.
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        return super.dispatchKeyEvent(e);
    }

    /**
     * Fades the frame in and fits it to the first row: scaled 72 for a single-line row, 104
     * otherwise, placed at 16, the same start offset topPos(0) returns. Nothing is resized for an
     * empty or null menu.
     */
    protected void showFocus() {
        menuFocus.animate().alpha(1f).setDuration(300).start();
        if (settingsMenu != null) {
            if (settingsMenu.length > 0) {

                if (settingsMenu[0] instanceof SettingsSelectSingleLineMenu) {
                    setFocusHeight(GlobalVar.scaleVal(72));
                } else {
                    setFocusHeight(GlobalVar.scaleVal(104));
                }
                menuFocus.setTranslationY(GlobalVar.scaleVal(16));
            }
        }
    }

    @Override
    protected void onEvent(String name, long value, Intent intent) {
        super.onEvent(name, value, intent);
        switch (name) {
            case "show_back": {
                // The event value is narrowed to int and passed to showBack as the position.
                showBack((int) value);

                break;
            }
            case "select_settings_item": {
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj != null) {
                    if (obj instanceof SettingsMenu) {
                        SettingsMenu o = (SettingsMenu) obj;
                        selectSettingsItem(o, false);
                    }
                }
                break;
            }
            case "focus_item": {
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj != null) {
                    if (settingsTypeMenuCurrent != null) {
                        focus(settingsTypeMenuCurrent.equals(obj));
                    } else {
                        focus(false);
                    }
                }
                break;
            }
            case "restore_click": {
                restore();
                break;
            }
            case "restore_focus": {
                focus(false);
                break;
            }
            case "payment_success": {
                // Only a nonzero value schedules the reload; the Sber restore broadcasts 0, so
                // this case does nothing for it.
                if (value != 0) {//значит не по рестору
                    new Handler().postDelayed(this::updateSubscription, 500);
                }
                break;
            }
            case "focus_second": {
                if (verticalGrid == null) {
                    return;
                }
                // The frame is put at 6 with height 104 at once; showFocus right after, when the
                // menu is non-empty, moves it to 16 and animates to the first row's height.
                menuFocus.setTranslationY(GlobalVar.scaleVal(6));

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuFocus.getLayoutParams();

                layoutParams.height = GlobalVar.scaleVal(104);
                menuFocus.setLayoutParams(layoutParams);
                Log.i(TAG, "layoutParams: " + layoutParams.height);

                showFocus();
                Metrics.pageIndex(Settings2Activity.getPage(2).statName);
                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.setSelectedPosition(0);
                // The first adapter item becomes the current row and is shown without opening,
                // then focus(true) and, 100 ms later, the metrics for it.
                settingsTypeMenuCurrent = (SettingsMenu) verticalGrid.getAdapter().get(0);
                selectSettingsItem(settingsTypeMenuCurrent, false);
                focus(true);

                new Handler().postDelayed(this::metricsFocusCurrent, 100);

                break;
            }
            case "restore_payment": {
                restoreGoogle();
                break;
            }
            case "select_second": {
                if (value == 1) {
                    focusPosition(0,0);
                }
                break;
            }
            case "return_top": {
                // topPos(0) is always 16, the top of the first row.
                int topPosition = topPos(0);
                setFocusHeight(heightItem);
                Log.i(TAG, "heightItem: " + heightItem);
                // Before any row has been measured heightItem is 0, so this second animation
                // replaces the first with the default scaled height 104.
                if (heightItem == 0) {
                    setFocusHeight(GlobalVar.scaleVal(104));
                }
                menuFocus.animate().translationY(GlobalVar.scaleVal(topPosition)).setDuration(200).start();
                // The frame fades back in 100 ms after its move starts, so it appears already at
                // the top.
                new Handler().postDelayed(()->{
                    menuFocus.animate().alpha(1f).setDuration(300).start();
                }, 100);
                returnTop();
                break;
            }
            case "return_settings": {
                // Leaving for the settings list hides the frame, resets the grid to the first row
                // and removes the content fragment; a later selection recreates it through
                // initFragment.
                menuFocus.animate().alpha(0f).setDuration(200).start();
                if (verticalGrid != null)
                    verticalGrid.setSelectedPosition(0); // Переходим на первую позицию
                hideValues();
                break;
            }
            case "select_settings_second": {
                showFocus();
                // Value 0 only clears isFocus; any other value reopens the current row, falling
                // back to the first adapter row when none is set.
                if (value == 0) {
                    isFocus = false;//значит здесь фокус убираем
                } else if (verticalGrid != null) {
                    if (settingsTypeMenuCurrent != null) {
                        selectSettingsItem(settingsTypeMenuCurrent, false);
                    }

                    if (settingsTypeMenuCurrent == null) {
                        settingsTypeMenuCurrent = (SettingsMenu) verticalGrid.getAdapter().get(0);
                        verticalGrid.setSelectedPosition(0);
                    }
                    selectSettingsItem(settingsTypeMenuCurrent, false);
                }

                break;
            }
        }
    }

    /**
     * Puts focus back on the current row: reports the page if metrics show another page, focuses
     * the last view holder, then retries focusing the current row's adapter position.
     * settingsTypeMenuCurrent must be non-null once verticalGrid exists.
     */
    protected void returnTop() {
        final String TAG = SubscriptionsFragment.TAG;
        Log.i(TAG, "returnTop");
        if (!Settings2Activity.getPage(2).statName.equals(Metrics.getCurrentPage())) {
            Metrics.back(Settings2Activity.getPage(2).statName);
        }
        if (verticalGrid == null) {
            return;
        }
        if (currentViewHolder != null) {
            currentViewHolder.view.requestFocus();
        }
        metricsFocusCurrent();
        DataObjectAdapter dataObjectAdapter = (DataObjectAdapter) verticalGrid.getAdapter();
        int pos = dataObjectAdapter.getPosition(settingsTypeMenuCurrent.getId());

        Log.i(TAG, "returnTop: " + pos + " id: " + settingsTypeMenuCurrent.getId());
        // A position of -1 means the current row is no longer in the adapter, so no focus retry is
        // started.
        if (pos != -1) {
            focusPosition(pos, 0);
        }
        isFocus = true;

    }

    /**
     * Fills the content pane for the given row id; initFragment runs first so setData always has a
     * packets fragment to write to. Ids other than 201, 202, 205 and 210 only ensure the fragment
     * exists.
     */
    public void selectSettingsItem(SettingsTypeMenu item, boolean isOpen) {
        Activity activity = getActivity();
        if (activity == null) return;


        initFragment();
        DataObject[] data;
        Log.i(TAG, "selectSettingsItem: " + item.id);
        switch (item.id) {
            case 201: {//выбранная подписка, информация
                // Rows 201 and 202 change meaning with purchase state, mirroring getMenu: active
                // and available purchases when the user has purchases, subscriptions and available
                // packets otherwise.
                if (Users.Provider.isHavePurchases()) {
                    data = Billing.getInstance().getActivePurchases();
                    setData(data, item.id, isOpen);
                } else {
                    data = Billing.getInstance().getSubscriptions();
                    setData(data, item.id, isOpen);
                }
                break;
            }

            case 202: {//купить подписку
                if (Users.Provider.isHavePurchases()) {
                    ag.a24h.api.v3.Purchase[] purchases = Billing.getInstance().getAvailablePurchase();
                    setData(purchases, item.id, isOpen);
                } else {
                    data = DataMain.instance().getAvailablePackets();
                    setData(data, item.id, isOpen);
                }
                break;
            }
            case 205: {// восстановить подписку
                // The restore row has no list of its own; the empty array makes setData, when
                // isOpen is true, send the pane back and return focus to the menu.
                data = new DataObject[0];
                setData(data, item.id, isOpen);
                break;
            }

            case 210: {
                if (DataMain.instance() != null) {
                    data = DataMain.instance().getAvailablePackets();
                    setData(data, item.id, isOpen);
                }
                break;
            }
        }


    }

    /**
     * Passes the data plus one trailing WidthEmpty item to the packets fragment; data must not be
     * null. When opening with no data, it broadcasts show_back 1 and, 300 ms later, return_top
     * carrying the row id, so focus leaves the empty pane.
     */
    protected void setData(DataObject[] data, int id, boolean isOpen) {
        final String TAG = SubscriptionsFragment.TAG;
        Log.i(TAG, "setData: " + data.length);

        ArrayList<DataObject> alist = new ArrayList<>(Arrays.asList(data));
        alist.add(new WidthEmpty(-1, 2560));//дополнительная карта
        settingsPacketsFragment.setData(alist.toArray(new DataObject[0]), id, isOpen);

        if (isOpen) {
            if (data.length == 0) {
                action("show_back", 1);
                new Handler().postDelayed(() -> action("return_top", id), 300);
            }
        }
    }

    @Override
    public void focusPosition(int position, int count) {
        // Calls with count 0 through 100 make an attempt, so the retry stops after 101 tries,
        // about a second at 10 ms apart.
        if (count > 100) return;
        if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
            RecyclerView.ViewHolder  vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);
            // retry until the view holder exists and holds focus
            if (vh == null || (!vh.itemView.requestFocus() && !vh.itemView.isFocused())) {
                new Handler().postDelayed(() -> focusPosition(position, count + 1), 10);
            }
        }
    }

    /**
     * Creates the packets fragment once and adds it to valueContent; the commit is asynchronous
     * and allows state loss, so it can also run after the state has been saved.
     */
    protected void initFragment() {
        if (settingsPacketsFragment == null) {
            // Заполняем контентную часть
            settingsPacketsFragment = new SettingsPacketsFragment();

            Activity activity = getActivity();
            if (activity != null) {
                getChildFragmentManager().beginTransaction().add(R.id.valueContent, settingsPacketsFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Removal is committed synchronously before the reference is cleared, so the next initFragment
     * creates a fresh fragment; without an activity the fragment is kept.
     */
    protected void hideValues() {
        Log.i(TAG, "hideValues");
        if (settingsPacketsFragment != null) {
            Activity activity = getActivity();
            if (activity != null) {
                getChildFragmentManager().beginTransaction().remove(settingsPacketsFragment).commitNowAllowingStateLoss();
                settingsPacketsFragment = null;
            }
        }
    }

}
