/*
 * Binds Profiles entries into tiles with a name, a circular icon and an arrow. Gaining focus
 * broadcasts a "focus_item" action through GlobalVar with the profile and fades the arrow out;
 * losing focus fades it back in. Profiles with a nested id of -3, -2 or -1 get a fixed drawable
 * with a scaled two-unit border. Every other profile gets no border and an icon that is downloaded
 * and then shown through ImageShow. A keyed tag on the image view records which profile the view
 * was last bound to.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.data.DataObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfilePresenter extends Presenter {
    private static final String TAG = "SettingsSelectPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_profile, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Only gaining focus sends the action; both directions animate. The arrow's alpha moves to 0
     * when focused and to 1 when not, over 200 ms.
     */
    private void focus(boolean focus, View view, final DataObject item) {
        if (focus) {
            GlobalVar.GlobalVars().action("focus_item", item.getId(), item);
        }

        view.findViewById(R.id.arrow).animate()
                .setDuration(200)
                .alpha(focus?0:1)
                .start();

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        Profiles profile = (Profiles) item;
        View view = viewHolder.view;
        // The listener captures this bind's profile, so each rebind of a recycled holder replaces
        // it with the new profile.
        view.setOnFocusChangeListener((v, h) -> focus(h, view, profile));
        TextView name = view.findViewById(R.id.name);
        name.setText(profile.name);

        // Applies the current focus state at once, because the listener fires only on later
        // changes. If the view is already focused, this also sends "focus_item" again.
        focus(view.isFocused(),view, profile);
        String icon = profile.icon;
        final String purl = profile.icon;
        Log.i(TAG, "profile img:" + purl);
        CircleImageView image = view.findViewById(R.id.igView);
        // The tag is stored under the igView id and holds the profile object itself. The download
        // callback compares it by identity, not by equality.
        image.setTag(R.id.igView, profile);

        // Negative ids mark the service tiles (new profile, select, edit)
        switch (profile.profile.id) {
            case -3:
                image.setImageResource(R.drawable.add_profile_small);
                image.setBorderWidth(GlobalVar.scaleVal(2));
                image.setBorderColor(image.getResources().getColor(R.color.focusing_label_focus));
                break;
            case -2:
                image.setImageResource(R.drawable.select);
                image.setBorderWidth(GlobalVar.scaleVal(2));
                image.setBorderColor(image.getResources().getColor(R.color.focusing_label_focus));
                break;
            case -1:
                image.setImageResource(R.drawable.add);
                image.setBorderWidth(GlobalVar.scaleVal(2));
                image.setBorderColor(image.getResources().getColor(R.color.focusing_label_focus));
                break;
            default:
                // Clears the border that a recycled view may still carry from a service tile.
                image.setBorderWidth(0);
                if (icon == null || icon.isEmpty() ) {
                    // A null or empty icon clears the image, so the previous profile's picture
                    // does not stay on a reused view.
                    image.setImageDrawable(null);
                } else {
                    Log.i(TAG, "profile img:" + purl);
                    // The icon is downloaded first. The same URL is then loaded through ImageShow,
                    // with the downloaded bitmap as the error fallback. The callback writes into
                    // the image view captured at bind time, only while it is still bound to this profile.
                    new DownloadBitmapTask(null, bitmap -> {
                        // Besides the tag check, the callback also requires the view to still have
                        // resources before it builds a drawable from them.
                        if (image.getResources() != null && image.getTag(R.id.igView) == profile) {
                            BitmapDrawable bm = new BitmapDrawable(image.getResources(), bitmap);
                            ImageShow.load(purl)
                                    .error(bm)
                                    .into(image);
                        }
                    }).execute(icon);
                }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Clears the selected state so a recycled view does not come back already marked as
        // selected.
        viewHolder.view.setSelected(false);
    }

}
