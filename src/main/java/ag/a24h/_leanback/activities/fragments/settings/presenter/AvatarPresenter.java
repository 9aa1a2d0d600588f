/*
 * Binds avatar entries from a leanback row into tiles that hold one circular image. An item can
 * arrive as an Avatar or wrapped in a DataObjectAdapter.DataView, and both are unwrapped to the
 * same Avatar. An avatar with id 0 becomes a blank, unfocusable slot. Any other id shows the
 * picture loaded from its src URL, and its border colour follows focus through the private focus
 * helper.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Avatar;
import ag.common.data.DataObjectAdapter;
import ag.system.ImageShow;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarPresenter extends Presenter {
    private static final String TAG = AvatarPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_avatar, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Uses a textLabel border while focused and a transparent one otherwise. It runs from the
     * focus listener and once at bind time, so a recycled tile starts with the border that matches
     * its current focus.
     */
    private void focus(boolean focus, View view) {
        CircleImageView image = view.findViewById(R.id.image);
        if (focus) {
            image.setBorderColor(image.getResources().getColor(R.color.textLabel));
        } else {
            image.setBorderColor(image.getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        Avatar avatar;
        if (item instanceof Avatar) {
            avatar = (Avatar) item;
        } else {
            // Any item that is not an Avatar is cast as a DataView, and its object is taken as the
            // Avatar.
            avatar = (Avatar) ((DataObjectAdapter.DataView) item).object;
        }
        View view = viewHolder.view;
        ImageView image = view.findViewById(R.id.image);
        // Id 0 gives a blank slot: hidden and unfocusable so D-pad navigation skips it. The
        // drawable is cleared so a recycled holder shows no leftover picture.
        if (avatar.id == 0) {
            view.setFocusable(false);
            view.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);
            image.setImageDrawable(null);
        } else {
            view.setFocusable(true);
            image.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            // The listener is set again on every bind and refers to this holder's own view.
            view.setOnFocusChangeListener((v, h) -> focus(h, view));
            focus(view.isFocused(),view);

            String purl = avatar.src;
            Log.i(TAG, "profile img:" + purl);
            ImageShow.load(purl)
                    .into(image);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }


}
