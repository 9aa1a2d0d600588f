/*
 * Builds the settings screen from XML headers and hosts three preference fragments that are always
 * shown multi-pane: general, account/tariff, and player. A shared static listener turns stored
 * preference values into summaries, and `bindPreferenceSummaryToValue` attaches it and applies it
 * once to the current value. The account fragment reads the payments and account figure held by
 * the `DataMain` singleton and opens `WinTools` dialogs for switching tariffs. After each create
 * or delete call it asks `DataMain` to reload the account, then rebuilds its summaries. Each
 * fragment's home button starts a fresh `SettingsActivity` instead of finishing the current one.
 */
package ag.tv.a24h;

import ag.common.models.Access;
import ag.common.models.JObject;
import ag.common.models.Payment;
import ag.common.models.Tariffs;
import ag.common.tools.WinTools;
import ag.common.utils.SelfUpdate;
import ag.tv.a24h.tools.DataMain;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import java.io.Serializable;
import java.util.List;

/**
 * Header-based preference activity; the fragments it may open are limited by isValidFragment, and
 * the headers come from R.xml.pref_headers.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Log tag, also used by the nested fragments.
     */
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Ignores the context and returns true, so onIsMultiPane always reports a two-pane layout.
     */
    private static boolean isXLargeTablet(Context context)
    {
        return true;
    }
    /**
     * Shared, stateless summary updater used for every bound preference; returning true lets the
     * new value be stored, and returning false (null preference) rejects it.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            if(preference == null )
                return false;

            // List preferences show the human-readable entry rather than the stored value.
            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // findIndexOfValue gives -1 for a value not among the entry values, which clears
                // the summary; e.g. value "2" with entry values {"1","2"} gives index 1 and shows
                // entries[1].
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {

                // Switching on the key throws if a non-list preference has no key, since a string
                // switch cannot take null.
                switch (preference.getKey()) {

                    case "agePassword": {
                        // The password is masked with a fixed-length string, so the summary never
                        // reveals its length.
                        preference.setSummary("******");
                        break;
                    }
                    case "stateCount": {
                        // The summary comes from DataMain's account figure, not from the passed
                        // value: a positive figure gets the debt label, and zero or negative gets
                        // the balance label with the absolute value, e.g. -150 shows the balance
                        // label with 150.
                        int val = DataMain.instanse().contValue();
                        String sval = (String.valueOf((val>0 ? "Задолженость: " : "Остаток: "))+String.valueOf((val < 0 ? -val : val)));

                        preference.setSummary(sval);
                        break;
                    }
                    default: {
                        preference.setSummary(stringValue);
                    }

                }

            }
            return true;
        }
    };
    /* bind preference to summary */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Attaches the listener and then calls it once with the stored string (or "" if unset), so
        // the summary is right before the user changes anything.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar's up arrow is routed back through each fragment's onOptionsItemSelected.
        setupActionBar();
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }


    /**
     * Always true, so headers and the selected fragment are shown side by side.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Header entries name the fragments to open; each must pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Allow-list of fragment class names the activity may instantiate from a header or intent; a
     * fragment added to the headers but not listed here will be refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Account fragment: shows the base and extra tariffs from DataMain payments and lets the user
     * change them, exit, or log out.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)

    public static class DataSyncPreferenceFragment extends PreferenceFragment
    {
        /**
         * Index into Tariffs.base() of the base tariff picked in the open single-choice dialog; -1
         * means none is picked yet.
         */
        int newValue = -1;


        /**
         * Rebuilds the tariff and balance summaries from DataMain's current payments; when
         * bChekSumm is true and the account figure is positive, it also shows an alert whose
         * button does nothing.
         */
        protected void updateViewValues(boolean bChekSumm)
        {
            Payment[] mPaymnet = DataMain.instanse().currentPayment();
            Preference preference;

            String subTrf = "";
            String baseTrf = "";

            // Starts with the no-tariff text and keeps it unless a payment with tp 1 adds a line.
            preference = findPreference("baseTariff");
            preference.setSummary(getString(R.string.noTariff));
            if (mPaymnet != null)
                for (Payment pmt : mPaymnet)
                {
                    // Payments with tp 1 go to the base summary and every other tp to the extra
                    // summary, one line each.
                    if (pmt.tp == 1)
                    {
                        Log.i(TAG,  pmt.name );

                        // For status 7 the line shows the start date; otherwise it shows the paid
                        // text when repeated is 1, or the finish date.
                        if (pmt.status==7)
                            baseTrf += pmt.name + " (с "+ pmt.start + ")\n";
                        else
                            baseTrf += pmt.name +" ("+(pmt.repeated == 1 ? "оплачен" : ("до "+pmt.finish ))+")\n";

                    }
                    else
                        subTrf += pmt.name.trim() + " (" + (pmt.repeated == 1 ? "оплачен" : ("до "+pmt.finish ))+")\n ";
                }
            if (baseTrf.length() > 0)
                preference.setSummary(baseTrf);

            preference = findPreference("extTariff");
            // Set unconditionally, so no extra payments gives an empty summary.
            preference.setSummary(subTrf);

            // Re-binding stateCount reruns the listener, which refreshes the balance text from
            // DataMain.
            bindPreferenceSummaryToValue(findPreference("stateCount"));

            // Only the refresh after a payment change passes true; onCreate passes false so no
            // alert appears on first display.
            if ( bChekSumm)
            {
                int val = DataMain.instanse().contValue();
                if (val > 0)
                {
                    WinTools.alert(getString(R.string.account_payment), getString(R.string.noMany), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                        }
                    });

                }
            }

        }

        /**
         * Order matters: the XML must be loaded before updateViewValues and the findPreference
         * calls, which would otherwise return null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);


            // Hands the hosting activity to WinTools before any of its dialogs are opened from
            // this fragment.
            WinTools.setActivity(getActivity());

            // Fills the summaries without the debt alert.
            updateViewValues(false);

            Preference preference = findPreference("exit");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    WinTools.confirm(getString(R.string.app_name), getString(R.string.exit_confirm), "выйти", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The process ends only when the confirm callback reports
                            // BUTTON_NEGATIVE; any other button leaves the app running.
                            if (which == DialogInterface.BUTTON_NEGATIVE)
                            {
                                System.exit(0);
                                System.runFinalization();
                            }
                        }

                    });
                    // Returning false leaves any default click handling of the preference in
                    // place.
                    return false;
                }
            });

            preference = findPreference("logout");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    WinTools.confirm(getString(R.string.app_name), getString(R.string.logout_confirm), "отключить", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // As with exit, only BUTTON_NEGATIVE acts; the process ends in
                            // Access.logout's completion callback, so nothing happens if that
                            // callback never fires.
                            if (which == DialogInterface.BUTTON_NEGATIVE)
                            {
                                Access.logout( new JObject.LoaderOne()
                                {
                                    @Override
                                    public void onLoad(Serializable list)
                                    {
                                        System.exit(0);
                                    }
                                });
                            }
                        }
                    });
                    return true;
                }
            });

            preference = findPreference("extTariff");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    // One checkbox per extra tariff; old holds the state on opening and current
                    // the live choices, so changes can be found by comparing them.
                    Tariffs[]base = Tariffs.extend();
                    String[] vals = new String[base.length];
                    final boolean[] old = new boolean[base.length];
                    final boolean[] current = new boolean[base.length];

                    Payment[] mPaymnet = DataMain.instanse().currentPayment();
                    for( int i =0; i< base.length; i++)
                    {
                        old[i] = false;
                        current[i] = false;
                        // A tariff starts checked when some payment with tp 2 has the same id.
                        if (mPaymnet != null)
                        for (Payment pmt : mPaymnet)
                            if (pmt.tp == 2 && pmt.id == base[i].id) {
                                old[i] = true;
                                current[i] = true;
                            }

                        // Item label is the name plus the monthly price.
                        vals[i] = base[i].name + " цена: "+base[i].price+ " руб./мес.";
                    }

                    // current is passed to the dialog as its initial checks and then kept in step
                    // by the item listener below.
                    WinTools.multy("Выберите дополнительный пакет", vals, current, new DialogInterface.OnMultiChoiceClickListener()
                    {
                               @Override
                               public void onClick(DialogInterface dialog, int which, boolean isChecked)
                               {
                                   // Only records the toggle; nothing is sent until the second
                                   // listener runs.
                                   current[which] = isChecked;
                               }
                    }, new DialogInterface.OnClickListener()
                    {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   // This runs without looking at which button was pressed; every
                                   // index whose state changed is sent, e.g. old {true,false} and
                                   // current {false,true} deletes tariff 0 and creates tariff 1.
                                   boolean bAdd = false, bDell = false;
                                   String sAdd="", sDell="";

                                   for(int i=0; i<old.length; i++)if ( current[i] != old[i])
                                   {

                                       // Newly checked tariffs are created; unchecked ones are
                                       // deleted.
                                       if (current[i])
                                       {
                                           Log.i(TAG, "Add" + base[i].name );
                                           Payment.create(base[i].id, new JObject.LoaderOne()
                                           {
                                               @Override
                                               public void onLoad(Serializable list)
                                               {
                                                   final Payment.Msg msg = (Payment.Msg) list;
                                                   // The per-tariff alert and account refresh appear
                                                   // only when the server reply has a positive id.
                                                   if (msg.id > 0)
                                                       WinTools.alert(getString(R.string.account_payment), msg.msg, new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(DialogInterface dialogInterface, int i)
                                                           {
                                                               DataMain.instanse().updateAccount( new DataMain.Loader(){

                                                                   @Override
                                                                   public void onLoad()
                                                                   {
                                                                       updateViewValues(true);
                                                                   }
                                                               });
                                                           }
                                                       });
                                               }
                                           });
                                           bAdd = true;
                                           sAdd += base[i].name + ", ";

                                       }
                                       else
                                       {
                                           Log.i(TAG, "Add" + base[i].name );

                                           // Deletion passes no callback, so the summary alert
                                           // below is what triggers the refresh.
                                           Payment.delete(base[i].id, null );

                                           bDell = true;
                                           sDell += base[i].name + ", ";

                                       }


                                   }

                                   // If nothing changed, no alert or refresh happens.
                                   if ( bAdd || bDell)
                                   {
                                       String msg = "";
                                       if (bAdd)
                                           msg += "Добавлены тарифы:" + sAdd + "\n\r";
                                       if (bDell)
                                           msg += "Удалены тарифы:" + sDell;

                                       // Dismissing the summary alert reloads the account from
                                       // DataMain and then redraws the summaries with the debt
                                       // check on.
                                       WinTools.alert(getString(R.string.account_payment), msg, new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i)
                                           {
                                               DataMain.instanse().updateAccount( new DataMain.Loader()
                                               {
                                                   @Override
                                                   public void onLoad()
                                                   {
                                                       updateViewValues(true);
                                                   }
                                               });
                                           }
                                       });
                                   }
                               }
                    });
                    return false;
                }
            });
            preference = findPreference("baseTariff");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    // Tariffs.base() lists the base tariffs; value[0] becomes the index of the
                    // last one matching a tp 1 payment, or stays -1.
                    Tariffs[]base = Tariffs.base();
                    String[] vals = new String[base.length];
                    final int[] value = {-1};


                    Payment[] mPaymnet = DataMain.instanse().currentPayment();
                    for( int i =0; i< base.length; i++)
                    {
                        if (mPaymnet != null)
                        for (Payment pmt : mPaymnet)
                            if (pmt.tp == 1 && pmt.id == base[i].id)
                                value[0] = i;

                        vals[i] = base[i].name + " цена: "+base[i].price+ " руб./мес.";
                    }

                    // Reset on each opening so a choice left from an earlier dialog is not reused.
                    newValue = value[0];
                    WinTools.single("Выберите тариф", vals, value[0], new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    // The code treats a non-negative which as a tap on list item
                                    // which and remembers it until confirmation.
                                    if( which >=0)
                                        newValue = which;

                                    // confirmed with a tariff selected
                                    if( which == -1 && newValue >= 0 )
                                    {
                                        Log.i(TAG,  "payment: "+(newValue) );

                                        // which is -1 here (DialogInterface.BUTTON_POSITIVE); e.g.
                                        // opening on index 2, tapping item 0 and confirming
                                        // creates a payment for base[0], while confirming with
                                        // nothing current or tapped leaves newValue -1 and sends
                                        // nothing.
                                        final Tariffs trf = base[newValue];

                                        Payment.create( trf.id, new JObject.LoaderOne()
                                        {
                                            @Override
                                            public void onLoad(Serializable list)
                                            {
                                                final Payment.Msg msg = (Payment.Msg)list;

                                                // Unlike the extra-tariff path, the reply message is
                                                // shown whatever its id, and dismissing it refreshes
                                                // the account and summaries.
                                                WinTools.alert(getString(R.string.account_payment), msg.msg, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                    {
                                                        DataMain.instanse().updateAccount( new DataMain.Loader(){

                                                            @Override
                                                            public void onLoad()
                                                            {
                                                                updateViewValues(true);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    Log.i(TAG,  "wich!: "+which);
                                }
                             });


                    return true;
                }
            });

            preference = findPreference("paySystem");
        }

        /**
         * Up/home opens a new SettingsActivity rather than popping the fragment; other items go to
         * the default handling.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * This fragment shows player preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PlayerPreferenceFragment extends PreferenceFragment
    {
        /**
         * Title resource id; title below is loaded from the same resource.
         */
        protected int resid = R.string.pref_header_play_settings;
        protected String title;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            addPreferencesFromResource(R.xml.pref_player);

            // Each bound list preference gets its summary set from its stored value immediately
            // and on every change.
            bindPreferenceSummaryToValue(findPreference("stream_list"));
            title = getResources().getString(R.string.pref_header_play_settings);

            bindPreferenceSummaryToValue(findPreference("display_list"));
            bindPreferenceSummaryToValue(findPreference("audio_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
        }
    }

    /* This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        /**
         * General fragment: shows the app version, starts an update check on tap, and guards entry
         * to the parental screen.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);


            // getPackageInfo for the app's own package name can throw NameNotFoundException only
            // by contract; it is caught and only logged.
            try
            {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                Preference preference = findPreference("version");
                // Summary is versionName followed by versionCode in parentheses, e.g. name "x"
                // with code 5 gives "x(5)".
                preference.setSummary(version+"("+String.valueOf(pInfo.versionCode)+")");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    // A new SelfUpdate is made per tap and its completion callback ignores the
                    // result.
                    SelfUpdate selfUpdate = new SelfUpdate(getActivity());
                    selfUpdate.check(true, new SelfUpdate.versionCheck()
                    {
                        @Override
                        public void checkComplete(boolean ver)
                        {
                        }
                    });

                    return true;
                }
            });


            findPreference("parentPreference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // If DataMain already grants age access, the parental screen opens at once.
                    if(DataMain.instanse().ageAccess())
                    {
                        Intent myIntent = new Intent(getActivity(), ParentActivity.class);
                        getActivity().startActivity(myIntent);
                        return true;
                    }

                    // Otherwise WinTools.ageProcess runs first, and the parental screen opens only
                    // from its callback.
                    WinTools.ageProcess(new WinTools.callBack() {
                        @Override
                        public void call() {
                            Intent myIntent = new Intent(getActivity(), ParentActivity.class);
                            getActivity().startActivity(myIntent);
                        }
                    });

                    return false;
                }
            });

        }

        /**
         * Same home handling as the other fragments: a new SettingsActivity is started.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
