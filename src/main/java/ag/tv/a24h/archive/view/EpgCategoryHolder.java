/*
 * Row view for one EPG category. draw shows the name and records the item id. updateState marks
 * the row selected when its id equals the adapter's selected id. focus animates the name's text
 * size and padding.
 */
package ag.tv.a24h.archive.view;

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

public class EpgCategoryHolder extends JViewHolder {

    protected static int r = R.layout.arc_category_item;
    int height;

    /**
     * Id of the most recently bound category; it is -1 before the first draw.
     */
    public long mItemId = -1;


    public EpgCategoryHolder(View itemView) {
        super(itemView);
        r = R.layout.catalog_item;
    }

    public EpgCategoryHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this((viewGroup == null) ? null :
            LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.arc_category_item, viewGroup, false));
        adapter = own;
    }

    public void focus(boolean hasFocus) {
        // Sizes are in hundredths of a pixel, so the animation steps more finely than whole pixels
        // before the division by 100.
        int SizeMax = GlobalVar.scaleVal(2800);
        int SizeMin = GlobalVar.scaleVal(2400);
        final int nStart = !hasFocus? SizeMin:SizeMax;
        final int nStop  = !hasFocus? SizeMax:SizeMin;

        TextView tName = this.itemView.findViewById(R.id.catName);
        // Runs from nStop to nStart: gaining focus grows from SizeMin to SizeMax, and losing focus
        // shrinks back.
        ValueAnimator va = ValueAnimator.ofInt(nStop, nStart);
        va.setDuration(100);

        final int pdm = GlobalVar.scaleVal(400);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // value/100 is integer division, so 2450 becomes a 24 px text size.
                tName.setTextSize(TypedValue.COMPLEX_UNIT_PX, value/100);
                // Padding is pdm/100 at SizeMin and falls as the text grows. For example, with pdm
                // 400 and value 300 above SizeMin, pd = round(100/100.0) = 1.
                int pd = Math.round((float)(pdm - (value - SizeMin))/100);
                tName.setPadding(pd,pd,pd,pd);

            }
        });
        va.start();
    }

    public void updateState() {
        if (data() != null)
            itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();

        super.draw(aObj);
        JObject obj = aObj;

        TextView tName = this.itemView.findViewById(R.id.catName);

        tName.setText(obj.name);
    }
}
