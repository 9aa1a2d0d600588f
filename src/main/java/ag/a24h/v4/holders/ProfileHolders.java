/*
 * Draws one profile tile in a list adapter. The public constructor inflates the profile layout
 * into the parent and keeps the adapter. draw fills the icon and name from the bound item, which
 * is either a Profiles.Profile or a Profiles wrapper. focus switches the tile between a
 * highlighted and a dimmed look. Special ids pick built-in drawables; any other id loads the
 * profile's icon string with Picasso.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Log;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileHolders extends JViewHolder {
    private static final String TAG = ProfileHolders.class.getSimpleName();

    /**
     * Lets the public constructor hand the inflated view, or null, to the superclass before it
     * stores the adapter.
     */
    private ProfileHolders(View v) {
        super(v);
    }

    public ProfileHolders(ViewGroup parent, final ApiViewAdapter adapter) {
        // With a null parent nothing is inflated and the holder is built around a null view.
        this(parent == null ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_v4_profile, parent, false)
        );
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean hasFocus) {
        TextView text = (TextView) itemView.findViewById(R.id.name);
        CircleImageView img = itemView.findViewById(R.id.igView);
        // Focused: the tile grows 5% over 100 ms and gets a 2-unit border scaled by
        // GlobalVar.scaleVal, full opacity and light text. Unfocused: the tile returns to natural
        // size with no border, half opacity and dim gray text, so the two branches must stay
        // mirror images.
        if (hasFocus) {
            itemView.animate().setDuration(100).scaleX(1.05f).scaleY(1.05f);
            img.setBorderWidth(GlobalVar.scaleVal(2));
            img.setAlpha(1.0f);
            text.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            itemView.animate().setDuration(100).scaleX(1f).scaleY(1f);
            img.setBorderWidth(GlobalVar.scaleVal(0));
            img.setAlpha(0.5f);
            text.setTextColor(Color.parseColor("#606060"));
        }
    }

    @Override
    public void draw(JObject item) {
        // The base holder receives the item before this holder reads its fields.
        super.draw(item);
        Profiles.Profile profile;
        // Both item types end in a Profile whose name is displayed. For a wrapper, the wrapper's
        // name is written into the inner profile object, so that object is changed.
        if (item instanceof Profiles.Profile) {
            profile = (Profiles.Profile) item;
            profile.name = profile.name;
        } else {
            // Any item that is not a Profile is cast to Profiles here.
            Profiles profiles = (Profiles) item;
            profile = profiles.profile;
            profile.name = profiles.name;
        }

        ImageView imageView = itemView.findViewById(R.id.igView);
        // A Profile item is checked by numeric id: -1 shows the select drawable, 0 the add
        // drawable, and any other id loads the icon.
        if (item instanceof Profiles.Profile) {
            if (((Profiles.Profile) item).id == -1)
                imageView.setImageResource(R.drawable.select);
            else if (((Profiles.Profile) item).id == 0)
                imageView.setImageResource(R.drawable.add);
            else {
                String ig = profile.icon;
                Log.i(TAG, "profile img:" + ig);
                Picasso.get().load(ig).into(imageView);
            }
        } else
            switch (((Profiles) item).getStrId()) {
                case "0":
                    imageView.setImageResource(R.drawable.add);
                    break;
                case "-1":
                    imageView.setImageResource(R.drawable.select);
                    break;
                case "-2":
                    imageView.setImageResource(R.drawable.selectsave);
                    break;
                default:
                    String ig = profile.icon;
                    Log.i(TAG, "profile img:" + ig);
                    try {
                        Picasso.get().load(ig).into(imageView);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        ((TextView) itemView.findViewById(R.id.name)).setText(profile.name);

    }

}
