/*
 * Hosts one settings page, chosen by the int "page" extra. The id is looked up in a static table;
 * the matching fragment class is created by reflection and added to R.id.main_view, and the page's
 * title and statistics name are applied. For some pages, extras such as price, obj, channel,
 * video, payment and key_id fill in the price header or the title and choose the sub-label
 * reported to Metrics. Returned results go through ActivityResult and either finish with the same
 * result or refresh via "update_view". Key presses travel from the focused view up to its Common
 * ancestors that are not inside a GONE container.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

public class Settings2Activity extends EventsActivity {
    private static final String TAG = Settings2Activity.class.getSimpleName();
    /**
     * Page id taken from the "page" extra, 0 (the main menu) when the extra is absent.
     * onActivityResult also reads it to decide whether hide_dialog keeps this screen open.
     */
    private int current_page = 0;
    /**
     * Maps each page id to a title string, a fragment class and a statistics name. One-digit ids
     * match the top-level menu ids in SettingsMainFragment, and 0 is the menu itself. Three-digit
     * ids share the leading digit of their section, e.g. 301 to 320 under payment 3. Lookups take
     * the first entry whose id matches, so ids must stay unique.
     */
    private static final SettingsPage[] SettingsPages = {
            new SettingsPage(7, R.string.settings_title_exit, SettingsExitFragment.class, "settings_exit"),
            new SettingsPage(6, R.string.settings_title_support, SettingsSupportFragment.class, "settings_support"),
            new SettingsPage(601, R.string.settings_support_agreement, SettingsAgreementFragment.class, "settings_agreement"),
            new SettingsPage(602, R.string.settings_support_regulation, SettingsTermsFragment.class, "settings_terms_of_use"),
            new SettingsPage(603, R.string.settings_support_policy, SettingsPrivacyFragment.class, "settings_privacy_policy"),
            new SettingsPage(5, R.string.settings_main_restrictions, RestrictionsFragment.class, "settings_restrictions"),
            new SettingsPage(501, R.string.settings_restrictions_profile, ProfileSelectFragment.class, "settings_restrictions_profile"),
            new SettingsPage(502, R.string.settings_restrictions_parent_controls, ParentControlFragment.class, "settings_restrictions_parent_controls"),
            new SettingsPage(4, R.string.settings_main_promocode, PromocodeFragment.class, "settings_main_promo_code"),
            new SettingsPage(401, R.string.settings_main_promocode, PromocodeConfirmFragment.class, "settings_main_promo_code_confirm"),
            new SettingsPage(411, R.string.settings_main_promocode, PromocodeOkFragment.class, "settings_main_promo_code_ok"),
            new SettingsPage(412, R.string.settings_main_promocode, PromocodeFailFragment.class, "settings_main_promo_code_fail"),
            new SettingsPage(3, R.string.settings_main_payment, PaymentSystemFragment.class, "settings_main_payment"),
            new SettingsPage(301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"),
            new SettingsPage(302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"),
            new SettingsPage(303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"),
            new SettingsPage(304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"),
            new SettingsPage(320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),
            new SettingsPage(2, R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"),
            new SettingsPage(201, R.string.settings_main_tariff, TariffFragment.class, "settings_main_tariff"),
            new SettingsPage(202, R.string.settings_main_packet, PacketFragment.class, "settings_main_packet"),
            new SettingsPage(210, R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),
            new SettingsPage(1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),
            new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class, "settings")
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);

        SettingsPage currentPage = null;
        // Sub-label for the Metrics page event; it stays "-1" unless a price or one of the page
        // cases below replaces it.
        String sub_title = String.valueOf(-1);
        TextView title = (TextView) findViewById(R.id.title);
        // A price of 0, which is also the default when the extra is missing, means no price was
        // passed and the price header stays hidden.
        float price = 0;
        Intent intent = getIntent();
        current_page = 0;
        if (intent != null) {
            current_page = intent.getIntExtra("page", current_page);
            Log.i(TAG, "current_page:" + current_page);
            price = intent.getFloatExtra("price", 0);
            if (0 != price) {
                // Price in hundredths, rounded: a price of 12.5 gives 1250 and the sub-label
                // "1250".
                sub_title = String.valueOf(Math.round(price * 100));
                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_main_payment_type);
                ((TextView) findViewById(R.id.packetPrices)).setText(getString(R.string.settings_main_packet_price, price));
            }
        }
        // Stays null when no table entry has current_page as its id. In that case no fragment is
        // added, no Metrics page event is sent and currentSettingsPage stays null.
        Base24hFragment mMainFrame = null;
        for( SettingsPage page: SettingsPages ) {
            if( page.id != current_page )
                continue;

            currentPage = page;
            // Sets the activity title. The on-screen title view is handled separately by the cases
            // below and is left untouched for pages 0, 310 and 411, and for 202 or 210 when their
            // extras don't match.
            setTitle(page.titleId);

            switch (page.id) {
                case 0: {
                    // The balance is fetched asynchronously. The header appears only when the
                    // loaded balance is positive and then shows Users.user.userBalance(); load
                    // errors are ignored and leave the header hidden.
                    Users.Balance.load(new Users.Balance.Load() {
                        @Override
                        public void onLoad(Users.Balance obj) {
                            if (obj.balance > 0) {
                                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                                ((TextView) findViewById(R.id.packetPrices)).setText(getString(R.string.settings_main_packet_price, Users.user.userBalance()));
                            }
                        }

                        @Override
                        public void onError(int resultCode, Message message) {
                        }
                    });
                    break;
                }
                case 3: {
                    // Without a price the header shows the current balance; with a price it keeps
                    // the price text set above and recomputes the same hundredths sub-label.
                    if (0 == price) {
                        findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                        ((TextView) findViewById(R.id.packetPrices)).setText(getString(R.string.settings_main_packet_price, Users.user.userBalance()));
                    } else {
                        sub_title = String.valueOf(Math.round(price * 100));
                    }
                    title.setText(page.titleId);
                    break;
                }
                case 202: {
                    // intent is non-null here, because page 202 can only come from the "page"
                    // extra. A Subscription.Packet also sets the sub-label to its id. A
                    // Channel.QuickPackets sets the title and total price but keeps the sub-label.
                    // Any other value only makes the header visible.
                    DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                    if (obj instanceof Subscription.Packet) {
                        Subscription.Packet packet = (Subscription.Packet) obj;
                        sub_title = String.valueOf(packet.getId());
                        title.setText(getString(R.string.settings_main_packet, packet.name));
                        ((TextView) findViewById(R.id.packetPrices)).setText(getString(R.string.settings_main_packet_price, packet.price));
                    } else if (obj instanceof Channel.QuickPackets) {
                        Channel.QuickPackets packets = (Channel.QuickPackets) obj;
                        title.setText(getString(R.string.settings_main_packet, packets.getTitle()));
                        ((TextView) findViewById(R.id.packetPrices)).setText(getString(R.string.settings_main_packet_price, packets.totalPrice));
                    }
                    findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                    findViewById(R.id.packetTime).setVisibility(View.VISIBLE);
                    break;
                }
                case 210: {
                    // A channel extra takes precedence over a video extra; with neither, the title
                    // view is not changed.
                    Channel channel = (Channel) intent.getSerializableExtra("channel");
                    if (channel != null) {
                        title.setText(getString(R.string.settings_main_packet_quick, channel.name));
                    } else {
                        Video video = (Video) intent.getSerializableExtra("video");
                        if (video != null) {
                            title.setText(getString(R.string.settings_main_video_quick, video.name));
                        }
                    }
                    break;
                }
                case 310: {
                    // The sub-label is the payment form index, or "0" when no payment extra was
                    // passed.
                    Users.Account.PayForms form = (Users.Account.PayForms) getIntent().getSerializableExtra("payment");
                    sub_title = "0";
                    if (form != null)
                        sub_title = String.valueOf(form.index);
                    break;
                }
                case 411: {
                    // The sub-label is the key_id extra, or 0 when it is missing.
                    sub_title = String.valueOf(getIntent().getIntExtra("key_id", 0));
                    break;
                }
                default:
                    title.setText(page.titleId);
                    break;
            }

            try {
                // Class.newInstance needs an accessible no-argument constructor. If reflection
                // fails, the main menu fragment is shown instead, while currentSettingsPage and
                // the Metrics event still use the requested page.
                mMainFrame = (Base24hFragment) page.fragment.newInstance();
            } catch (InstantiationException e) {
                mMainFrame = new SettingsMainFragment();
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                mMainFrame = new SettingsMainFragment();
                e.printStackTrace();
            }
            // Kept for onActivityResult, which reports a back event under this page's statistics
            // name.
            currentSettingsPage = currentPage;
            Metrics.page(currentSettingsPage.statName, sub_title);
            break;
        }

        if (mMainFrame != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_view, mMainFrame);
            // commitAllowingStateLoss commits even if the activity state has already been saved,
            // instead of throwing.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The matched table entry, or null when the page id was not found.
     */
    private SettingsPage currentSettingsPage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentSettingsPage != null) {
            // The back event's label is init_count, incremented on each result, so each return
            // carries the next count.
            Metrics.back(currentSettingsPage.statName, String.valueOf(init_count++));
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, String.format("back settings page:%d result: %d", current_page, resultCode));

        // Codes whose value matches none of these cases fall to default and only get the refresh
        // at the end.
        switch (ActivityResult.getValue(resultCode)) {
            // no_action and exit_app are passed on unchanged before finishing. Each
            // Settings2Activity in a chain opened for result therefore receives them in turn and
            // closes, unwinding back to the first caller.
            case no_action:
                setResult(ActivityResult.no_action.index());
                finish();
                break;
            case exit_app:
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case update_view:
                action("update_view", 0L);
                break;
            case hide_dialog:
                // On the main menu (0) or subscriptions (2) page, a hidden dialog only refreshes
                // this screen. On any other page the result is forwarded with the child's
                // pay_state (0 when absent or when no data came back), and this activity finishes.
                if( current_page == 0
                        || current_page == 2
                ) {
                    action("update_view", 0L);
                    break;
                }
                Intent intent = new Intent();
                if( data != null )
                    intent.putExtra("pay_state", data.getIntExtra("pay_state", 0));
                // With the quickPay extra the activity finishes at once. Otherwise finish is
                // posted to run 10 ms later on the main thread's looper, after this callback has
                // returned.
                if (getIntent().getBooleanExtra("quickPay", false)) {
                    setResult(ActivityResult.hide_dialog.index(), intent);
                    finish();
                } else {
                    setResult(ActivityResult.hide_dialog.index(), intent);
                    new Handler().postDelayed(this::finish, 10);
                }
                break;
            default:
                break;
        }

        // After result code 20 or 201 on the main page, the user is reloaded before a refresh; a
        // load error is shown through GlobalVar with 2L.
        if (resultCode != 1) {
            if ((resultCode == 20 || resultCode == 201) && current_page == 0) {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        action("update_view", 0L);
                    }

                    @Override
                    public void onError(int resultCode, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
            }
        }
        // Runs for every result, including those that already finished the activity or refreshed
        // above, so update_view can be sent twice.
        action("update_view", 0L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events get the custom routing; every other action uses the default
        // dispatch.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        boolean res = false;
        // Walks from the focused view toward the root and offers the event to each view that is a
        // Common, the focused view included. It stops at the first one that consumes the event.
        View view = getCurrentFocus();
        if (view != null) {
            do {
                if( view instanceof Common) {
                    // Only dispatch to views whose ancestors are not hidden
                    View g = view;
                    boolean vis = true;
                    // Only GONE counts as hidden; an INVISIBLE ancestor does not block delivery.
                    // The scan stops at the first parent that is not a View.
                    do {
                        g = (View) g.getParent();
                        if( g == null )
                            break;
                        if( g.getVisibility() == View.GONE ) {
                            vis = false;
                            break;
                        }
                    } while ( g.getParent() instanceof View);
                    if( vis ) {
                        res = view.dispatchKeyEvent(event);
                        if (res)
                            break;
                    }
                }
                if( !( view.getParent() instanceof View ) )
                    break;
                view = (View) view.getParent();
            } while ( view != null);
        }
        // When no Common view consumed the event, the normal dispatch handles it.
        return res || super.dispatchKeyEvent(event);
    }

    /**
     * Linear search of the table; returns null for an unknown id.
     */
    public static SettingsPage getPage(int id) {
        for (SettingsPage page : SettingsPages)
            if (page.id == id)
                return page;
        return null;
    }

    /**
     * Immutable table entry. fragment is a raw Class created by reflection in onCreate, and it
     * must be a Base24hFragment subclass for the cast there to succeed.
     */
    public static class SettingsPage {
        private final int id;
        public final String statName;
        final int titleId;
        private final Class fragment;

        SettingsPage(int id, int titleId, Class fragment, String statName) {
            this.id = id;
            this.titleId = titleId;
            this.fragment = fragment;
            this.statName = statName;
        }
    }
}
