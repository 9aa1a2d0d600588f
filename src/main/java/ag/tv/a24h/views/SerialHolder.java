/*
 * Binds one serial to a card: draw stores the record, writes its name and starts a download of a
 * resized 16:9 picture, while focus animates the picture's padding. The dit field links successive
 * draws of a reused holder, since each draw cancels the task left by the one before it before
 * starting its own.
 */
package ag.tv.a24h.views;

import ag.common.models.JObject;
import ag.common.models.VodSerials;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Card of an Amedia serial: its 16:9 picture and name. The picture grows a little while the
 * card has focus.
 */
public class SerialHolder extends JViewHolder {
    public static final String TAG = SerialHolder.class.getSimpleName();

    public VodSerials obj;
    protected DownloadImageTask dit;

    public SerialHolder(View itemView) {
        super(itemView);
    }

    public SerialHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_amedia_serial, viewGroup, false));
        adapter = own;
    }

    @Override
    public void focus(boolean hasFocus) {
        final ImageView imageView = itemView.findViewById(R.id.serialImage);
        float scale = itemView.getResources().getDisplayMetrics().density;
        // With a density of 2, max is 20 px and min is 4 px of side padding.
        int max = Math.round(10f * scale);
        int min = Math.round(2f * scale);
        // Padding shrinks on focus, so the picture grows inside the card.
        ValueAnimator va = ValueAnimator.ofInt(hasFocus ? max : min, hasFocus ? min : max);
        va.setDuration(250);
        va.addUpdateListener(animation -> {
            int w = (Integer) animation.getAnimatedValue();
            // Vertical padding keeps the 16:9 ratio of the side padding: 20 px at the sides gives
            // 20*9/16 = 11 px (integer division) at top and bottom.
            int h = w * 9 / 16;
            imageView.setPadding(w, h, w, h);
        });
        va.start();
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (VodSerials) aObj;

        TextView tName = itemView.findViewById(R.id.serialName);
        tName.setText(obj.name);

        final ImageView imageView = itemView.findViewById(R.id.serialImage);
        // A serial with no 16:9 picture gets an empty URL, so the card stays blank and no download
        // starts.
        String url = obj.img16x9 == null ? "" : obj.img16x9.url;
        // The previous card's picture goes, and its download is dropped, when the holder is reused.
        imageView.setImageDrawable(null);
        if (dit != null) {
            dit.cancel(true);
            dit = null;
        }
        if (url != null && !url.isEmpty()) {
            int w = GlobalVar.scaleVal(240);
            int h = w * 9 / 16;
            // Every "/res/" segment gets the size put in front of it: for w = 240, h = 135, and
            // ".../res/a.jpg" becomes ".../resize/240x135/res/a.jpg".
            String sImg = url.replace("/res/", "/resize/" + w + "x" + h + "/res/");
            Log.i(TAG, "img:" + sImg);
            // The id is captured so that a picture arriving after the holder was redrawn with
            // another serial is not shown on it.
            final long id = obj.getId();
            dit = new DownloadImageTask(imageView, new DownloadImageTask.Loader() {
                @Override
                public void onLoad(ImageView bmImage) {
                    if (obj != null && obj.getId() == id)
                        imageView.setImageDrawable(bmImage.getDrawable());
                }
            });
            dit.execute(sImg);
        }
    }
}
