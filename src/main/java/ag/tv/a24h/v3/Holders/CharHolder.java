/*
 * Shows one named item as a text label in a list. The label grows or shrinks in a short animation
 * when focus changes, and the row is marked selected when its id matches the adapter's selectID.
 * The ViewGroup constructor inflates holder_ch and stores the owning adapter, which updateState
 * reads. draw binds the item and records its id.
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

public class CharHolder extends JViewHolder {
    /**
     * Static layout id shared by every CharHolder instance.
     */
    protected static int r = R.layout.holder_ch;
    public long mItemId = -1;

    /**
     * Every other constructor ends up here, so all construction paths go through super with the
     * given view.
     */
    public CharHolder(View itemView) {
        super(itemView);
    }

    public CharHolder(ViewGroup viewGroup, ApiViewAdapter own){
        // Inflating with attachToRoot false uses the parent only for layout parameters and leaves
        // adding the view to the list itself.
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_ch, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus){
        // sizes are in hundredths of a pixel
        final int SizeMax = GlobalVar.scaleVal(2400);
        final int SizeMin = GlobalVar.scaleVal(2000);

        // Gaining focus animates SizeMin up to SizeMax, and losing focus animates back down.
        int nStart = (!hasFocus)?SizeMin:SizeMax;
        int i = (!hasFocus)?SizeMax:SizeMin;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);

        ValueAnimator va = ValueAnimator.ofInt(i, nStart);
        va.setDuration(100);
        final int pdm = GlobalVar.scaleVal(400);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Sizes are kept at a hundred times pixel units so the animator has finer steps.
                // Integer division drops the fraction, so 2050 becomes 20 px.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX,value/100);

                // Padding shrinks as the text grows. If scaleVal returned its input, 2000 would
                // give round(400/100)=4 px and 2400 would give 0 px.
                int pd = Math.round(GlobalVar.scaleVal(pdm-(value-SizeMin)) / 100f);

                tName.setPadding(pd,pd,pd,pd);
            }
        });
        va.start();

    }

    public void updateState(){
        // Without bound data there is no id to compare, so the selected state is left as it is.
        if (null != data()){
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    public void draw(JObject aObj){
        // The id is stored before super.draw runs, so it is set even while the base class binds
        // the item.
        mItemId = aObj.getId();
        super.draw(aObj);

        JObject obj = aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

    }
}
