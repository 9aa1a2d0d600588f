/*
 * Binds a SearchResult to a search card that shows either an archived program or a video, each
 * with an image, a name and a type line. onCreateViewHolder inflates the card and stores two theme
 * colors in fields that every card bound by this presenter shares. onBindViewHolder fills the card
 * from whichever part of the result is set. If both parts are set, the video's values overwrite
 * the program's. It also installs a focus listener that swaps those two colors between the card
 * background and the name text.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.Video;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class SearchResultPresenter extends Presenter {
    private static final String TAG = "SearchResultPresenter";
    private int text_color, text_color_focus;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View template = inflater.inflate(R.layout.holder_v4_search_item, viewGroup, false);
        // These fields are refreshed on each new holder and read later by the focus listener in
        // every bound card.
        text_color = template.getResources().getColor(R.color.settings_text_color);
        text_color_focus = template.getResources().getColor(R.color.settings_text_color_focus);
        return new ViewHolder(template);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        SearchResult result = (SearchResult) item;

        final View view = viewHolder.view;

        if (result.program != null) {
            Program program = result.program;
            ImageView imageView = view.findViewById(R.id.igView);
            String sImage = program.getImage();
            // Sizing parameters are appended only to a non-empty link. With no image, the pending
            // load is cancelled and the image cleared, so a recycled card does not keep the
            // previous result's picture.
            if (sImage != null && !sImage.equals("")) {
                sImage = sImage + "?w=" + GlobalVar.scaleVal(185) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                Log.i(TAG, "img:" + sImage);
                Picasso.get().load(sImage).into(imageView);
            } else {
                Picasso.get().cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
            TextView guidName = view.findViewById(R.id.guideName);
            guidName.setText(program.name);
            ((TextView) view.findViewById(R.id.guideType)).setText(guidName.getContext().getText(R.string.label_archive));
        }

        if (result.video != null) {
            Video video = result.video;
            ((TextView) view.findViewById(R.id.guideType)).setText(video.source.name);

            ImageView imageView = view.findViewById(R.id.igView);
            String sImage = video.getImage();

            // Source id 2 images go through DownloadBitmapTask, whose callback also paints the
            // card background while the card still shows this result.
            view.setTag(R.id.backGround, result);
            if (video.source.id == 2) {
                new DownloadBitmapTask(imageView, (bitmap -> {
                    if (bitmap != null && view.getTag(R.id.backGround) == result) {
                        view.findViewById(R.id.backGround).setBackground(new BitmapDrawable(view.getResources(), bitmap));
                        // The plain bitmap is set first, so if blurring throws, the card keeps an
                        // unblurred background and the error is only logged.
                        try {
                            Bitmap blurred = BlurBuilder.blur(view.getContext(), bitmap, 2);
                            view.findViewById(R.id.backGround).setBackground(new BitmapDrawable(view.getResources(), blurred));
                        } catch (Exception error) {
                            Log.i(TAG, "error:" + error.getMessage());
                        }
                    }
                })).execute(sImage);
            } else {
                sImage = sImage + "?w=" + GlobalVar.scaleVal(185) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                Picasso.get().load(sImage).into(imageView);
            }

            // For source id 2 with a non-empty link, the sized image is also requested through
            // Picasso into the same image view.
            if (video.source.id == 2 && sImage != null && !sImage.equals("")) {
                sImage = sImage + "?w=" + GlobalVar.scaleVal(185) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                Log.i(TAG, "img:" + sImage);
                Picasso.get().load(sImage).into(imageView);
            }
            ((TextView) view.findViewById(R.id.guideName)).setText(video.name);
        }

        // Binding replaces any listener from an earlier bind. The colors are inverted on focus:
        // the background takes text_color and the name takes text_color_focus, and both swap back
        // when focus leaves.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                view.setBackgroundColor(text_color);
                ((TextView) view.findViewById(R.id.guideName)).setTextColor(text_color_focus);
            } else {
                view.setBackgroundColor(text_color_focus);
                ((TextView) view.findViewById(R.id.guideName)).setTextColor(text_color);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
