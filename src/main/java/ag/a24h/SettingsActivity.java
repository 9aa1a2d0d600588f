/*
 * Shows a settings screen: a horizontal tab strip over four Settings groups, and a ViewPager with
 * one SettingsFragment per group, both built from the settingsList array that getList creates
 * lazily. The call method handles "clickItem" events keyed by property id. These toggle stored
 * preferences, open child activities, or open list dialogs for stream, display format, timeout,
 * age time and base and sub tariffs. All those dialogs share the mApiViewAdapter field and send
 * callMain events such as "updateSettingsData" when they close. onCreate must run initTabs before
 * loadPages, because the pager adapter reads settingsList, and the pager is attached only once
 * Users.network.provider is known.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Settings;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings.AspectRationHolder;
import ag.a24h.settings.BaseTariffHolder;
import ag.a24h.settings.SettingsFragment;
import ag.a24h.settings.SettingsHolder;
import ag.a24h.settings.StreamHolder;
import ag.a24h.settings.SubTariffHolder;
import ag.a24h.tools.DataMain;
import ag.a24h.views.PasswordDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.android.device.DeviceName;

import es.dmoral.toasty.Toasty;

public class SettingsActivity extends EventsActivity {
    /**
     * Filled once in onCreate with the app version name, Users.network.remote and the user's
     * provider name.
     */
    protected TextView mVersion;
    /**
     * Supplies one SettingsFragment per entry of settingsList; the page index is the array index,
     * while the matching tab id is index+1.
     */
    private class SettingPagerAdapter extends FragmentPagerAdapter {
        SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Before building a page it may narrow that group's property list, depending on a boolean
         * resource, the user's sources or the device model; the indexes below follow the order
         * written in getList. Example: page 0 with show_agreement false keeps entries 2 and 3 (the
         * account row 12 and the autologin checkbox 14) and drops agreement 10 and rules 11.
         */
        @Override
        public Fragment getItem(int pos) {
                Settings item = settingsList[pos];
                switch(pos){
                    case 0:
                        if (!getResources().getBoolean(R.bool.show_agreement))
                            item.setProperty(new Settings.SettingsProperty[]{item.settingsProperty[2],item.settingsProperty[3]});
                        break;
                    case 1:
                        // Users with no sources lose the balance row: of balance 32, tariffs 30
                        // and packets 31, indexes 1 and 2 remain. The length check keeps this from
                        // running when the group holds two or fewer properties.
                        if ((Users.user.sources == null || Users.user.sources.length == 0) &&
                                item.settingsProperty.length > 2 )
                            item.setProperty(new Settings.SettingsProperty[]{item.settingsProperty[1],item.settingsProperty[2]});
                        break;
                    case 3:
                        // Device-model overrides for the video group, whose properties are 40, 41,
                        // 42, 43 and 45 in that order.
                        String deviceName = DeviceName.getDeviceName();
                        // For this model the player_type preference is forced to true and its
                        // checkbox (42, index 2) is left out, so it cannot be switched back on
                        // this screen.
                        if(deviceName.equals("Rockchip rk322x-box")){
                            GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                            item.setProperty(new Settings.SettingsProperty[]{ item.settingsProperty[0],item.settingsProperty[1],
                                              item.settingsProperty[3],item.settingsProperty[4]});
                        }
                        // For this model video_on_first is forced to false and the playback
                        // timeout row (45, index 4) is left out.
                        if(deviceName.equals("Amlogic Vermax UHD")){
                            GlobalVar.GlobalVars().setPrefBoolean("video_on_first", false);
                            item.setProperty(new Settings.SettingsProperty[]{ item.settingsProperty[0],item.settingsProperty[1],
                                    item.settingsProperty[2],item.settingsProperty[3]});
                        }
                    // Case 3 falls through to here; page 2, parental control, is never trimmed.
                    default:
                        break;
                }
                return SettingsFragment.newInstance(item, pos);
        }
        /**
         * Needs settingsList to exist already; initTabs builds it through getList before loadPages
         * creates this adapter.
         */
        @Override
        public int getCount() {
            return SettingsActivity.this.settingsList.length;
        }
    }
    /**
     * Support contact line, set in onCreate only when the provider has landing support data.
     */
    protected TextView mSupport ;
    public static String TAG = "SettingsActivity";

    /**
     * Four groups with ids 1 to 4, built once by getList and shared by the tab adapter, the pager
     * adapter and the page2 highlighting.
     */
    public Settings [] settingsList;
    ViewPager pager;
    /**
     * Created only by loadPages once a provider is known; null until then.
     */
    protected SettingPagerAdapter pagerAdapter;

    /**
     * Builds the groups on the first call and returns the same array afterwards, so the account
     * label from userName is computed once. Property ids match the clickItem cases in call. The
     * order inside each group matters because SettingPagerAdapter trims by index.
     */
    public Settings[] getList(){
        if( settingsList == null)
            settingsList = new Settings[]{
                    new Settings(1, WinTools.getString(R.string.settings_profile), new Settings.SettingsProperty[]{
                            new Settings.SettingsProperty(10, WinTools.getString(R.string.settings_profile_agreement), "agreement", "show"),
                            new Settings.SettingsProperty(11, WinTools.getString(R.string.settings_profile_rules), "rules", "show"),
                            new Settings.SettingsProperty(12,  userName(), "rules", "exit"),
                            new Settings.SettingsProperty(14, WinTools.getString(R.string.settings_profile_save_profile), "autologin", "checkbox")
                    }),
                    new Settings(2, WinTools.getString(R.string.settings_tariffs), new Settings.SettingsProperty[]{
                            new Settings.SettingsProperty(32, WinTools.getString(R.string.settings_tariffs_balans), "balance", "info"),
                            new Settings.SettingsProperty(30, WinTools.getString(R.string.settings_tariffs_tarifs), "base", "select"),
                            new Settings.SettingsProperty(31, WinTools.getString(R.string.settings_tariffs_packet), "tariffs", "select"),
                    }),
                    new Settings(3, WinTools.getString(R.string.settings_parent_control), new Settings.SettingsProperty[]{
                            new Settings.SettingsProperty(20, WinTools.getString(R.string.settings_parent_control_check_password), "ageAccess", "checkbox"),
                            new Settings.SettingsProperty(21, WinTools.getString(R.string.settings_parent_control_check_settings), "settingsAccess", "checkbox"),
                            new Settings.SettingsProperty(23, WinTools.getString(R.string.settings_parent_password), "password", "input"),
                            new Settings.SettingsProperty(22, WinTools.getString(R.string.settings_parent_age_time), "ageTime"  , "select"),
                    }),
                    new Settings(4, WinTools.getString(R.string.settings_video), new Settings.SettingsProperty[]{
                            new Settings.SettingsProperty(40, WinTools.getString(R.string.settings_video_stream), "stream", "select"),
                            new Settings.SettingsProperty(41, WinTools.getString(R.string.settings_video_display), "display_format", "select"),
                            new Settings.SettingsProperty(42, WinTools.getString(R.string.settings_video_player_type), "player_type", "checkbox"),
                            new Settings.SettingsProperty(43, WinTools.getString(R.string.settings_video_self_update), "self_update", "clickItem"),
                            new Settings.SettingsProperty(45, WinTools.getString(R.string.settings_video_timeout), "playback_timeout", "select"),
                    }),
            };
        return settingsList;
    }

    /**
     * Builds the account label for the profile group. With login authorization it strips the
     * provider-specific and the generic app prefix from the username and labels the rest as a
     * contract. Otherwise it shows the phone number, passed through the phone mask, as an account.
     */
    protected String userName(){
         // One-element array used as a mutable holder; it starts empty and first receives the
         // masked phone.
         final String[] context = {""};
            context[0] += GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone);

         if( GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login){
             String pref = WinTools.getActivity().getString(R.string.app_pref);
             Log.i(TAG, "pref:"+pref);
             Log.i(TAG, "username:"+Users.user.username);
             if(Users.network.provider != null) {
                 // The {prv} marker in the prefix template is replaced by the provider id; for
                 // example, provider 7 puts 7 where the marker was.
                 pref = pref.replace("{prv}", String.valueOf(Users.network.provider.id));
                 Log.i(TAG, "pref :" + Users.network.provider.id);
             }
             else
             {
                 Log.i(TAG, "pref :null");
                 // With no provider the marker is simply removed.
                 pref = pref.replace("{prv}", "");

             }
             // Two removals follow: first the prefix built above, then the template with the
             // marker dropped. When there is no provider, both are the same string, so the second
             // removal normally has nothing left to match.
             String userName = Users.user.username.replace(pref,"");
             userName = userName.replace(WinTools.getActivity().getString(R.string.app_pref).replace("{prv}", ""), "");

             // Replaces the masked phone, so login users see only the contract label.
             context[0] = WinTools.getString(R.string.settings_contract) + ": " + userName;
         }
         else
             context[0] = WinTools.getString(R.string.settings_account) + ": " + context[0];

        return context[0];
    }
    /**
     * Views are found first, the provider is copied before initTabs and loadPages run, and the
     * first-tab highlight is scheduled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // mTabList must be set before initTabs attaches mCategory to it and before page2 looks up
        // tab holders in it.
        mTabList  = (ListHorizontal)findViewById(R.id.mainTab);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTabList.setLayoutManager(layoutManager);


        pager = (ViewPager)findViewById(R.id.pager);
         pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    public void onPageScrollStateChanged(int state) { }
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                    // position+1 turns the 0-based page into the 1-based Settings id that the
                    // page2 case compares against.
                    public void onPageSelected(int position) {
                        action("page2", position+1, null);
                    }
                });

         mSupport = (TextView)findViewById(R.id.support);
         mVersion = (TextView)findViewById(R.id.version);
        // Copying the user's provider here lets loadPages attach the pager on its first pass
        // instead of polling.
        if(Users.user.provider != null )
            Users.network.provider = Users.user.provider;

        initTabs();
        loadPages();

        // Each support field falls back to the default network entry when the provider's value is
        // null. If all three provider fields are null, the text is set to empty instead. Without
        // landing support data the view keeps its layout text.
        if(Users.network.provider != null && Users.network.provider.landing != null && Users.network.provider.landing.support != null) {
            String support=getResources().getString(R.string.login_support, Users.network.provider.landing.support.url==null? Users.network.default1.support.url : Users.network.provider.landing.support.url,
                    Users.network.provider.landing.support.email==null? Users.network.default1.support.email : Users.network.provider.landing.support.email,
                    Users.network.provider.landing.support.phone == null ? Users.network.default1.support.phone : Users.network.provider.landing.support.phone);
            if(Users.network.provider != null && Users.network.provider.landing != null && Users.network.provider.landing.support != null){
                if(Users.network.provider.landing.support.url == null && Users.network.provider.landing.support.email == null && Users.network.provider.landing.support.phone == null)
                    support = "";

                mSupport.setText(support);
            }
        }
        // A missing package only prints the stack trace and leaves the version view unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = getResources().getString(R.string.login_app_info, pInfo.versionName, Users.network.remote, Users.user.provider != null ? Users.user.provider.name : "");
            mVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Highlights tab id 1 after 100 ms; any tab holder not yet bound by then is skipped by
        // page2.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                SettingsActivity.this.call("page2", 1, null);
            }
        }, 100);
    }

    /**
     * Checks every 50 ms whether Users.network.provider is set, then attaches a new pager adapter.
     * While the provider stays null it keeps rescheduling itself with no limit.
     */
    protected void loadPages() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(Users.network.provider == null){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadPages();
                        }
                    }, 50);
                }
                else {
                    pagerAdapter = new SettingPagerAdapter(getSupportFragmentManager());
                    pager.setAdapter(pagerAdapter);
                }
            }
        }, 50);

    }

                /**
                 * Last tab id passed with page2.
                 */
                protected int currentPage = 0;
                /**
                 * Created together with the activity, on its thread; posts and cancels the pending
                 * highlight task r.
                 */
                protected Handler mHandler = new Handler();
                /**
                 * Pending highlight task, kept so that a newer page2 event can cancel an older one
                 * that has not run yet.
                 */
                protected Runnable r;
                /**
                 * Handles each event after passing it to the superclass. page2 highlights a tab,
                 * updateSettingsData redraws the tab strip, and clickItem dispatches on a property
                 * id. Any other name or id is ignored.
                 */
                public void  call(String name, long newVal, JObject object) {
                    super.call(name, newVal, object );
                    switch(name){
                        case "page2":
                            currentPage = (int) newVal;
                            Log.i(TAG, "page2" + newVal);
                            // Rapid page changes collapse into one highlight: the earlier task is
                            // removed before the new one is posted 10 ms later.
                            if (r != null)
                                mHandler.removeCallbacks(r);
                            final int finalNewVal = (int) newVal;
                            r = new Runnable() {
                                public void run() {
                                    Log.i(TAG, "Page:" + finalNewVal);
                                    // Tabs are looked up by item id, not position; the chosen tab
                                    // is set active and every other group's tab inactive. A holder
                                    // that is not currently bound comes back null and is skipped.
                                    SettingsHolder v = (SettingsHolder) mTabList.findViewHolderForItemId(finalNewVal);
                                    if (v != null)
                                        v.settingsView(true);
                                    for (Settings item : settingsList) {
                                        if (finalNewVal != item.getId()) {
                                            v = (SettingsHolder) mTabList.findViewHolderForItemId(item.getId());
                                            if (v != null)
                                                v.settingsView(false);
                                        }
                                    }
                                }
                            };
                            mHandler.postDelayed(r, 10);
                            break;
                        case "updateSettingsData":
                            // The value sent with this event is not read here; the whole tab
                            // adapter is refreshed.
                            mCategory.notifyDataSetChanged();
                            break;
                        case "clickItem":
                            // Ids 10–14 belong to the profile group, 20–23 to parental control,
                            // 30–32 to tariffs and 40–45 to video.
                            switch((int)newVal){
                                case 40:
                                    selectStream();
                                    break;
                                case 41:
                                    selectDisplay();
                                    break;
                                case 43:
                                    // Fetches app info and compares its version with the integer
                                    // resource ver; only a strictly greater version offers an
                                    // update.
                                    App.checkUpdate(new App.AppLoader() {
                                        @Override
                                        public void onLoad(App data) {
                                            // For example, remote 120 against local 118 shows the
                                            // update dialog, while 118 against 118 shows the
                                            // no-update alert.
                                            if(data.version > getResources().getInteger(R.integer.ver)){
                                                WinTools.confirm3(WinTools.getActivity(), getString(R.string.app_update_title),
                                                        getString(R.string.app_update_message, data.version, getResources().getInteger(R.integer.ver) ), getString(R.string.app_update),
                                                        getString(R.string.NO), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The update starts on BUTTON_NEGATIVE; any other
                                                                // button ends the activity with result 1.
                                                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                                    Log.i(TAG, "Start Update");
                                                                    data.update(new App.AppUpdate() {
                                                                        @Override
                                                                        public void onComplete(boolean data) {
                                                                            // Only a failed update is reported, and closing that
                                                                            // alert finishes the activity; success triggers
                                                                            // nothing here.
                                                                            if(!data){
                                                                                WinTools.alert2(getString(R.string.title_error), getString(R.string.error_update), new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        finish();
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    setResult(1);
                                                                    finish();
                                                                };
                                                            }
                                                        });
                                            }
                                            else{
                                                // Both the no-update path and the error path send
                                                // updateSettingsData with 43 once their alert is
                                                // closed.
                                                WinTools.alert2(getString(R.string.updateApp), getString(R.string.updateAppNo), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        callMain("updateSettingsData", 43, null);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onError(int num, Message data) {
                                            WinTools.alert2(getString(R.string.updateApp), getString(R.string.error_update), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    callMain("updateSettingsData", 43, null);
                                                }
                                            });

                                        }
                                    });
                                    break;
                                case 44:
                                    // Toggles a preference that no row built in getList shows; the
                                    // second device-model override in getItem forces it to false.
                                    GlobalVar.GlobalVars().setPrefBoolean("video_on_first", !GlobalVar.GlobalVars().getPrefBoolean("video_on_first"));
                                    callMain("updateSettingsData", 3, null);
                                    break;
                                case 45:
                                    selectTimeout();
                                    break;
                                case 42:
                                    // goLoad is true only when player_type goes from false to
                                    // true, and only then are the libraries read. If readLibraries
                                    // returns false an alert is shown, but the preference stays
                                    // switched on.
                                    boolean goLoad = false;
                                    if(!GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                                        goLoad = true;

                                    GlobalVar.GlobalVars().setPrefBoolean("player_type", !GlobalVar.GlobalVars().getPrefBoolean("player_type"));
                                    callMain("updateSettingsData", 3, null);
                                    if(goLoad && !((a24hApplication)getApplication()).readLibraries()){
                                        WinTools.alert2(getString(R.string.nolib_title), getString(R.string.nolib_message), null );
                                    }
                                    break;
                                // Auth.updateSettings is called after this toggle but not after
                                // the settingsAccess toggle (21).
                                case 20:
                                    GlobalVar.GlobalVars().setPrefBoolean("ageAccess", !GlobalVar.GlobalVars().getPrefBoolean("ageAccess"));
                                    callMain("updateSettingsData", 2, null);
                                    Auth.updateSettings();
                                    break;
                                case 21:
                                    GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", !GlobalVar.GlobalVars().getPrefBoolean("settingsAccess"));
                                    callMain("updateSettingsData", 2, null);
                                    break;
                                case 22:
                                    selectAgeTime();
                                    break;
                                case 23:
                                    changePassword();
                                    break;
                                // Id 0 makes each tariff dialog preselect its default packet.
                                case 30:
                                    selectBaseTariffs(0);
                                    break;
                                case 31:
                                    selectSubTariffs(0);
                                    break;
                                // Balance is an info row; choosing it does nothing.
                                case 32:
                                    break;
                                // The agreement screen opens without extras, while the rules
                                // screen gets Users.network.terms as url plus a title. Both use
                                // request code 0, whose results onActivityResult handles.
                                case 10:
                                    Intent myIntent = new Intent(this, AgreementActivity.class);
                                    startActivityForResult(myIntent, 0);
                                    break;
                                case 11:
                                    myIntent = new Intent(this, AgreementActivity.class);
                                    myIntent.putExtra("url", Users.network.terms);
                                    myIntent.putExtra("title", WinTools.getString(R.string.settings_profile_rules));
                                    startActivityForResult(myIntent, 0);
                                    break;
                                // The account row (12) opens DeviceActivity, also with request
                                // code 0.
                                case 12:
                                    myIntent = new Intent(WinTools.getActivity(), DeviceActivity.class);
                                    startActivityForResult(myIntent, 0 );
                                    break;
                                case 13:
                                    // Once the profile is cleared the activity ends with result 3;
                                    // on error a message is shown only if one was returned.
                                    Device.device.clearProfile(new Device.loadDevice() {
                                        public void onLoad(Device data) {
                                            setResult(3);
                                            finish();
                                        }

                                        public void onError(int num, Message data) {
                                            if(data != null)
                                                GlobalVar.GlobalVars().error(data, Message.errorInfo);
                                        }
                                    });

                                    break;
                                case 14:
                                    // autologin reads as false when unset, so the first toggle
                                    // turns it on.
                                    GlobalVar.GlobalVars().setPrefBoolean("autologin", !GlobalVar.GlobalVars().getPrefBoolean("autologin", false));
                                    callMain("updateSettingsData", 0, null);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
            }

    /**
     * Asks for confirmation. On BUTTON_NEGATIVE it deletes this device through the API and, when
     * that succeeds, clears the stored device id and finishes with result 2. A failed deletion
     * leaves the screen open with no message.
     */
    protected void exitApp() {
        WinTools.confirm2("", getString(R.string.settings_logout_question), getString(R.string.settings_logout), getString(R.string.settings_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                            Device.device.delete(new DeviceList.loadDevice() {
                                public void onLoad(DeviceList data) {
                                    GlobalVar.GlobalVars().setPrefStr("device_id_24h","");
                                    SettingsActivity.this.setResult(2);
                                    finish();
                                }
                                public void onError(int num, Message data) {
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Guards an action with a password. A correct password records the access time through
     * AgeTime.setAccessTime and replays the clickItem event with the given id. A wrong one shows
     * an error, and the action does not run.
     */
    private void accessPassword( final String title, final long id) {
        PasswordDialog.run(this, title, new PasswordDialog.PasswordDialogAccess() {
            public void onAccessDialog(String value, boolean access) {
                if (access) {
                    AgeTime.setAccessTime();
                    call("clickItem", id, null);
                } else {
                    GlobalVar.GlobalVars().error( new Message(getString(R.string.settings_password_error)), Message.errorInfo);
                }
            }
         });
    }

    /**
     * Sends the value typed in the dialog as the new parental code; the access flag is not checked
     * here. Success shows a toast, and failures are silent.
     */
    private void changePassword() {
        PasswordDialog.run(this, getString(R.string.settings_password_new),
            new PasswordDialog.PasswordDialogAccess() {
                public void onAccessDialog(String value, boolean access) {
                    Users.user.parentalCode(value, new Users.UserLoad() {
                        @Override
                        public void onLoad(Users  data) {
                            Toasty.info(getBaseContext(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onError(int num, Message data) {
                        }
                    });
                }
            });
    }
    /**
     * Static variant that hosts the dialog on whatever WinTools.getActivity returns, for callers
     * without an activity reference.
     */
    public static void accessPassword(final String title, final PasswordDialog.PasswordDialogAccess listener) {
        PasswordDialog.run(WinTools.getActivity(), title, listener);
    }
    /**
     * Adapter of the most recently opened list dialog; each select method replaces it, and their
     * click handlers refresh it through this field.
     */
    protected  ApiViewAdapter mApiViewAdapter;
    /**
     * Tab strip adapter, redrawn by updateSettingsData.
     */
    protected  ApiViewAdapter mCategory;
    public  ListHorizontal mTabList;
    /**
     * Lists all base packets with id preselected; 0 means the current base packet, else the first
     * packet, else 0 when the list is empty. Picking a packet opens PacketActivity with request
     * code 2 and dismisses the dialog; onActivityResult then reopens this dialog.
     */
    protected void selectBaseTariffs(long id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getString(R.string.settings_packet_changed));
        ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1000), GlobalVar.scaleVal(600));
        Subscription.Packet[] list = Subscription.Packet.packets;
        // For example, with no base set and packets 5 and 8, last becomes 5; with base 8 it stays
        // 8.
        long last = DataMain.instanse().getBase() == null ? 0: DataMain.instanse().getBase().packet.getId();
        if( last == 0)
            last = list.length == 0? 0 : list[0].getId();
        id = id == 0 ? last : id;

        mApiViewAdapter = new ApiViewAdapter<Subscription.Packet>(list,new ApiViewAdapter.onSelectItem(){
                    @Override
                    public void select(View v, JObject data, FocusType hasFocus){
                        if(hasFocus == FocusType.click ) {
                                Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                                myIntent.putExtra("packet_id", (int)data.getId());
                                myIntent.putExtra("req", 2);
                                WinTools.getActivity().startActivityForResult(myIntent, 2 );
                                alertDialog.dismiss();
                        }
                    }
        }, BaseTariffHolder.class, id, true);
        // Cancelling, for example with back, sends updateSettingsData; picking a packet dismisses
        // the dialog instead, which does not fire this listener.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            callMain("updateSettingsData", 30, null);
                        }
                    }
        );

        listView.setAdapter(mApiViewAdapter);
    }
   /**
    * Lists the extra packets available for the current base packet and preselects id, or the first
    * one when id is 0. Nothing is shown when there is no base packet or when it offers none.
    * Picking a packet opens PacketActivity with request code 3, and onActivityResult reopens this
    * dialog.
    */
   protected void selectSubTariffs(final long id){
       AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
       LayoutInflater inflater = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View dialogView = inflater.inflate(R.layout.list_streams, null);
       TextView title = (TextView) dialogView.findViewById(R.id.title);
       title.setText(getString(R.string.settings_packets_changed));
       final ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
       LinearLayoutManager layoutManager = new LinearLayoutManager(SettingsActivity.this);
       listView.setLayoutManager(layoutManager);
       dialogBuilder.setView(dialogView);
       final AlertDialog alertDialog = dialogBuilder.create();
       alertDialog.setContentView(dialogView);
       // The dialog is already created here, so an early return simply never shows it.
       Subscription.Packet base = DataMain.instanse().getBasePacket();
       if(base == null)
           return;
       final Subscription.Packet[] list = base.available;
       if(list.length == 0)
            return;

        alertDialog.show();
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1100), GlobalVar.scaleVal(600));

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            callMain("updateSettingsData", 31, null);
                        }
                    }
            );

        mApiViewAdapter = new ApiViewAdapter<Subscription.Packet>(list,new ApiViewAdapter.onSelectItem(){
                public void select(View v, JObject packet, FocusType hasFocus){
                    if(hasFocus == FocusType.click) {
                        Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                        myIntent.putExtra("packet_id", (int)packet.getId());
                        // Here the dialog is dismissed before the activity starts, the reverse of
                        // the base-tariff handler; dismiss does not fire the cancel listener.
                        myIntent.putExtra("req", 1);
                        alertDialog.dismiss();
                        WinTools.getActivity().startActivityForResult(myIntent, 3 );
                    }
                }
                }, SubTariffHolder.class, id==0 ? list[0].getId(): id, true);
        listView.setAdapter(mApiViewAdapter);

        // focus the given packet, scrolling to it first when it is not laid out yet
        if(id != 0){
            JViewHolder v = (JViewHolder) listView.findViewHolderForItemId(id);
            if(v == null) {
                listView.scrollToPosition(mApiViewAdapter.getPositionId(id));
                // If the holder is still unbound after 100 ms, focus stays where it was.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        JViewHolder holder = (JViewHolder) listView.findViewHolderForItemId(id);
                        if(holder != null)
                            holder.itemView.requestFocus();
                    }
                }, 100);
            }
            else
                v.itemView.requestFocus();
        }
    }
    /**
     * Lets the user pick a display format, with the current one preselected. Any click closes the
     * dialog, sends updateSettingsData and schedules restoreDisplay; only a different format is
     * saved and redrawn first. The window keeps its default size.
     */
    protected void selectDisplay(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getString(R.string.settings_packets_scale));
        ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    callMain("updateSettingsData", 3, null);
                }
            }
    );
    long id = DisplayFormat.displayType().getId();
        mApiViewAdapter = new ApiViewAdapter<DisplayFormat>(DisplayFormat.getList(),new ApiViewAdapter.onSelectItem(){
                public void select(View v, JObject data, FocusType hasFocus){
                    if(hasFocus == FocusType.click) {
                        if( data.getId() != DisplayFormat.displayType().getId()){
                            DisplayFormat.setDisplayFormat(data.getId());
                            if(mApiViewAdapter != null)
                                mApiViewAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                            callMain("updateSettingsData", 0, null);
                            restoreDisplay();
                        }
                        else{
                            alertDialog.dismiss();
                            callMain("updateSettingsData", 0, null);
                            restoreDisplay();
                        }
                    }
                }
                }, AspectRationHolder.class, id, true);
        listView.setAdapter(mApiViewAdapter);
    }
    /**
     * Each restore method posts its callMain event 100 ms later through a Handler on the calling
     * thread's looper; the methods differ only in the event name.
     */
    protected void restoreStream(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                callMain("restoreStream", 0, null);
            }
        }, 100);
    }
    protected void restoreTimeout(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                callMain("restoreTimeout", 0, null);
            }
        }, 100);
    }
    protected void restoreTime(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                callMain("restoreTime", 0, null);
            }
        }, 100);
    }
    protected void restoreDisplay(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                callMain("restoreDisplay", 0, null);
            }
        }, 100);
    }
    /**
     * Builds, shows and sizes an 800 by 600 (scaled) list dialog with the given title resource. It
     * is shown before returning, so the caller can reach R.id.listView through the dialog's
     * findViewById.
     */
    protected AlertDialog getListDialog(int title){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView t = (TextView) dialogView.findViewById(R.id.title);
        t.setText(title);
        ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setContentView(dialogView);
           alertDialog.show();
           alertDialog.getWindow().setLayout(GlobalVar.scaleVal(800), GlobalVar.scaleVal(600));
        return alertDialog;
    }
    /**
     * Offers the playback timeouts from the integer array resource, with TimeOut.current
     * preselected. A new value is saved and followed by updateSettingsData, while the same value
     * only closes the dialog. Both paths then schedule restoreTimeout.
     */
    protected void selectTimeout() {
        final AlertDialog alertDialog = getListDialog(R.string.settings_video_timeout);
        final ListVertical listView = (ListVertical)alertDialog.findViewById(R.id.listView);
        // Cancelling sends updateSettingsData and, 10 ms later, updateSettingsDataVal with 4.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    Log.i(TAG, "cancel:updateSettingsData");
                    callMain("updateSettingsData", 3, null);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            callMain("updateSettingsDataVal", 4, null);
                        }
                    }, 10);
                }
            }
        );
        TimeOut [] items = TimeOut.convert(getResources().getIntArray(R.array.settings_video_timeout_array ));
        mApiViewAdapter = new ApiViewAdapter<TimeOut>(items,new ApiViewAdapter.onSelectItem(){
                public void select(View v, JObject data, FocusType hasFocus){
                    if(hasFocus == FocusType.click) {
                        if( data.getId() != TimeOut.current()){
                            TimeOut.setValue((int) data.getId());
                            if(mApiViewAdapter != null)
                                mApiViewAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                            callMain("updateSettingsData", 0, null);
                            restoreTimeout();
                        }
                        else{
                            alertDialog.dismiss();
                            restoreTimeout();
                        }
                    }
                }
                }, StreamHolder.class, TimeOut.current(), true);
        listView.setAdapter(mApiViewAdapter);
    }
    /**
     * Same flow as selectTimeout, but for the stream type and with its own window: scaled width
     * 800, height wrapping the list.
     */
    protected void selectStream() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.settings_stream);
        ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setContentView(dialogView);
           alertDialog.show();
           alertDialog.getWindow().setLayout(GlobalVar.scaleVal(800), ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    Log.i(TAG, "cancel:updateSettingsData");
                    callMain("updateSettingsData", 3, null);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            callMain("updateSettingsDataVal", 4, null);
                        }
                    }, 10);
                }
            }
        );
    // The current type is read once here for the preselection; the click handler reads it again to
    // decide whether anything changed.
    Channel.Stream.StreamType type = Channel.Stream.streamType();
        mApiViewAdapter= new ApiViewAdapter<Channel.Stream.StreamType>(Channel.Stream.StreamType.getList(),new ApiViewAdapter.onSelectItem(){
                public void select(View v, JObject data, FocusType hasFocus){
                    if(hasFocus == FocusType.click) {
                        if( data.getId() != Channel.Stream.streamType().getId()){
                            Channel.Stream.setStreamType(data.getId());
                            if(mApiViewAdapter != null)
                                mApiViewAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                            callMain("updateSettingsData", 0, null);
                            restoreStream();
                        }
                        else{
                            alertDialog.dismiss();
                            restoreStream();
                        }
                    }
                }
        }, StreamHolder.class, type.getId(), true);
        listView.setAdapter(mApiViewAdapter);
    }
    /**
     * Same flow for the age time. Cancelling sends only updateSettingsData with 22, without the
     * follow-up event that the stream and timeout dialogs send. The window keeps its default size.
     */
    protected void selectAgeTime() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.settings_age_time);
        ListVertical listView = (ListVertical)dialogView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                callMain("updateSettingsData", 22, null);
            }});

        final AlertDialog finalAlertDialog = alertDialog;
        AgeTime time = AgeTime.current();
        mApiViewAdapter= new ApiViewAdapter<AgeTime>(AgeTime.getList(),new ApiViewAdapter.onSelectItem(){
            public void select(View view, JObject object, FocusType hasFocus){
                if(hasFocus == FocusType.click) {
                    if( object.getId() != AgeTime.current().getId()){
                        AgeTime.setAgeTime((int) object.getId());
                        if(mApiViewAdapter != null)
                            mApiViewAdapter.notifyDataSetChanged();
                        finalAlertDialog.dismiss();
                        callMain("updateSettingsData", 0, null);
                        restoreTime();
                    }
                    else{
                        finalAlertDialog.dismiss();
                        restoreTime();
                    }
                }
            }
        }, AspectRationHolder.class, time.getId(), true);
        listView.setAdapter(mApiViewAdapter);
    }
    /**
     * The tab adapter starts with the first group's id selected; its select callback ignores
     * events, and tab highlighting comes from page2 instead.
     */
    protected void initTabs() {
        mCategory = new ApiViewAdapter<Settings>(getList(),new ApiViewAdapter.onSelectItem(){
            public void select(View v, JObject channel, FocusType hasFocus){
            }
        }, SettingsHolder.class, (int)getList()[0].getId(), false);

        mTabList.setAdapter(mCategory);

    }

    /**
     * Only key-down events are acted on. Back finishes at once without passing the key on. Left
     * and right clear ApiViewAdapter.activeAdapter and then, like every other key, reach the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        if(GlobalVar.isBack(event)){
            finish();
            return true;
        }
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ApiViewAdapter.activeAdapter = null;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
               break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the stored device id and ends with result 50; reached when a child activity started
     * with request code 0 returns 1.
     */
    protected void quitApp() {
        GlobalVar.GlobalVars().setPrefStr("device_id_24h","");
        setResult(50);

        finish();
    }
    /**
     * Routes by request code: 3 and 2 come from PacketActivity started by the tariff dialogs, and
     * 0 from the agreement and device screens. For 2 and 3 the tabs are refreshed and the matching
     * dialog reopens 50 ms later, using the result code as the packet id to preselect; result 0,
     * for example, picks the default packet.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 3){
            callMain("updateSettingsData", 31, null);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    selectSubTariffs(resultCode);
                }
            }, 50);
        }
        else
        if(requestCode == 2 ){
            callMain("updateSettingsData", 30, null);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    selectBaseTariffs(resultCode);
                }
            }, 50);
        }
        else
        if( requestCode == 0 ) {
            // Result 1 quits and 4 refreshes the tabs; 2, 3 and any other code change nothing.
            switch (resultCode) {
                case 1:
                    quitApp();
                    break;
                case 2:
                case 3:
                    break;
                case 4:
                    callMain("updateSettingsData", 0, null);
                    break;
            }
        }
    }
}
