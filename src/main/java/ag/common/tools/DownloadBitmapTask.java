package ag.common.tools;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * DownloadImageTask with a Loader that receives the bitmap itself: the download runs off the main
 * thread, a given ImageView shows the result as DownloadImageTask does, then the Loader gets the
 * bitmap, or null when the download or decoding failed. A cancelled task calls neither.
 */
public class DownloadBitmapTask extends DownloadImageTask {

    public static final String TAG = "DownloadBitmapTask";

    public interface Loader {
        void onLoad(Bitmap bitmap);
    }

    private final Loader mLoader;

    public DownloadBitmapTask(ImageView imageView, Loader loader) {
        super(imageView);
        mLoader = loader;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (mLoader != null)
            mLoader.onLoad(result);
    }
}
