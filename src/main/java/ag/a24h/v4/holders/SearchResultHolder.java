/*
 * Binds one search hit to a row view. A hit holding a program shows its image, name and an archive
 * label; a hit holding a video shows its source name, title and image. When both are present, the
 * video block runs second and overwrites the shared views. Images load asynchronously, either
 * through Picasso or, for one video source, through a DownloadBitmapTask whose callback also
 * paints plain and blurred backgrounds. action sends an "event" broadcast through the global
 * context.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SearchResultHolder extends JViewHolder {

    public final static String TAG = SearchResultHolder.class.getSimpleName();
    /**
     * The layout id; the two-argument constructor inflates this same layout by id.
     */
    protected static int r = R.layout.holder_v4_search_item;

    protected DownloadImageTask dit;
    public JViewHolder obj;

    public SearchResultHolder(View v) {
        super(v);
    }

    public SearchResultHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent hands a null view to the superclass instead of inflating anything.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_search_item, parent, false));

        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Both branches set the background and the name colour, so the row always ends in a
        // consistent light or dark state: light with dark text when focused, dark with light text
        // otherwise.
        if (focus) {
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#212121"));
        } else {
            itemView.setBackgroundColor(Color.parseColor("#212121"));
            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject o) {
        super.draw(o);

        // The cast means draw must only receive SearchResult objects.
        SearchResult s = (SearchResult) o;

        if (s.program != null) {
            Program obj = s.program;
            ImageView eIer = itemView.findViewById(R.id.igView);
            String simg = obj.getImage();
            if (simg != null && !simg.equals("")) {

                // The integer maths gives 250 * 74 / 100 = 185 before scaling, so the request asks
                // for a scaled 185 by 120 cropped image.
                simg += "?w=" + GlobalVar.scaleVal(250 * 74 / 100) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                Log.i(TAG, "img:" + simg);
                Picasso.get().load(simg).into(eIer);

            }
            TextView eTv = itemView.findViewById(R.id.guideName);
            eTv.setText(obj.name);

            eTv = itemView.findViewById(R.id.guideType);
            // The label text comes from a string resource, read through the view's context.
            eTv.setText(eTv.getContext().getText(R.string.label_archive));
        }

        if (s.video != null) {
            Video obj = s.video;

            ((TextView) itemView.findViewById(R.id.guideType)).setText(obj.source.name);

            ImageView eIer = itemView.findViewById(R.id.igView);
            String simg = obj.getImage();

            // Source id 2 takes the bitmap path, which passes the URL to the task without a size
            // suffix.
            if (obj.source.id == 2) {
                DownloadBitmapTask downloader = new DownloadBitmapTask(eIer, new DownloadBitmapTask.Loader() {
                    @Override
                    public void onLoad(Bitmap image) {
                        if (image != null) {

                            // The unblurred bitmap is set first, so the background still has an
                            // image if the blur below throws.
                            BitmapDrawable ob = new BitmapDrawable(itemView.getResources(), image);
                            itemView.findViewById(R.id.backGround).setBackgroundDrawable(ob);
                            try {
                                // The blur runs with radius argument 2; its result replaces the
                                // plain background.
                                Bitmap out = BlurBuilder.blur(itemView.getContext(), image, 2);
                                BitmapDrawable ob2 = new BitmapDrawable(itemView.getResources(), out);

                                itemView.findViewById(R.id.backGround).setBackgroundDrawable(ob2);

                            } catch (Exception e) {
                                Log.i(TAG, e.getMessage());
                            }
                        }
                    }
                });
                downloader.execute(simg);
            } else if (simg != null && !simg.equals("")) {

                simg += "?w=" + GlobalVar.scaleVal(250 * 74 / 100) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                Picasso.get().load(simg).into(eIer);

            }

            if (simg != null && !simg.equals("")) {

                Log.i(TAG, "img:" + simg);
                Picasso.get().load(simg).into(eIer);

            }
            TextView eTv = itemView.findViewById(R.id.guideName);
            eTv.setText(obj.name);

        }
    }

    /**
     * The id is attached as "value" only when it is zero or more, so passing -1 sends the action
     * on its own.
     */
    protected void action(String action, long id) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (id >= 0)
            intent.putExtra("value", id);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }
}
