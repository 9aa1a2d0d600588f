package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

/**
 * Order part of a purchase sent to the Sber assistant ("order" of the buy parameters).
 */
public class OrderInfo extends DataObject {
}
