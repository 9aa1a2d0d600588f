/*
 * Activity base that opens the settings and packets dialogs and runs every purchase request
 * through a fixed chain of gates before handing it to Billing. call() routes the "pay_*" and
 * "open_packet" actions to the pay methods, and most of them end in payCheck(), which asks in turn
 * for login, a vendor child-mode check, the parental PIN and agreement acceptance before running
 * the final subscribe step. The static flags are shared by all instances and decide whether a
 * dismissed dialog reopens or the screen is restored through restart(). The dialog fields double
 * as single-instance guards, and resultRunnable holds the last billing call so the result launcher
 * can repeat it.
 */
package ag.a24h._leanback.common;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PacketsDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.PacketDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

public class CommonV3Activity extends EventsActivity {
    protected static final String TAG = "CommonV3Activity";

    /**
     * Static, so it applies to every instance: when false, startSettings() never builds the dialog
     * and only sends the hide/show-back actions.
     */
    public static boolean allowSettings = true;
    /**
     * When true, dismissing the packets dialog reopens it instead of returning to the main screen.
     */
    public static boolean onlyPackets = false;
    /**
     * Same reopen behaviour as onlyPackets, applied to the settings dialog.
     */
    public static boolean onlySettings = false;

    /**
     * Non-null only while a packets dialog is showing; startPackets() checks it to avoid stacking
     * a second dialog.
     */
    private PacketsDialog packetsDialog;
    protected SettingsDialog settingsDialog;
    /**
     * Set only by payCanQuickPackets() and payPacketOld(); the launcher callback re-runs it when
     * the started activity returns RESULT_OK.
     */
    protected Runnable resultRunnable;

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the AndroidX
     * result API requires. Each Billing.subscribe(..., launcher) call routes its result here.
     */
    public final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // The back metric for settings page 3 is sent for every result, including cancelled
            // ones.
            Metrics.back(Settings2Activity.getPage(3).statName);
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (resultRunnable != null) {
                    resultRunnable.run();
                }
            }
        });

    protected void restart() {
        // In OnlyTV mode the playback type is forced to live, and the else branch below then
        // always restarts live playback.
        if( OnlyTV.isActive() ) PlaybackObjectType.setPlaybackObjectType( PlaybackObjectType.live );
        if ( !OnlyTV.isActive() &&  !ScreenState.isFullScreen() ) {
            // A row set ID of 0 means no row set is current, so the main screen is built from
            // scratch; otherwise the existing data is restored.
            if( RowSets.getCurrentRowSetID() == 0 )
                action( "start_main", 0 );
            else action( "restore_data", 0 );
        } else {
            action( "start_play_live", 0 ); // player restart
            action( "restart_playback", 0 );
        }
    }

    protected void newLocale() {
        Log.i(TAG, "newLocale");
        Users.renew();

        // Reloads the language-dependent data after the user record has been renewed. The
        // callbacks below only report progress and errors.
        GlobalDataLoader.getInstance().start( DataLoader.TaskType.language, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                // The loader is hidden at once, but reload_data is posted 500 ms later, so the UI
                // briefly shows the old data before it refreshes.
                new Handler().postDelayed( () -> action( "reload_data",0), 500 );
                action( "hide_main_loader", 0, null );
            }

            @Override
            public void onInfo( String info ) {
                GlobalVar.GlobalVars().info( new Message(new Message.Error( info ) ), 2 );
            }

            @Override
            public void onError( int code, Message msg ) {
                GlobalVar.GlobalVars().error( msg, 2 );
            }
        } );
    }

    @Override
    protected void startSettings( long id ) {
        // The dialog holds the subscriptions; another page the link names opens in the plain settings.
        if( id != 0 && id != 2 && Settings2Activity.getPage( (int) id ) != null ) {
            super.startSettings( id );
            return;
        }
        // Playback is paused after a 100 ms delay whether or not the dialog actually opens.
        new Handler().postDelayed( () -> action( "pause_play",0 ), 100 );

        // The locale is captured before the dialog opens so the dismiss listener can tell whether
        // the user changed the language inside it.
        final String locale = getCurrentLocale();
        if( allowSettings && settingsDialog == null) {
            initActively( false );
            settingsDialog = new SettingsDialog( this );
            settingsDialog.setStartId( id );
            settingsDialog.show();
            // The listener clears settingsDialog as its last step. The reopen posted 100 ms later
            // therefore finds the field null and passes the guard.
            settingsDialog.setOnDismissListener( di -> {
                Metrics.back( "home" );
                if( onlySettings) {
                    // Keys are blocked when the dialog is dismissed, the reopen runs at 100 ms and
                    // the unblock at 200 ms, so the block covers the gap while the dialog is
                    // rebuilt.
                    WinTools.blockKeyEvents( true );
                    new Handler().postDelayed( () -> startSettings( 0 ), 100 );
                    new Handler().postDelayed( () -> WinTools.blockKeyEvents( false ), 200 );
                } else {
                    action( "hide_settings", 0 );
                    action( "show_back", 0 );
                    restart();
                }
                Log.i( TAG, "locale: " + locale + " current: " + getCurrentLocale() );
                // A changed locale triggers a full user and language reload through newLocale().
                if( !locale.equals( getCurrentLocale() ) )
                    newLocale();
                settingsDialog = null;
            } );
        }
        else new Handler().postDelayed( () -> {
            action( "hide_settings", 0 );
            action( "show_back", 0 );
        }, 100 );
    }

    @Override
    protected void startPackets( long id ) {
        new Handler().postDelayed( () -> action( "pause_play",0 ), 100 );

        // Same single-instance guard as settingsDialog, except the field is cleared first in the
        // listener, before any reopen is posted.
        if( packetsDialog == null ) {
            Metrics.pageIndex( "packets" );
            packetsDialog = new PacketsDialog( this);
            packetsDialog.show();
            packetsDialog.setOnDismissListener(di -> {
                packetsDialog = null;
                Metrics.back( "home" );
                if( onlyPackets) {
                    WinTools.blockKeyEvents( true );
                    new Handler().postDelayed( () -> startPackets( 0 ), 100 );
                    new Handler().postDelayed( () -> WinTools.blockKeyEvents( false ), 200 );
                } else {
                    action( "hide_settings", 0 );
                    // Unlike the settings path, show_back is delayed by 100 ms here, while
                    // restart() runs immediately.
                    new Handler().postDelayed( () -> action( "show_back", 0 ), 100 );
                    restart();
                }
            });
        }
        else new Handler().postDelayed( () -> {
            action( "hide_settings", 0 );
            action( "show_back", 0 );
        }, 100 );
    }

    @Override
    public void call(String action, long item, JObject object) {
        // The parent handles the action first. Actions not listed below are left entirely to it.
        super.call(action, item, object);
        switch (action) {
            case "pay_packet":
                // The object must be a Packet (and QuickPackets or Purchase in the next cases), or
                // the cast throws; only open_packet checks the type first.
                payPacket( "pay", (Packet) object );
                break;

            case "pay_quick_packets":
                payQuickPackets( "pay",(QuickPackets) object );
                break;

            case "pay_can_subscribe":
                subscribe( "pay", (Purchase) object, false );
            break;

            case "open_packet":
                if( object instanceof Packet )
                    openPacket( (Packet) object );
                break;
        }
    }

    protected void subscribe( final String prefix, Purchase purchase, final boolean pcSkipped ) {
                // Only the first purchase is stored. auth() later reads this stored object to
                // build the deep link after a login.
                if( PayDialog.getPayObject() == null )
                    PayDialog.setPayObject( purchase );

                // The Purchase's own agreement URL feeds the agreement step, and payCanSubscribe()
                // is the final action once every gate passes.
                payCheck( prefix, purchase.agreement, pcSkipped, () -> payCanSubscribe( purchase ) );
    }

    /**
     * Gates run in a fixed order, and each blocking gate returns early: guest login, vendor child
     * mode, parental PIN, then agreement. Every path that stops the purchase sends
     * pay_restore_focus, so focus returns to the caller's view.
     */
    protected void payCheck( final String source, final String agreement, final boolean pcSkipped, final Runnable works ) {

        if( Users.isGuest() ) {
            // After a login that creates a new account, the whole check is re-entered, so the
            // later gates still apply. A login to an existing account restarts the activity
            // instead (see auth()).
            auth( source, () -> payCheck( source, agreement, pcSkipped, works ) );
            return;
        }

        if( Vendor.isSberValue() && SberWrapper.isChildModeEnabled ) {
            BaseDialog.alert( WinTools.getString( R.string.pay_sber_title ),
                    WinTools.getString( R.string.pay_sber_denied ),
                    WinTools.getString( R.string.dialog_ok ),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            call( "pay_restore_focus", 0, null );
                        }
                        @Override
                        public void onCancel() {
                            call( "pay_restore_focus", 0, null );
                        }
                    } )
                    .show();
            return;
        }

        // pcSkipped is true only on re-entry after a correct PIN, which stops the PIN prompt from
        // looping.
        if( !pcSkipped && ParentalSettings.payAccess() ) {
            new Handler().postDelayed( () ->
                    ParentControl.parentControlCheck( false, "pay_password_dialog",
                            WinTools.getString( R.string.pincode_access_pay_description ),
                            new ParentControlCallback() {

                                @Override
                                public void success() {
                                    // The access time is recorded before re-entering with
                                    // pcSkipped = true, and the check continues with the agreement
                                    // step.
                                    AgeTime.setAccessTime();
                                    payCheck( source, agreement, true, works );
                                }

                                @Override
                                public void cancel() {
                                    call( "pay_restore_focus", 0, null );
                                }
                            } ), 100 );
            return;
        }

        // A null or empty agreement skips the dialog and runs the action directly;
        // payQuickPackets() always passes "" for this reason.
        if( agreement != null && !agreement.isEmpty() ) {
            AgreementDialog dialog = new AgreementDialog( getActivity() );
            dialog.setAccepted( true );
            // The page tag is "subscription" when the settings dialog is on screen and "pay"
            // otherwise.
            dialog.setUrl( agreement, SettingsDialog.IsShow() ? "subscription" : "pay" );
            dialog.setTitle( getString( R.string.settings_support_agreement ) );
            dialog.setOnDismissListener( di -> {
                if( dialog.isCancel()  ) call( "pay_restore_focus", 0, null );
                else works.run();
            } );
            dialog.show();
            dialog.setCancelable( true );
        } else works.run();
    }

    /**
     * Same child-mode and PIN gates as payCheck(), without the guest check. After a correct PIN it
     * hands off to subscribe(), which reruns every payCheck gate, including login.
     */
    protected void subscribeOld( Purchase purchase, final boolean pcSkipped ) {
        if( Vendor.isSberValue() && SberWrapper.isChildModeEnabled ) {
            BaseDialog.alert( WinTools.getString( R.string.pay_sber_title ),
                    WinTools.getString( R.string.pay_sber_denied ),
                    WinTools.getString( R.string.dialog_ok ),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            call( "pay_restore_focus", 0, null );
                        }
                        @Override
                        public void onCancel() {
                            call( "pay_restore_focus", 0, null );
                        }
                    } )
                    .show();
            return;
        }

        if( !pcSkipped && ParentalSettings.payAccess() ) {
            new Handler().postDelayed( () ->
                    ParentControl.parentControlCheck( false, "pay_password_dialog",
                            WinTools.getString( R.string.pincode_access_pay_description ),
                            new ParentControlCallback() {

                                @Override
                                public void success() {
                                    AgeTime.setAccessTime();
                                    subscribe( "", purchase, true );
                                }

                                @Override
                                public void cancel() {
                                    call( "pay_restore_focus", 0, null );
                                }
                            } ), 100 );
            return;
        }

        // A null purchase passes the gates and then does nothing.
        if( purchase != null ) {

            if( purchase.agreement != null && !purchase.agreement.isEmpty() ) {
                AgreementDialog dialog = new AgreementDialog( getActivity() );
                dialog.setAccepted( true );
                String url = SettingsDialog.IsShow() ? "subscription" : "pay";
                dialog.setUrl( purchase.agreement, url );
                dialog.setTitle( getString( R.string.settings_support_agreement ) );
                dialog.setOnDismissListener( di -> {
                    if( dialog.isCancel() ) call( "pay_restore_focus", 0, null );
                    else payCanSubscribe( purchase );
                } );
                dialog.show();
                dialog.setCancelable( true );
            }
            else payCanSubscribe( purchase );
        }
    }

    /**
     * The PIN gate re-enters with pcSkipped = true after success. A confirmation dialog showing
     * title, price and period then comes before billing.
     */
    protected void payCanQuickPackets( QuickPackets packet, final boolean pcSkipped ) {
        if( !pcSkipped && ParentalSettings.payAccess() ) {
            new Handler().postDelayed( () ->
                    ParentControl.parentControlCheck( false, "pay_password_dialog",
                            WinTools.getString( R.string.pincode_access_pay_description ),
                            new ParentControlCallback() {

                                @Override
                                public void success() {
                                    AgeTime.setAccessTime();
                                    payCanQuickPackets( packet, true );
                                }

                                @Override
                                public void cancel() {
                                    call( "pay_restore_focus", 0, null );
                                }
                            } ), 100 );
            return;
        }

        HashMap<Integer, Integer> colors_map = new HashMap<>();
        // Maps the dialog's title view ID to the green title colour; setColorMaps() applies it
        // below.
        colors_map.put( R.id.title, getResources().getColor( R.color.dialog_title_green ) );

        Metrics.pageIndex("pay_confirm");
        BaseDialog.confirm( getString( R.string.subscribe_title ),
                        getString( R.string.packet_message, packet.getTitle(),
                                Constants.amount( packet.totalPrice ), packet.getPeriod().timeString() ),
                        getString( R.string.packet_message_ok ),
                        getString( R.string.dialog_cancel ),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                // Storing the call in resultRunnable before running it lets the
                                // launcher repeat the same subscription when it receives
                                // RESULT_OK.
                                resultRunnable = () -> Billing.getInstance()
                                        .subscribe( packet, someActivityResultLauncher );
                                resultRunnable.run();
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling undoes the pay_confirm page index recorded above
                                // before focus is restored.
                                Metrics.backLast();
                                call("pay_restore_focus", 0, null);
                            }
                        } )
                .setColorMaps( colors_map )
                .show();
    }

    protected void auth( final String prefix, Runnable runnable ) {
        // The page is captured before the dialog changes it, so a cancelled login reports a return
        // to the page the user came from.
        final String  page = Metrics.getCurrentPage();
        AuthDialog dialog = AuthDialog.getAuthDialog( WinTools.getActivity() );
        dialog.setPhoneTitle( WinTools.getString( R.string.settings_pay_auth_phone ) );
        dialog.setPrefixPage( "pay" );
        dialog.setShowGift( false );
        dialog.setOnDismissListener( di1 -> {
            if( dialog.isCancel()  ) {
                Metrics.back( page );
                call( "pay_restore_focus", 0, null );
            }
            else if( dialog.isNew() ) {
                runnable.run();
            }
            else {
                // For an existing account the activity is captured before the asynchronous user
                // load. The null check below then skips the restart if no activity was available.
                Activity activity = getActivity();

                Users.self( new Users.UserLoad() {
                    @Override
                    public void onLoad( Users user ) {
                        action("pay_auth", 0 );

                        if( activity != null ) {
                            Intent intent = new Intent(getBaseContext(), ActivityManager.startActivity);
                            // Example: a stored Purchase with id 42 gives scheme + "://" + package
                            // name + "/ipacket/42". ChannelList and Content map to /ichannels/ and
                            // /icontent/, and any other type leaves the intent without data.
                            if (PayDialog.getPayObject() != null) {
                                DataObject pay = PayDialog.getPayObject();
                                Uri uri = null;

                                if (pay instanceof Purchase)
                                    uri = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/ipacket/" + pay.getId());

                                if (pay instanceof ChannelList)
                                    uri = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/ichannels/" + pay.getId());

                                if (pay instanceof Content)
                                    uri = Uri.parse(WinTools.getString(R.string.deeplink_scheme) + "://" + WinTools.getContext().getPackageName() + "/icontent/" + pay.getId());

                                if (uri != null) intent.setData(uri);

                                // The pay object is cleared once it has been turned into a link,
                                // so the next subscribe() can store a fresh one.
                                PayDialog.setPayObject(null);
                            }
                            // The new start activity is launched and this one finished 100 ms
                            // later.
                            new Handler().postDelayed( () -> {
                                startActivity( intent );
                                getActivity().finish();
                            }, 100 );
                        }
                    }

                    @Override
                    public void onError( int error, Message msg ) {
                        GlobalVar.GlobalVars().error( msg, 2 );
                    }
                } );
            }
        } );
        dialog.show();
    }

    protected void payQuickPackets( final String prefix, final QuickPackets packet ) {
        // Passes an empty agreement, so payCheck() skips the agreement dialog for quick packets.
        payCheck( prefix,"",false, () -> Billing.getInstance()
                .subscribe( packet, someActivityResultLauncher ) );
    }

    protected void payQuickPacketsOld( final QuickPackets packet ) {
        if( Users.isGuest() ) {
            // After login this runnable calls Billing directly, skipping the PIN and confirmation
            // steps that payCanQuickPackets() applies to users who are already logged in.
            auth( "", () ->  Billing.getInstance()
            .subscribe( packet, someActivityResultLauncher ) );
        }
        else payCanQuickPackets( packet, false );
    }

    protected void payPacket( final String prefix, final Packet packet ) {
        // The packet's agreement URL, if any, is shown before Billing is called.
        payCheck( prefix,packet.agreement,false, () ->  Billing.getInstance()
        .subscribe( packet, someActivityResultLauncher ) );

    }

    protected void payPacketOld( final Packet packet ) {
        if( Users.isGuest() ) {
            auth( "", () ->  Billing.getInstance()
            .subscribe( packet, someActivityResultLauncher ) );
        }
        else {
            // Kept in resultRunnable so a RESULT_OK from the launcher repeats the subscription.
            resultRunnable = () -> Billing.getInstance()
                    .subscribe( packet, someActivityResultLauncher );
            resultRunnable.run();
        }
    }

    protected void authStart( String prefix, boolean pc, Purchase purchase ) {
        // With pc set, the same subscribe call is passed for both outcomes of checkState(), so the
        // purchase proceeds either way.
        if( pc ) {
            ParentControl.checkState( prefix, () -> Billing.getInstance().subscribe( purchase ), () -> Billing.getInstance().subscribe( purchase ) );
        }
        else {
            Users.self( new Users.UserLoad() {
                @Override
                public void onLoad( Users user ) {
                    Intent intent = new Intent( getBaseContext(), ActivityManager.startActivity );
                    if( PayDialog.getPayObject() != null ) {
                        DataObject pay = PayDialog.getPayObject();
                        Uri uri = null;

                        // Only ChannelList (/channels/) and Content (/content/) produce a link
                        // here, unlike the /i-prefixed paths in auth(). The stored pay object is
                        // not cleared.
                        if ( pay instanceof ChannelList )
                            uri = Uri.parse(WinTools.getString( R.string.deeplink_scheme ) + "://" + WinTools.getContext().getPackageName() + "/channels/" + pay.getId());

                        if( pay instanceof Content )
                            uri = Uri.parse(WinTools.getString( R.string.deeplink_scheme ) + "://" + WinTools.getContext().getPackageName() + "/content/" + pay.getId());

                        if( uri != null ) intent.setData( uri );
                    }

                    ParentControl.checkState( prefix,
                            () -> { startActivity( intent ); finish(); },
                            () -> { startActivity( intent ); finish(); } ) ;
                }

                @Override
                public void onError( int error, Message msg) {
                    // If the user fails to load, the profile activity is opened instead and this
                    // activity is finished.
                    Intent intent = new Intent( getBaseContext(), ActivityManager.profileActivity );
                    startActivity( intent );
                    finish();
                }
            });
        }
    }

    /**
     * Final step of the subscribe() and subscribeOld() chains, and the single place a subclass can
     * override to change what an approved purchase does.
     */
    protected void payCanSubscribe( Purchase purchase ) {
        Billing.getInstance().subscribe( purchase );
    }

    protected void openPacket( Packet packet ) {
        // Opens a fresh dialog for each call; there is no guard field here, unlike the packets and
        // settings dialogs.
        PacketDialog dialog = new PacketDialog( this );
        dialog.setPacket( packet );
        dialog.show();
    }
}
