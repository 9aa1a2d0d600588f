/*
 * Shows the device's viewing profiles in a horizontal list with an extra "add" entry at the end,
 * and starts the application with the chosen profile. The first `Profiles.list` result arrives in
 * `onLoad`. There `selectProfile` appends the add entry and may auto-start a saved profile, then
 * the adapter is built. Later reloads go through `load`, which only swaps the data set of the
 * existing adapter. A click starts a profile, and a long press opens an enter / enter-and-save /
 * rename / delete menu. Rename and settings open other activities whose results come back in
 * `onActivityResult`, which relies on the profile fields set before launching.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.ProfileHolders;
import ag.a24h.views.InputActivity;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

public class ProfileFragment extends Base24hFragment implements Profiles.LoadProfiles, ApiViewAdapter.OnLongClickListener {
    private ListHorizontal mProfileList;
    private ApiViewAdapter mProfileListAdapter;
    public final static String lastProfileId = "LastProfileID";
    /**
     * `current` holds the profile being renamed, read back when the rename activity returns;
     * `currentProfiles` holds the last long-pressed profile, used to find its view holder when an
     * image result comes back.
     */
    private Profiles current, currentProfiles;
    /**
     * Static, so it outlives this fragment instance: set when the list came back empty and the add
     * flow was started, then consumed when a later load returns exactly one profile, which is
     * started automatically.
     */
    private static boolean autoStartAdd=false;

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_profile, container, false);
        init();

        mProfileList = mMainView.findViewById(R.id.profileList);
        // Profiles are laid out left to right without reversing, so adapter position 0 is the
        // leftmost item that `restoreFocus` targets.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager( getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mProfileList.setLayoutManager(mLayoutManager);

        mMainView.findViewById(R.id.btnSettings).setOnClickListener(v -> {
            Metrics.event("settings", 0L);
            // The spinner stays visible until the loader calls either `onLoad` or `onError`, since
            // both hide it; `onInfo` only updates the progress text meanwhile.
            mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
            DataMain.instance().loadSettings(new DataMain.Loader() {
                @Override
                public void onLoad() {
                    settings();
                    mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                }

                @Override
                public void onInfo(String text) {
                    ((TextView) mMainView.findViewById(R.id.progressTitle)).setText(text);
                }

                @Override
                public void onError(int errorCode, Message errorStr) {
                    GlobalVar.GlobalVars().error(errorStr, 4L);
                    mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                }
            });

        });
        return mMainView;
    }

    /**
     * Opens the settings screen, behind a parental-code prompt when both the parental-controls and
     * settings-access preferences are true. The prompt opens settings with request code 0, the
     * direct path with code 2. Only code 2 makes `onActivityResult` put focus back on the settings
     * button.
     */
    final void settings() {
        if( getActivity() == null )return;

        if( GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess" )) {
            NumbersDialog.run( (EventsActivity) getActivity(), getString( R.string.password_enter_title_dialog ),new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String result) {
                    // The dialog gets `true` only when the typed digits equal the user's parental
                    // code; a mismatch is reported both through the global error channel and as a
                    // toast.
                    boolean b = result.equals(Users.user.parental_code);
                    if (!b) {
                        GlobalVar.GlobalVars().error( new Message( getString(R.string.settings_password_error)), 4L );
                        if (getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return b;
                }

                @Override
                public void onHide() {
                    Intent intent = new Intent(getActivity(), Settings2Activity.class );
                    startActivityForResult(intent, 0);
                }
            });
        }
        else if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        restoreFocus();
    }

    private void restoreFocus(){
        // The holder is null until the list has an adapter and has laid out its first item, so
        // this keeps re-posting itself every 100 ms, including before the first `onLoad` has built
        // the adapter.
        JViewHolder vh = (JViewHolder) mProfileList.findViewHolderForAdapterPosition(0);
        // Retry until the first item exists and accepts focus
        if( vh == null || !vh.itemView.requestFocus() )
            new Handler().postDelayed(() -> restoreFocus(), 100 );
    }

    /**
     * Passing the fragment itself routes the result to `onLoad`, which rebuilds the adapter from
     * scratch.
     */
    public void loadMain() {
        Profiles.list(this);
    }

    /**
     * The first load goes through `onLoad`, building the adapter. After that only `selectProfile`
     * runs, refreshing the existing adapter's data without the last-profile reordering or the
     * automatic add and start steps.
     */
    final void load(){
        if( mProfileListAdapter == null )
            loadMain();
        else
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] profiles) {
                    selectProfile(profiles);
                }

                @Override
                public void onError(int errorCode, Message errorStr) {
                    // `onError` may already schedule a reload after 1 s for codes 504 and 0; this
                    // path also schedules another one after 5 s regardless of the code.
                    ProfileFragment.this.onError(errorCode, errorStr);
                    new Handler().postDelayed(() -> loadMain(), 5000 );
                }
            });
    }

    @Override
    protected void onEvent(String action, long param, Intent data){
        // Only the "loadAvatar" action is handled, and it only shows a toast; every other event is
        // ignored here.
        if( "loadAvatar".equals( action )) {
            Toast.makeText( getActivity(), "loadAvatar", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Only the back key on key-down is consumed: it calls `exit` in both library and non-library
     * builds and returns true. Every other key returns false so the activity keeps handling it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN ) {
            if (GlobalVar.isBack(event)){
                if( getResources().getBoolean( R.bool.is_library )) {
                    exit();
                    b = true;
                }
                else {
                    exit();
                    b = true;
                }
            }
        }
        return b;
    }

    private void exit(){
        // With no active profile the application asks to quit; otherwise the splash is shown and a
        // "start" action is sent for the current profile.
        if( Profiles.current == null )
            GlobalVar.GlobalVars().app().exitConfirm();
        else {
            if (getActivity() != null) getActivity().findViewById(R.id.splash).setVisibility(View.VISIBLE);
            Metrics.event("restart", 0L);
            action("start", 0);
        }
    }

    @Override
    public void onError(int errorCode, Message errorStr) {
        GlobalVar.GlobalVars().error( errorStr, 4L );
        // Only code 504 or 0 triggers an automatic full reload after 1 s; every other error is
        // just reported.
        if( errorCode==504 || errorCode==0)
            new Handler().postDelayed(() -> loadMain(), 1000);
        return;
    }

    /**
     * Returns the loaded profiles with the add entry appended, or null when the fragment has no
     * activity yet. In that case it re-posts itself after 100 ms and the caller must stop. For
     * example, two profiles give an array of length 3 with the add entry at index 2.
     */
    private Profiles[] selectProfile(Profiles[] ps){
        if( getActivity() == null )
        {
            new Handler().postDelayed(() -> selectProfile( ps ), 100 );
            return null;
        }
        Profiles[] dataSet = new Profiles[ps.length+1];
        int index = 0;
        for( Profiles p : ps ) dataSet[index++] = p;
        Profiles p = new Profiles();
        // The id "0" marks the add entry; the click handler and `onLongClick` both test for it.
        p.id = "0";
        p.name = getResources().getString( R.string.profile_add);
        p.profile = new Profiles.Profile();
        p.profile.id=0;
        p.profile.name = getResources().getString( R.string.profile_add);
        dataSet[index] = p;

        boolean bAutologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false );

        // Without a registered device the hosting activity is finished, but the array is still
        // returned, so `onLoad` goes on to build the list.
        if( Device.device == null ) {
            if( getActivity() != null ) getActivity().finish();
            return dataSet;
        }
        // Auto-login resumes the device's saved profile only while `Login2Activity.bFirstStart` is
        // true, so returning to this screen later does not restart it automatically.
        if( bAutologin && Device.device.currentProfile() != null ){
            if( Login2Activity.bFirstStart ){
                Profiles.current = Device.device.currentProfile();
                action("startApplication", 0 );
            }
        }
        // The adapter is refreshed only when no profile became current above. On the first load
        // the adapter is still null, so `onLoad` creates it instead.
        if ( mProfileListAdapter != null && Profiles.current == null) {
            mProfileListAdapter.setDataSet( dataSet );
            mProfileListAdapter.notifyDataSetChanged();
        }
        return dataSet;
    }

    public static boolean getAutoStartAdd(){ return autoStartAdd;}

    @Override
    public void onLoad(Profiles[] ps) {
        if( getActivity() == null ) {
            new Handler().postDelayed(() -> onLoad( ps ), 100 );
            return;
        }
        // Even when `selectProfile` has just sent "startApplication", the method continues and
        // builds the list below.
        Profiles[] dataSet = selectProfile( ps );
        if( dataSet == null ) return;

        // An empty account goes straight to adding a profile and remembers that, so the next load
        // with exactly one profile starts that profile without showing the list.
        if( ps.length == 0 ){
            autoStartAdd = true;
            Metrics.event( "auto_add_start", 0L );
            action("addNewProfile", 0 );
            return;
        } else
        if( ps.length == 1 && autoStartAdd ){
            Metrics.event( "auto_start_first", 0L );
            autoStartAdd = false;
            startProfile( ps[0] );
            return;
        }
        // Reordering needs at least two real profiles, because the length includes the add entry.
        // It moves the last used profile to the front and keeps the others in order. Example: [A,
        // B, add] with last "B": A goes to slot 1, B to slot 0, add to slot 2, giving [B, A, add].
        // When the id is not found, `set` stays false and the original order is kept.
        if( dataSet.length > 2 ) {
            String last_profile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if( !last_profile.isEmpty() && !dataSet[0].id.equals( last_profile )) {
                Profiles[] dataSet1 = new Profiles[dataSet.length];
                int index = 1;
                boolean set = false;
                for (Profiles p : dataSet) {
                    if (p.id.equals( last_profile ) ) {
                        dataSet1[0] = p;
                        set = true;
                    } else
                    if( index < dataSet.length ) dataSet1[index++] = p;
                }
                if( set )
                    dataSet = dataSet1;
            }
        }

        mProfileListAdapter = new ApiViewAdapter( (Object[]) dataSet, (v,o,t) -> {
            if( v == null ) return;
            // Focus changes on an unselected item are swallowed when `updateFocus` reports it
            // handled them; below, only click events act.
            if( !v.isSelected() && mProfileListAdapter.updateFocus()) return;

            if( FocusType.click == t ) {
                Log.i(TAG, "FocusType.click");

                Profiles profiles = (Profiles) o;

                if( profiles.id.equals("0") ) {
                    action("addNewProfile", 0);
                }
                else {
                    Metrics.event("select_profile", profiles.profile.getId() );
                    startProfile( profiles );
                }
            }
        }, ProfileHolders.class, (int) dataSet[0].getId(), true);

        mProfileList.setAdapter( mProfileListAdapter );
        mProfileListAdapter.setOnLongClickListener( this );
        mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
    }

    /**
     * Stores the id as "last_profile" for the next reordering. When both autosave and autologin
     * are on, it also binds the profile to the device. The profile becomes current and the
     * application starts only after `setProfile` succeeds; errors are only reported.
     */
    protected void startProfile(Profiles profiles) {
        final boolean autosave = GlobalVar.GlobalVars().getPrefBoolean( "autosave", false );
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean( "autologin", false );

        GlobalVar.GlobalVars().setPrefStr("last_profile", profiles.id );

        if( autosave && autologin ) {
            Device.device.setProfile(profiles.id);
            Device.device.update(true, null);
        }

        profiles.setProfile(new Profiles.LoadProfile(){
            @Override
            public void onLoad(Profiles profiles) {
                Profiles.current = profiles;
                action("startApplication", 0);
            }

            @Override
            public void onError(int errorCode, Message errorStr) {
                GlobalVar.GlobalVars().error( errorStr, 4L );
            }
        });
    }

    @Override
    public boolean onLongClick(JViewHolder holder) {
        final Profiles profiles = (Profiles) holder.data();

        if( profiles.id.equals("0") ) return false;

        changeProfile( profiles );
        return true;
    }

    /**
     * Requires `Profiles.current` to be set, as in the menu's enter-and-save path. It switches the
     * preferences to auto-login without autosave and sends the device update with the current
     * profile.
     */
    final void saveProfile() {
        GlobalVar.GlobalVars().setPrefBoolean( "autosave", false );
        GlobalVar.GlobalVars().setPrefBoolean( "autologin", true );
        Device.device.setProfile( Profiles.current.id );

        Device.device.update(true,new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                Log.i(TAG, "saveProfile:" + device.profile);
            }

            @Override
            public void onError(int errorCode, Message errorStr) {
                GlobalVar.GlobalVars().error( errorStr, 4L );
            }
        });
    }

    private void changeProfile(final Profiles p) {
        Log.i(TAG, "changeProfile");
        currentProfiles = p;

        Name[]items = Name.fromStrings(getResources().getStringArray(R.array.profile));
        Metrics.event("profile_action", p.profile.id );
        // `which` is the index in the string array `R.array.profile`, handled as: 0 enter, 1 enter
        // and save, 2 rename, 3 delete, and 4 or the positive button cancel (only logged).
        DialogTools.select(getResources().getString( R.string.profile, p.name ), items, (dialog, which) -> {
            // The activity view is restored before any action runs, so it happens even when the
            // choice is cancel.
            if( getActivity() instanceof EventsActivity )
                ((EventsActivity)getActivity()).restoreView();

            switch (which) {
                case 0:
                    Metrics.event("profile_action_enter", p.profile.id );
                    p.setProfile(new Profiles.LoadProfile(){
                        @Override
                        public void onLoad(Profiles profiles) {
                            Profiles.current = p;
                            action("startApplication", 0);
                        }

                        @Override
                        public void onError(int errorCode, Message errorStr) {
                            GlobalVar.GlobalVars().error( errorStr, 2L );
                        }
                    });
                    break;
                case 1:
                    Metrics.event("profile_action_enter_save", p.profile.id );
                    p.setProfile(new Profiles.LoadProfile(){
                        @Override
                        public void onLoad(Profiles profile) {
                            // The profile must be current before `saveProfile`, because that
                            // method reads `Profiles.current.id`.
                            Profiles.current = p;
                            saveProfile();
                            action("startApplication", 0);
                        }

                        @Override
                        public void onError(int errorCode, Message errorStr) {
                            GlobalVar.GlobalVars().error( errorStr, 2L );
                        }
                    });
                    break;
                case 2:
                    Metrics.event("profile_action_rename", p.profile.id );
                    changeName(p);
                    break;
                case 3:
                    Metrics.event("profile_action_delete", p.profile.id );
                    p.delete( new Profiles.LoadProfile(){
                        @Override
                        public void onLoad(Profiles p) {
                            // After a deletion the list is reloaded through `load`, so the
                            // existing adapter keeps its order and no automatic start happens.
                            load();
                        }

                        @Override
                        public void onError(int errorCode, Message errorStr) {
                            GlobalVar.GlobalVars().error( errorStr, 4L );
                        }

                    });
                    break;
                case 4:
                case DialogInterface.BUTTON_POSITIVE:
                    Metrics.event("profile_action_cancel", p.profile.id );
                    break;
            }
        });
    }

    private void changeName(final Profiles c) {
        // Kept in a field because the new name only comes back later in `onActivityResult`, which
        // renames this profile.
        current = c;
        Intent intent = new Intent(getContext(), InputActivity.class);
        intent.putExtra("name", c.name);
        intent.putExtra("profiles", c);
        startActivityForResult(intent, 101);
    }

    /**
     * The three checks are independent, so more than one can run for the same result. A name
     * change uses `current`, an OK result carrying a bitmap under "data" updates the avatar, and
     * request code 2 returns focus to the settings button.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( ActivityResult.getValue( resultCode ) == ActivityResult.change_name) {
            // Assumes the result intent is present and carries "newName"; after a successful
            // rename the list reloads through `load`.
            String name = data.getStringExtra( "newName" );
            current.changeName( name, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profiles) {
                    load();
                }

                @Override
                public void onError( int errorCode, Message errorStr) {
                    ProfileFragment.this.onError(errorCode, errorStr);
                }
            });
        }
        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // `currentProfiles` is set only by a long press; when that profile's holder is not
            // currently shown, `vh` is null and the bitmap is dropped.
            JViewHolder vh = (JViewHolder) mProfileList.findViewHolderForItemId( currentProfiles.getId() );
            if( vh != null )
                ((ImageView) vh.itemView.findViewById(R.id.igView)).setImageBitmap(bitmap);
        }

        if( requestCode == 2 ) {
            // The 50 ms delay lets the returning screen settle before the settings button takes
            // focus.
            new Handler().postDelayed(() -> mMainView.findViewById(R.id.btnSettings).requestFocus(), 50);
        }
    }
}
