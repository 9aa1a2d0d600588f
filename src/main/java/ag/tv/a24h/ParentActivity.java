package ag.tv.a24h;

import ag.a24h.settings2.Settings2Activity;

import android.os.Bundle;

/**
 * Parental control screen opened from the settings' "parentPreference" entry: the settings
 * screen on its parental-control page.
 */
public class ParentActivity extends Settings2Activity {
    private static final String TAG = ParentActivity.class.getSimpleName();

    /**
     * Settings2Activity's page id of the parental control settings.
     */
    public static final int PAGE_PARENT_CONTROL = 502;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("page"))
            getIntent().putExtra("page", PAGE_PARENT_CONTROL);
        super.onCreate(savedInstanceState);
    }
}
