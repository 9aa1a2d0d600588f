/*
 * Downloads one image off the UI thread, decodes it into a bitmap and shows it. The image goes
 * first into the view held weakly, then into the strongly held view when present, and then the
 * optional Loader is notified. Only the two-argument constructor sets the strong view and the
 * Loader.
 */
package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public static final String TAG = "DownloadImageTask";

	public interface Loader {
		public void onLoad(ImageView bmImage);
	}

	ImageView bmImage;
	/**
	 * The weak reference lets the view be collected if the task outlives it.
	 */
	private final WeakReference<ImageView> viewReference;
	private DownloadImageTask.Loader mLoader = null;

	public DownloadImageTask(ImageView bmImage) {
		viewReference = new WeakReference<ImageView>(bmImage);
	}

	public DownloadImageTask(ImageView bmImage, DownloadImageTask.Loader _loader) {
		this.bmImage = bmImage;
		viewReference = new WeakReference<ImageView>(bmImage);
		this.mLoader = _loader;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL is used; any further arguments are ignored.
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		try (InputStream in = new URL(urldisplay).openStream()) {
			mIcon11 = BitmapFactory.decodeStream(in);
		} catch (Exception | OutOfMemoryError e) {
			Log.i(TAG, "out of memory");
			// Any exception or OutOfMemoryError yields a null result.
			mIcon11 = null;
		}
		return mIcon11;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		ImageView iv = viewReference.get();
		if (iv != null) {
			// A null result is still set here, which clears the view's image.
			iv.setImageBitmap(result);
		}

		// bmImage is only set by the two-argument constructor
		if (result != null && bmImage != null){
			bmImage.setImageBitmap(result);
		}
		if (mLoader != null) {
			// Runs even when decoding failed.
			mLoader.onLoad(bmImage);
		}

	}
}
