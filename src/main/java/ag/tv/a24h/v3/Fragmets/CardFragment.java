/*
 * Shows the details of one product. On a "product" event it clears its text views and loads that
 * product with Product.LoadOne. onLoad fills in the name, a ratings line, a production line, the
 * short description and a credits block, each built as HTML and rendered with Html.fromHtml.
 * product_id holds the most recently requested id and decides which loaded result is shown.
 */
package ag.tv.a24h.v3.Fragmets;

import ag.common.models.JObject;
import ag.common.models.Product;
import ag.tv.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

public class CardFragment extends BaseFragment implements JObject.LoaderOne {
    protected static String TAG = CardFragment.class.getSimpleName();

    protected Product nCurrentProduct;
    protected TextView prodName;
    protected TextView prodDescription;
    protected TextView prodActers;
    protected long product_id = 0;

    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "product":
                // Repeating the same id does nothing, so announcing the current product again
                // triggers no reload.
                if (product_id != value) {
                    product_id = value;
                    prodName.setText("");
                    prodDescription.setText("");
                    prodActers.setText("");
                    ((TextView) mMainView.findViewById(R.id.prodProp)).setText("");
                    ((TextView) mMainView.findViewById(R.id.prodProd)).setText("");
                    Product.LoadOne(value, this);
                }
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_card, container, false);
        prodName = (TextView) mMainView.findViewById(R.id.prodName);
        prodDescription = (TextView) mMainView.findViewById(R.id.prodDesc);
        prodActers = (TextView) mMainView.findViewById(R.id.prodActers);
        return mMainView;
    }

    @Override
    public void onLoad(Serializable product) {
        nCurrentProduct = (Product) product;
        // A response for an id other than the latest request is stored but not shown, so a slow
        // load cannot overwrite a newer product.
        if (product_id == nCurrentProduct.getId()) {
            prodName.setText(nCurrentProduct.name);

            // Each part is prefixed with ", " and the leading separator is cut off below. Age 16
            // and year 2010 build ", 16+, 2010" plus a fixed suffix, which becomes "16+, 2010"
            // plus the suffix; with no parts the string stays empty.
            String prop = "";
            if (nCurrentProduct.age > 0) {
                prop += ", " + nCurrentProduct.age + "+";
            }
            if (nCurrentProduct.year > 0) {
                prop += ", " + nCurrentProduct.year + "\u0433";
            }
            if (nCurrentProduct.imdb > 0) {
                // Ratings are stored in thousandths, so 7450 is shown as 7.45.
                prop += ", <b>IMDB</b>: " + nCurrentProduct.imdb / 1000F;
            }
            if (nCurrentProduct.kinopoisk > 0) {
                prop += ", <b>" + "\u041A\u0438\u043D\u043E\u041F\u043E\u0438\u0441\u043A" + "</b>: " + nCurrentProduct.kinopoisk / 1000F;
            }
            if (prop.length() < 2) {
                prop = "";
            } else {
                prop = prop.substring(2);
            }
            ((TextView) mMainView.findViewById(R.id.prodProp)).setText(Html.fromHtml(prop));

            String prodProd = "";
            // The country label and name come first, and the production name is appended after a
            // comma. Without a country, production stands alone under the same label. trim removes
            // the trailing space left after the country name.
            if (nCurrentProduct.country.getId() > 0) {
                prodProd += "<b>" + "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0441\u0442\u0432\u043E" + "</b>: " + "<i>" + nCurrentProduct.country.name + "</i> ";
                if (nCurrentProduct.production.getId() > 0) {
                    prodProd += ", " + "<i>" + nCurrentProduct.production.name + "</i>";
                }
            } else {
                if (nCurrentProduct.production.getId() > 0) {
                    prodProd += "<b>" + "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0441\u0442\u0432\u043E" + "</b>: " + "<i>" + nCurrentProduct.production.name + "</i>";
                }
            }
            ((TextView) mMainView.findViewById(R.id.prodProd)).setText(Html.fromHtml(prodProd.trim()));

            String text = nCurrentProduct.descshort;
            prodDescription.setText(Html.fromHtml(text));
            text = "";

            String rg = nCurrentProduct.list(10);
            if (rg.length() > 0) {
                text = "<b>" + "\u0420\u0435\u0436\u0438\u0441\u0435\u0440" + "</b>: " + "<i>" + rg + "</i><br/>\n" + text;
            }
            String act = nCurrentProduct.list(3);
            if (act.length() > 0) {
                text = "<b>" + "\u0410\u043A\u0442\u0435\u0440\u044B" + "</b>: " + "<i>" + act + "</i><br/>\n" + text;
            }
            String prd = nCurrentProduct.list(26);
            if (prd.length() > 0) {
                text = "<b>" + "\u041F\u0440\u043E\u0434\u044E\u0441\u0435\u0440" + "</b>: " + "<i>" + prd + "</i><br/>\n" + text;
            }
            prodActers.setText(Html.fromHtml(text.trim()));
        }
    }

}
