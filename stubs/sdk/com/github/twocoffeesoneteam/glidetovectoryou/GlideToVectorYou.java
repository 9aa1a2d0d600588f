// Stand-in for GlideToVectorYou (JitPack only, not served here). Only the members the app calls:
// a Glide request for a PictureDrawable that reports to the listener. The SVG decoder of the real
// library is not part of it, so an SVG that Glide cannot decode ends in onLoadFailed.
package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class GlideToVectorYou {
    private Context context;
    private GlideToVectorYouListener listener;

    private GlideToVectorYou() {
    }

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        this.context = context;
        return this;
    }

    public GlideToVectorYou withListener(GlideToVectorYouListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder<PictureDrawable> getRequestBuilder() {
        return Glide.with(context).as(PictureDrawable.class).listener(new RequestListener<PictureDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
                if (listener != null)
                    listener.onLoadFailed();
                return false;
            }

            @Override
            public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null)
                    listener.onResourceReady();
                return false;
            }
        });
    }
}
