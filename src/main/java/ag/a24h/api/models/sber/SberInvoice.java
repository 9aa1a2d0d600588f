package ag.a24h.api.models.sber;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Parameters of a purchase by an invoice that the backend made for the Sber assistant.
 */
public class SberInvoice extends DataObject {

    @SerializedName("invoice_id")
    public int invoiceId;

    public SberInvoice(int invoiceId) {
        this.invoiceId = invoiceId;
    }
}
