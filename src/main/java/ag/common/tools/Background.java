package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * Glide target for a bitmap that is used off-view, for example as a view background. Subclasses
 * implement onResourceReady and may override onLoadFailed.
 */
public abstract class Background extends CustomTarget<Bitmap> {

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // The bitmap is handed over in onResourceReady and not kept here, so there is nothing to
        // release when Glide clears the request.
    }
}
