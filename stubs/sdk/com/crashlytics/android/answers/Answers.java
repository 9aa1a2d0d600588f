// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, legacy Fabric repository, not
// served here). Only the members the app calls; events are logged, nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.services.common.Crash;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    private void log(AnswersEvent<?> event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logRating(RatingEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void onException(Crash.FatalException exception) {
        Log.i(TAG, "exception: " + exception.getMessage());
    }
}
