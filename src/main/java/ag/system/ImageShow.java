/*
 * Builds an image load for one URL from fluent options (fade, error image, priority) and sends it
 * to Picasso or Glide, delivering the result either into an ImageView or to a caller-supplied
 * target or callback. The setters only record state in fields, so they must be chained before
 * into(), which reads that state once when it starts the request. usePicasso() returns false, so
 * every into() call runs its Glide branch. Fade and priority are read only by the Picasso
 * branches. Both into() variants are marked @UiThread and must be called from the main thread.
 */
package ag.system;

import ag.common.tools.Background;
import ag.common.tools.WinTools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class ImageShow {
    protected static final String TAG = ImageShow.class.getSimpleName();
    private final String url;
    private boolean fade = true;
    /**
     * Error drawable used by the Picasso branches and by the Glide callback branch; null means
     * none was set.
     */
    private Drawable drawableError = null;
    /**
     * Error resource id for the Glide requests; the callback branch treats 0 as not set.
     */
    private int resDrawableError = 0;
    private Picasso.Priority priority = Picasso.Priority.NORMAL;

    public ImageShow(String urls) {
        this.url = urls;
    }

    /**
     * Static entry point for a fluent chain, e.g. ImageShow.load(url).error(res).into(view).
     */
    public static ImageShow load(String url) {
        return new ImageShow(url);
    }

    /**
     * Delivers a decoded Bitmap to the target instead of a view; on the Glide branch onPrepareLoad
     * is never called and the failure exception is always null.
     */
    @UiThread
    public void into(@NonNull ISTarget isTarget) {
        if (usePicasso()) {
            RequestCreator r = Picasso.get().load(url).priority(priority);
            if (!fade)
                r = r.noFade();

            if (drawableError != null)
                r = r.error(drawableError);

            r.into(new com.squareup.picasso.Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    isTarget.onBitmapLoaded(bitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    isTarget.onBitmapFailed(e, errorDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    isTarget.onPrepareLoad(placeHolderDrawable);
                }
            });
        } else {
            // Uses the context held by WinTools instead of a view's, since there is no view to
            // take one from.
            RequestBuilder request = Glide.with(WinTools.getContext()).
                    asBitmap().
                    load(url).
                    error(resDrawableError);

            request.into(new Background() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    isTarget.onBitmapLoaded(resource);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    isTarget.onBitmapFailed(null, errorDrawable);
                }

            });
        }
    }

    /**
     * With a null callback, the Glide branch loads straight into the view.
     */
    @UiThread
    public void into(@NonNull ImageView imageView) {
        into(imageView, null);
    }

    /**
     * Without a callback Glide loads the URL into the view's image; with a callback it loads a
     * Bitmap that becomes the view's background, and then reports success or failure.
     */
    @UiThread
    public void into(@NonNull ImageView targetView, final ISCallback callback) {
        if (usePicasso()) {
            RequestCreator r = Picasso.get().load(url).priority(priority);
            if (!fade)
                r = r.noFade();

            if (drawableError != null)
                r = r.error(drawableError);
            r.into(targetView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // The callback is optional here, so each call is guarded.
                    if (callback != null)
                        callback.onSuccess();
                }

                @Override
                public void onError(Exception e) {
                    // Reports the configured error drawable, not whatever Picasso actually
                    // displayed.
                    if (callback != null)
                        callback.onError(e, drawableError);
                }
            });

        } else {
            // Glide.with throws these exceptions when the view's activity is already destroyed;
            // the load is then skipped and only logged.
            if (callback == null) {
                try {
                    RequestBuilder request = Glide.with(targetView.getContext()).
                            load(url).
                            error(resDrawableError);
                    request.into(targetView);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Log.i(TAG, "IllegalArgumentException | IllegalStateException", e);
                }
            } else {
                try {
                    RequestBuilder request = Glide.with(targetView.getContext()).
                            asBitmap().
                            load(url).
                            error(resDrawableError).
                            error(drawableError);
                    request.into(new Background() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            BitmapDrawable bd = new BitmapDrawable(targetView.getContext().getResources(), resource);
                            // The bitmap is set as the background rather than the image source, so
                            // an existing src drawable still draws over it.
                            targetView.setBackground(bd);
                            callback.onSuccess();
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // The callback is told first, then the error image is applied; if both
                            // error forms are set, the resource is applied last and stays visible.
                            callback.onError(new Exception("error load image"), errorDrawable);
                            if (errorDrawable != null) {
                                targetView.setImageDrawable(errorDrawable);
                            }
                            if (resDrawableError != 0) {
                                targetView.setImageResource(resDrawableError);
                            }
                        }

                    });
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Log.i(TAG, "IllegalArgumentException | IllegalStateException", e);
                    // Setup failures still reach the callback, so a caller waiting on it is not
                    // left without a result.
                    callback.onError(e, drawableError);
                }
            }
        }
    }

    public ImageShow noFade() {
        this.fade = false;
        return this;
    }

    /**
     * Pass 0 to clear it; the callback branch skips the resource when the id is 0.
     */
    public ImageShow error(int drawable) {
        this.resDrawableError = drawable;
        return this;
    }

    public ImageShow error(Drawable drawable) {
        this.drawableError = drawable;
        return this;
    }

    public ImageShow priority(Picasso.Priority priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Chooses the loading library for both into() variants; false selects Glide.
     */
    private boolean usePicasso() {
        return false;
    }

    /**
     * Bitmap-level receiver used by into(ISTarget).
     */
    public interface ISTarget {
        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapFailed(Exception e, Drawable errorDrawable);

        void onPrepareLoad(Drawable placeHolderDrawable);
    }

    /**
     * Completion listener for into(ImageView, ISCallback); errorDrawable may be null when no error
     * image was set.
     */
    public interface ISCallback {
        void onSuccess();

        void onError(Exception e, Drawable errorDrawable);
    }
}
