// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, legacy Fabric repository, not
// served here). Only the members the app calls; events are logged, nothing is sent.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public AddToCartEvent putItemName(String name) {
        return put("itemName", name);
    }

    public AddToCartEvent putItemType(String type) {
        return put("itemType", type);
    }

    public AddToCartEvent putItemId(String id) {
        return put("itemId", id);
    }
}
