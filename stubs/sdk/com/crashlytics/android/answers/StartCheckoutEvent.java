// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, legacy Fabric repository, not
// served here). Only the members the app calls; events are logged, nothing is sent.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {

    public StartCheckoutEvent putTotalPrice(BigDecimal price) {
        return put("totalPrice", price);
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public StartCheckoutEvent putItemCount(int count) {
        return put("itemCount", count);
    }
}
