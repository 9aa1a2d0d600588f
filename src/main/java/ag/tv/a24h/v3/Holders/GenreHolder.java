/*
 * Shows one named item as a text label that animates between two sizes when focus changes. The row
 * is marked selected when the item's id equals the adapter's selectID. The ViewGroup constructor
 * inflates holder_genre and stores the adapter that updateState reads. draw records the id and
 * writes the item's name to the label.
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

public class GenreHolder extends JViewHolder {
    /**
     * Static, so it belongs to the class and not to any single holder.
     */
    protected static int r = R.layout.holder_genre;
    public long mItemId = -1;
    int height;

    public GenreHolder(View itemView) {
        super(itemView);
        // Both constructors reach this line, so after the first holder is built r names
        // catalog_item for every GenreHolder.
        r = R.layout.catalog_item;
    }

    public GenreHolder(ViewGroup viewGroup, ApiViewAdapter own){
        this((null == viewGroup)? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_genre, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus){
        // sizes are in hundredths of a pixel
        final int SizeMax = GlobalVar.scaleVal(2800);
        final int SizeMin = GlobalVar.scaleVal(2400);

        // Gaining focus runs the animation from SizeMin to SizeMax, and losing focus runs it back.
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
                // Integer division turns hundredths into whole pixels, so 2450 gives 24 px.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX,value/100);

                // If scaleVal returned its input, 2400 would give 24 px text with 4 px padding,
                // and 2800 would give 28 px text with 0 px padding.
                int pd = Math.round(GlobalVar.scaleVal(pdm-(value-SizeMin)) / 100f);
                tName.setPadding(pd,pd,pd,pd);
            }
        });
        va.start();

    }

    public void updateState(){
        // No bound data means no id to compare, so the selected state is kept.
        if (null != data()){
            itemView.setSelected(adapter.selectID == data().getId());
        }
    }

    public void draw(JObject aObj){
        // The id is saved before the base class binds the object.
        mItemId = aObj.getId();
        super.draw(aObj);

        JObject obj = aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.catName);
        tName.setText(obj.name);

    }
}
