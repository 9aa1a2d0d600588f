/*
 * Shows one named item as a text label in a list. The label animates between two sizes on focus
 * change, and the row is marked selected when its id matches the adapter's selectID. The ViewGroup
 * constructor inflates holder_ch_caps and keeps the adapter, which updateState reads. draw binds
 * the item, stores its id and sets the label.
 */
package ag.tv.a24h.v3.Holders;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChartersKeys extends JViewHolder {
    /**
     * r is static, so the assignment in the View constructor replaces this value for the whole
     * class as soon as any instance is built.
     */
    protected static int r = R.layout.holder_ch_caps;
    public long mItemId = -1;
    int height;

    public ChartersKeys(View itemView) {
        super(itemView);
        // The ViewGroup constructor also runs this line, so every construction sets r to
        // catalog_item.
        r = R.layout.catalog_item;
    }

    public ChartersKeys(ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_ch_caps, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus){
        // sizes are in hundredths of a pixel
        final int SizeMax = GlobalVar.scaleVal(2000);
        final int SizeMin = GlobalVar.scaleVal(1600);

        // Gaining focus animates SizeMin up to SizeMax, and losing focus animates back down.
        int nStart = (!hasFocus)?SizeMin:SizeMax;
        int i = (!hasFocus)?SizeMax:SizeMin;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);

        ValueAnimator va = ValueAnimator.ofInt(i, nStart);
        va.setDuration(100);
        final int pdm = GlobalVar.scaleVal(600);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Values are hundredths of a pixel, and integer division truncates them, so 1650
                // gives 16 px.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX,value/100);

                // If scaleVal returned its input, 1600 would give 16 px text with round(600/100)=6
                // px padding, and 2000 would give 20 px text with 2 px padding.
                int pd = Math.round(GlobalVar.scaleVal(pdm-(value-SizeMin)) / 100f);

                tName.setPadding(pd,pd,pd,pd);
            }
        });
        va.start();

    }

    public void updateState(){
        // With no bound data the selected flag is left untouched.
        if (null != data()){
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    public void draw(JObject aObj){
        // The id is recorded before super.draw so the field matches the item being bound.
        mItemId = aObj.getId();
        super.draw(aObj);

        JObject obj = aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

    }
}
