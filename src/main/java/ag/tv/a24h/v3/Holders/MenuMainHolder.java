/*
 * Shows one main-menu entry as a text label that grows on focus and shrinks when focus leaves,
 * over 100 ms. The row is marked selected when the entry's id equals the adapter's selectID. The
 * ViewGroup constructor inflates holder_menu_main and stores the adapter that updateState reads.
 * draw records the entry's id and writes its name into the label.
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

public class MenuMainHolder extends JViewHolder {
    /**
     * Static layout id, common to the whole class.
     */
    protected static int r = R.layout.holder_menu_main;
    public long mItemId = -1;

    public MenuMainHolder(View itemView) {
        super(itemView);
    }

    public MenuMainHolder(ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_menu_main, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus){
        // sizes are in hundredths of a pixel
        final int SizeMax = GlobalVar.scaleVal(3000);
        final int SizeMin = GlobalVar.scaleVal(2600);

        // Gaining focus animates SizeMin up to SizeMax, and losing focus animates back down.
        int nStart = (!hasFocus)?SizeMin:SizeMax;
        int i = (!hasFocus)?SizeMax:SizeMin;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);

        ValueAnimator va = ValueAnimator.ofInt(i, nStart);
        va.setDuration(100);
        // pdm equals the size range, so before the second scaleVal the padding term runs from pdm
        // at SizeMin down to exactly 0 at SizeMax.
        final int pdm = SizeMax - SizeMin;
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Integer division turns hundredths into whole pixels, so 2650 gives 26 px.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX,value/100);

                // If scaleVal returned its input, 2600 would give 26 px text with round(400/100)=4
                // px padding, and 3000 would give 30 px text with 0 px padding.
                int pd = Math.round(GlobalVar.scaleVal(pdm-(value-SizeMin)) / 100f);

                tName.setPadding(pd,pd,pd,pd);
            }
        });
        va.start();

    }

    public void updateState(){
        // Nothing changes when no data is bound.
        if (null != data()){
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    public void draw(JObject aObj){
        // The id is stored before the base class binds the entry.
        mItemId = aObj.getId();
        super.draw(aObj);

        JObject obj = aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

    }
}
