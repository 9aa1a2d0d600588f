/*
 * Shows the details card of one serial: its name, an age and year line, and an HTML description.
 * It reacts to the "serials" event carrying a serial id, clears the text fields, fetches the
 * serial with VodSerials.get and fills the card in show.
 */
package ag.tv.a24h.v3.amedia;

import ag.common.models.VodSerials;
import ag.tv.a24h.R;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AmediaCardFragment extends BaseFragment {

    protected long product_id = 0;

    protected TextView prodName;
    protected TextView prodDescription;
    protected TextView prodActers;

    protected VodSerials Serials;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_amedia_card, container, false);

        prodName = mMainView.findViewById(R.id.prodName);
        prodDescription = mMainView.findViewById(R.id.prodDesc);
        prodActers = mMainView.findViewById(R.id.prodActers);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action){
            case "serials" :
                // Receiving the same id again does nothing, so a card already showing that serial
                // is not cleared and redrawn.
                if(product_id != value) {
                    product_id = value;
                    prodName.setText("");
                    prodDescription.setText("");
                    prodActers.setText("");
                    ((TextView)mMainView.findViewById(R.id.prodProp)).setText("");
                    ((TextView)mMainView.findViewById(R.id.prodProd)).setText("");

                    Serials = VodSerials.get(value);
                    show();
                }
                break;
        }
    }

    protected void show(){
        prodName.setText(Serials.name);

        String prop = "";
        // Each part is prefixed with ", " and the first prefix is cut off afterwards: age 16 with
        // no year gives ", 16+" and then "16+"; with neither value set the string stays empty.
        if(Serials.age > 0) prop += ", " + Serials.age +"+";
        if(Serials.year > 0) prop += ", " + Serials.year +"г";
        if(prop.length() < 2) prop = "";
        else prop = prop.substring(2);
        ((TextView)mMainView.findViewById(R.id.prodProp)).setText(Html.fromHtml(prop));

        String text = Serials.description;
        // The description is parsed as HTML, so any markup in it renders as styled text rather
        // than raw tags.
        prodDescription.setText(Html.fromHtml(text));
    }
}
