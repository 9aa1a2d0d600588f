// Stand-in for GlideToVectorYou (JitPack only, not served here). Only the members the app calls.
package com.github.twocoffeesoneteam.glidetovectoryou;

public interface GlideToVectorYouListener {
    void onLoadFailed();

    void onResourceReady();
}
