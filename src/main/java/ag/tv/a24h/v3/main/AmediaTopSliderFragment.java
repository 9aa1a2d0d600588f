/*
 * Shows the top serials as a ViewPager carousel whose pages come from CarouselPagerAdapter. Pager
 * focus changes are passed to the adapter. A click on the pager sends "showSerialsMain" with the
 * serial at the last selected page, which the second page-change listener tracks.
 */
package ag.tv.a24h.v3.main;

import ag.common.models.JObject;
import ag.common.models.VodSerials;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.widget.carusel.CarouselPagerAdapter;

import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AmediaTopSliderFragment extends BaseFragment implements JObject.Loader {

    protected ViewPager pager;
    protected CarouselPagerAdapter adapter;
    /**
     * This starts at 1 and is updated by onPageSelected. The click handler reads the serial at
     * this position.
     */
    protected int mFocusedPage=1;

    public AmediaTopSliderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_amedia_top_slider, container, false);

        pager = mMainView.findViewById(R.id.mainSlider);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A negative margin of GlobalVar.scaleVal(640) pixels makes neighbouring pages overlap the
        // current one.
        int pageMargin = GlobalVar.scaleVal(640);
        pager.setPageMargin(-pageMargin);

        VodSerials.loadTop(this);


        return mMainView;
    }

    @Override
    public boolean focus() {
        return pager.requestFocus();
    }

    @Override
    public void onLoad(JObject[] list) {

        // The cast needs the loaded array's runtime type to be VodSerials[]; otherwise it throws
        // ClassCastException.
        adapter = new CarouselPagerAdapter(getActivity(), getChildFragmentManager(), pager.getId(),
                (VodSerials[])list);

        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The adapter is added as a listener. The listener set later with setOnPageChangeListener
        // is held separately by ViewPager, so both receive page changes.
        pager.addOnPageChangeListener(adapter);
        pager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                adapter.focus(hasFocus);
            }
        });

        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getItemData is given the raw pager position, for example 11 after the start
                // position for 5 serials.
                VodSerials obj = (VodSerials)adapter.getItemData(mFocusedPage);
                action("showSerialsMain",obj.getId());
            }
        });

        // Set to the middle of the pages, so we can scroll to left and right
        pager.setCurrentItem(list.length * 2 + 1);

        pager.setOffscreenPageLimit(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The last selected position is kept for the click handler.
                mFocusedPage = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
