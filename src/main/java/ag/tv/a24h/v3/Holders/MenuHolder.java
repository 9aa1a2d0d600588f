/*
 * Shows one menu entry as a text label that animates between two sizes on focus change. The row is
 * marked selected when the entry's id matches the adapter's selectID. The ViewGroup constructor
 * inflates holder_menu and keeps the adapter for updateState. draw records the id and writes the
 * name into two text views.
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

public class MenuHolder extends JViewHolder {
    /**
     * Class-wide layout id, shared by every MenuHolder.
     */
    protected static int r = R.layout.holder_menu;
    public long mItemId = -1;
    int height;

    public MenuHolder(View itemView) {
        super(itemView);
    }

    public MenuHolder(ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_menu, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus){
        // sizes are in hundredths of a pixel
        final int SizeMax = GlobalVar.scaleVal(4000);
        final int SizeMin = GlobalVar.scaleVal(3200);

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
                // Hundredths of a pixel are truncated to whole pixels, so 3250 gives 32 px.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX,value/100);

                // If scaleVal returned its input, 3200 would give 6 px and 4000 would give
                // round(-200/100)=-2, which Math.max raises to 0. Padding therefore never goes
                // negative for the larger text.
                int pd = Math.max(0, Math.round(GlobalVar.scaleVal(pdm-(value-SizeMin)) / 100f));

                tName.setPadding(pd,pd,pd,pd);
            }
        });
        va.start();

    }

    public void updateState(){
        // Without bound data the selected flag keeps its previous value.
        if (null != data()){
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    public void draw(JObject aObj){
        // Recorded before super.draw binds the entry.
        mItemId = aObj.getId();
        super.draw(aObj);

        JObject obj = aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

        TextView tName2 = (TextView)itemView.findViewById(R.id.catName2);
        // The same name goes into catName2, so both labels always show identical text.
        tName2.setText(obj.name);

    }
}
