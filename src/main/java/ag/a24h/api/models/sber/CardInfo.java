package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

/**
 * Card part of a purchase sent to the Sber assistant ("card" of the buy parameters).
 */
public class CardInfo extends DataObject {
}
