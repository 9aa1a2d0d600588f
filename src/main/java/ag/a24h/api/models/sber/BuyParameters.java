package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Parameters of a purchase by card sent to the Sber assistant.
 */
public class BuyParameters extends DataObject {

    @SerializedName("card")
    public CardInfo card;

    @SerializedName("order")
    public OrderInfo order;

    public BuyParameters(CardInfo card, OrderInfo order) {
        this.card = card;
        this.order = order;
    }
}
