/*
 * Binds ProfileSelect entries into tiles with a name and a circular icon. The name is coloured
 * label_select when isSelect() is true, and focusing_label_focus otherwise. Ids -2 and -1 show
 * fixed drawables with a scaled border. Any other id downloads its icon and loads it through
 * ImageShow, but only if the image view is still tagged with this profile. There is no focus
 * listener here. The nested profile id is stored last as the view's plain tag.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.property.ProfileSelect;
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

public class ProfileSelectPresenter extends Presenter {
    private static final String TAG = "SettingsSelectPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_profile_select, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Object item) {
        ProfileSelect profile = (ProfileSelect) item;
        View view = holder.view;
        TextView name = view.findViewById(R.id.name);
        name.setText(profile.name);

        // The colour is set on every bind in both cases, so a recycled tile never keeps the
        // selected colour of an earlier profile.
        name.setTextColor(holder.view.getResources()
                .getColor(profile.isSelect() ? R.color.label_select : R.color.focusing_label_focus));

        String icon = profile.icon;
        final String purl = profile.icon;
        Log.i(TAG, "profile img:" + purl);
        CircleImageView image = view.findViewById(R.id.igView);
        // Keyed tag holding this profile object. The asynchronous callback below compares it by
        // identity, so results for a profile the view no longer shows are dropped.
        image.setTag(R.id.igView, profile);

        // Negative ids mark the service tiles (select, edit)
        switch (profile.profile.id) {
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
                // Resets the border that a recycled view may keep from a -1 or -2 tile.
                image.setBorderWidth(0);
                if (icon == null || icon.isEmpty()) {
                    // A null or empty icon clears the picture instead of leaving a previous one.
                    image.setImageDrawable(null);
                } else {
                    Log.i(TAG, "profile img:" + purl);
                    // The download result becomes the error fallback for the ImageShow load of the
                    // same URL.
                    new DownloadBitmapTask(null, bitmap -> {
                        if (image.getResources() != null && image.getTag(R.id.igView) == profile) {
                            BitmapDrawable bm = new BitmapDrawable(image.getResources(), bitmap);
                            ImageShow.load(purl)
                                    .error(bm)
                                    .into(image);
                        }
                    }).execute(icon);
                }
        }
        // The plain, unkeyed tag is set after the switch, so every branch stores the id. For
        // example, the select tile stores -2 and a normal profile stores its real id.
        view.setTag(profile.profile.id);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
