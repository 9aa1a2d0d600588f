/*
 * Shows the general settings screen: five settings rows drawn by RestrictionsFragment.ListAdapter,
 * an HTML description panel and a preview image of the current display format. Everything after
 * creation is driven by onEvent: "select_menu" fills the description and shows the display-type
 * panel only for row 103, "click_menu" moves a SELECT row to its next value, reports it to Metrics
 * and redraws that row, and "check_menu" reports the player-type checkbox. The list, its adapter
 * and the preview view are fields set in onCreateView, and onEvent and showBox read them
 * afterwards.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GeneralFragment extends Base24hFragment {
    private RecyclerView list;
    /**
     * Kept so that "click_menu" can redraw the single clicked row through showValue once its value
     * has changed.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    private TextView description;
    /**
     * Preview image that showBox sets for every display format, not just one.
     */
    private ImageView tv4x3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general, container, false);
        init();

        description = mMainView.findViewById(R.id.description);
        // The numeric ids are what onEvent switches on, so changing an id here means changing the
        // matching case there. The key string is the name sent to Metrics.event. Array order is
        // display order, so 105 is the third row. Only 105 is a CHECKBOX, and only it is handled
        // under "check_menu".
        SettingsTypeMenu[] settingsMenu = new SettingsTypeMenu[]{
                new SettingsTypeMenu(101, "auto_playback", getString(R.string.settings_general_playback), getString(R.string.settings_general_playback_description), SettingsTypeMenu.MenuType.SELECT),
                new SettingsTypeMenu(102, "stream", getString(R.string.settings_general_stream), getString(R.string.settings_general_stream_description), SettingsTypeMenu.MenuType.SELECT),
                new SettingsTypeMenu(105, "player_type", getString(R.string.settings_general_player_type), getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new SettingsTypeMenu(103, "display_format", getString(R.string.settings_general_display_format), getString(R.string.settings_general_display_format_description), SettingsTypeMenu.MenuType.SELECT),
                new SettingsTypeMenu(104, "playback_timeout", getString(R.string.settings_general_playback_timeout), getString(R.string.settings_general_playback_timeout_description), SettingsTypeMenu.MenuType.SELECT),
        };
        list = mMainView.findViewById(R.id.mainList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu));

        tv4x3 = mMainView.findViewById(R.id.box);
        // Applied once at creation so the preview matches the stored format before any click.
        showBox();

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long position, Intent intent) {
        super.onEvent(event, position, intent);
        switch (event) {
            case "select_menu":
                DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                // Hidden first on every selection, so the panel stays visible only while row 103
                // is selected; an object that is not a SettingsTypeMenu also leaves it hidden.
                mMainView.findViewById(R.id.display_type).setVisibility(View.GONE);
                if (obj instanceof SettingsTypeMenu) {
                    if (obj.getId() == 103)
                        mMainView.findViewById(R.id.display_type).setVisibility(View.VISIBLE);
                    // Descriptions may carry HTML markup, so they are rendered through
                    // Html.fromHtml rather than set as plain text.
                    Spanned spanned = Html.fromHtml(((SettingsTypeMenu) obj).description);
                    description.setText(spanned);
                }
                break;
            case "click_menu":
                // May be null when the row is off screen; the row is then not redrawn below.
                RestrictionsFragment.ListAdapter.ItemHolder itemHolder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int) position);
                SettingsTypeMenu obj2 = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (obj2 != null) {
                    // Stays 0 for any id without a case here, and that 0 is still sent to Metrics.
                    long value = 0;
                    switch ((int) obj2.getId()) {
                        case 101:
                            value = AutoPlayback.next_value();
                            break;
                        case 102:
                            value = Channel.Stream.StreamType.next_value();
                            break;
                        case 103:
                            // showBox runs after next_value, so DisplayFormat.displayType() is
                            // read again and the preview follows the value just chosen.
                            value = DisplayFormat.next_value();
                            showBox();
                            break;
                        case 104:
                            value = TimeOut.next_value();
                            break;
                    }
                    Metrics.event(obj2.key, value);
                }
                if (itemHolder != null) listAdapter.showValue(itemHolder);
                break;
            case "check_menu":
                obj2 = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                // Only the player-type checkbox is reported, with the event position forwarded as
                // its value.
                if (obj2 != null && obj2.getId() == 105)
                    Metrics.event(obj2.key, position);
                break;
        }
    }


    /**
     * Maps the current display type id to a drawable: 1 and 4 both give tv_4x3, 2 gives tv_zoom
     * and 3 gives tv_whide; any other id leaves the image as it was. It returns early when
     * detached, because the drawables are loaded through the activity's resources.
     */
    private void showBox() {
        if (getActivity() == null) return;
        switch ((int) DisplayFormat.displayType().getId()) {
            case 1:
                tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                break;
            case 2:
                tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_zoom));
                break;
            case 3:
                tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_whide));
                break;
            case 4:
                tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                break;
        }
    }
}
