package ag.tv.a24h.widget.carusel;

import ag.common.models.JObject;
import ag.common.models.VodSerials;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Endless-looking carousel of serials for a ViewPager: the list repeats LOOPS times, so the
 * pager can start in the middle and scroll either way. The current page is drawn full size and
 * its neighbours smaller; while they slide, the sizes follow the scroll offset. Register it as
 * the pager's OnPageChangeListener too.
 */
public class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private static final String TAG = CarouselPagerAdapter.class.getSimpleName();

    /**
     * How many times the list repeats.
     */
    public final static int LOOPS = 4;
    public final static float BIG_SCALE = 1.0f;
    public final static float SMALL_SCALE = 0.7f;
    public final static float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    private final FragmentManager fragmentManager;
    private final int pagerId;
    private final VodSerials[] list;
    private int current = -1;
    private boolean focused = false;

    /**
     * context is the pager's activity; the pages are the pager's child fragments in fm.
     */
    public CarouselPagerAdapter(Activity context, FragmentManager fm, int pagerId, VodSerials[] list) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragmentManager = fm;
        this.pagerId = pagerId;
        this.list = list == null ? new VodSerials[0] : list;
    }

    @Override
    public int getCount() {
        return list.length * LOOPS;
    }

    /**
     * The serial shown on this page.
     */
    public JObject getItemData(int position) {
        if (list.length == 0)
            return null;
        return list[position % list.length];
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The page made for the current item starts full size, the others small.
        float scale = position == current ? BIG_SCALE : SMALL_SCALE;
        return SerialPage.newInstance(list[position % list.length].getId(), scale);
    }

    /**
     * Shows the pager's focus on the current page.
     */
    public void focus(boolean hasFocus) {
        focused = hasFocus;
        SerialPage page = page(current);
        if (page != null)
            page.setFocused(hasFocus);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset < 0f || positionOffset > 1f)
            return;
        SerialPage cur = page(position);
        SerialPage next = page(position + 1);
        if (cur != null)
            cur.setScale(BIG_SCALE - DIFF_SCALE * positionOffset);
        if (next != null)
            next.setScale(SMALL_SCALE + DIFF_SCALE * positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "page:" + position);
        SerialPage old = page(current);
        if (old != null)
            old.setFocused(false);
        current = position;
        SerialPage page = page(position);
        if (page != null) {
            page.setScale(BIG_SCALE);
            page.setFocused(focused);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The page fragment the pager holds for this position, if it exists (FragmentPagerAdapter
     * tags its fragments with the pager id and the item id).
     */
    private SerialPage page(int position) {
        if (position < 0 || position >= getCount())
            return null;
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + pagerId + ":" + getItemId(position));
        return fragment instanceof SerialPage ? (SerialPage) fragment : null;
    }

    /**
     * One carousel page: the serial's picture and name.
     */
    public static class SerialPage extends Fragment {
        private static final String ARG_SERIAL = "serial_id";
        private static final String ARG_SCALE = "scale";

        private View mMainView;
        private float scale = SMALL_SCALE;

        public SerialPage() {
        }

        public static SerialPage newInstance(long serialId, float scale) {
            SerialPage page = new SerialPage();
            Bundle args = new Bundle();
            args.putLong(ARG_SERIAL, serialId);
            args.putFloat(ARG_SCALE, scale);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null && mMainView == null)
                scale = args.getFloat(ARG_SCALE, SMALL_SCALE);
            mMainView = inflater.inflate(R.layout.carousel_serial_page, container, false);
            VodSerials serial = args == null ? null : VodSerials.get(args.getLong(ARG_SERIAL));
            setScale(scale);
            if (serial != null) {
                ((TextView) mMainView.findViewById(R.id.carouselName)).setText(serial.name);
                final ImageView image = mMainView.findViewById(R.id.carouselImage);
                String url = serial.img16x9 == null ? "" : serial.img16x9.url;
                if (url != null && !url.isEmpty()) {
                    int w = GlobalVar.scaleVal(640);
                    int h = w * 9 / 16;
                    new DownloadImageTask(image, new DownloadImageTask.Loader() {
                        @Override
                        public void onLoad(ImageView bmImage) {
                            image.setImageDrawable(bmImage.getDrawable());
                        }
                    }).execute(url.replace("/res/", "/resize/" + w + "x" + h + "/res/"));
                }
            }
            return mMainView;
        }

        public void setScale(float scale) {
            this.scale = scale;
            if (mMainView != null) {
                mMainView.setScaleX(scale);
                mMainView.setScaleY(scale);
            }
        }

        public void setFocused(boolean focused) {
            if (mMainView != null)
                mMainView.setSelected(focused);
        }
    }
}
