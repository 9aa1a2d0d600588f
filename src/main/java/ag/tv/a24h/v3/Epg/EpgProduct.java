/*
 * Shows the details of one product in the EPG panel and lists its guide entries for playback. A
 * "loadProduct" event calls Product.LoadOne, and its callback onLoad(Serializable) fills the text
 * fields and asks the product for its guides. The guides arrive in onLoad(JObject[]), which builds
 * the vertical list and focuses it; clicking an entry plays its channel from the entry's start
 * time. updateScroll scrolls the surrounding horizontal EPG container to this panel, and
 * dispatchKeyEvent maps the back and left keys to hiding the panel or moving focus between its
 * back arrow and close cross.
 */
package ag.tv.a24h.v3.Epg;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.GuideVerticalHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.io.Serializable;

public class EpgProduct extends BaseFragment implements JObject.LoaderOne, JObject.Loader {
    protected ListVertical mProductList;
    protected Product nCurrentProduct;
    protected TextView prodName;
    protected TextView prodDescription;
    protected TextView prodActers;
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * Id of the guide entry last reported by the list callback; it is set on every select event,
     * not only on clicks, and stays 0 until the first one.
     */
    protected long guide_id = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_product, container, false);

        // init() runs right after mMainView is assigned and before any of the view lookups below.
        init();

        prodName = (TextView) mMainView.findViewById(R.id.prodName);
        prodDescription = (TextView) mMainView.findViewById(R.id.prodDesc);
        prodActers = (TextView) mMainView.findViewById(R.id.prodActers);

        // The back arrow hides only this product panel through epgProductHide, while the close
        // cross sends hideCatalog through actionOld.
        mMainView.findViewById(R.id.epgBackProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("epgProductHide", 0);
            }
        });

        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOld("hideCatalog", 0);
            }
        });


        mProductList = (ListVertical) mMainView.findViewById(R.id.productList);

        // The guide list scrolls vertically in normal, non-reversed order.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.VERTICAL, false);
        mProductList.setLayoutManager(mLayoutManager);

        // Whenever the panel root gains focus, the outer EPG container is scrolled back to it.
        mMainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // здесь произошло получение фокуса
                    updateScroll();

                }
            }
        });

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "loadProduct":
                // Scrolling and focusing the back arrow happen before the request, so they do not
                // wait for the product data to reach onLoad; the long value is narrowed to int
                // before being passed on.
                updateScroll();
                //сдвигаем фокус на кнопку возврата
                mMainView.findViewById(R.id.epgBackProduct).requestFocus();
                loadProduct((int) value);
                break;
            default:
                break;
        }
    }


    public void loadProduct(long product_id) {
        // The result comes back through onLoad(Serializable), with this fragment acting as the
        // LoaderOne callback.
        Product.LoadOne(product_id, this);
    }

    @Override
    public void onLoad(Serializable list) {
        // The guide request goes out first; its entries arrive separately in onLoad(JObject[]),
        // while the fields below are filled from the product right away.
        nCurrentProduct = (Product) list;
        //обновляем список guides данного product
        nCurrentProduct.guideList(this);

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(nCurrentProduct.name);
        prodName.setText(nCurrentProduct.name);

        // Each present property is appended with a leading ", ", e.g. age 16 and imdb 7450 give ",
        // 16+, <b>IMDB</b>: 7.45" because ratings are divided by 1000.
        String prop = "";
        if (nCurrentProduct.age > 0) {
            prop += ", " + nCurrentProduct.age + "+";
        }
        if (nCurrentProduct.year > 0) {
            prop += ", " + nCurrentProduct.year + "г";
        }

        if (nCurrentProduct.imdb > 0) {
            prop += ", <b>IMDB</b>: " + nCurrentProduct.imdb / 1000.0f;
        }
        if (nCurrentProduct.kinopoisk > 0) {
            prop += ", <b>КиноПоиск</b>: " + nCurrentProduct.kinopoisk / 1000.0f;
        }
        // Fewer than two characters means nothing was appended; otherwise substring(2) removes the
        // leading comma and space, leaving "16+, <b>IMDB</b>: 7.45" in the example above.
        if (prop.length() < 2) prop = "";
        else prop = prop.substring(2);
        ((TextView) mMainView.findViewById(R.id.prodProp)).setText(Html.fromHtml(prop));

        // Country and production count as present only when their id is positive; with both,
        // country comes first and production follows after a comma, and with country alone the
        // trailing space is removed by trim() below.
        String prodProd = "";
        if (nCurrentProduct.country.getId() > 0) {
            prodProd += "<b>Производство</b>: <i>" + nCurrentProduct.country.name + "</i> ";
            if (nCurrentProduct.production.getId() > 0) {
                prodProd += ", <i>" + nCurrentProduct.production.name + "</i>";
            }
        } else if (nCurrentProduct.production.getId() > 0) {
            prodProd += "<b>Производство</b>: <i>" + nCurrentProduct.production.name + "</i>";
        }

        ((TextView) mMainView.findViewById(R.id.prodProd)).setText(Html.fromHtml(prodProd.trim()));

        String text = nCurrentProduct.descshort;
        prodDescription.setText(Html.fromHtml(text));


        // Each non-empty credit line is prepended to text, so the shown order is the reverse of
        // the calls: the list(26) line ends up on top, then list(3), then list(10).
        text = "";
        String rg = nCurrentProduct.list(10);
        if (rg.length() > 0) {
            text = "<b>Режисер</b>: <i>" + rg + "</i><br/>\n" + text;
        }

        String act = nCurrentProduct.list(3);
        if (act.length() > 0) {
            text = "<b>Актеры</b>: <i>" + act + "</i><br/>\n" + text;
        }
        String prd = nCurrentProduct.list(26);
        if (prd.length() > 0) {
            text = "<b>Продюсер</b>: <i>" + prd + "</i><br/>\n" + text;
        }
        prodActers.setText(Html.fromHtml(text.trim()));

    }

    @Override
    public void onLoad(JObject[] list) {
        // This callback receives both focus and click events; playback runs only for
        // FocusType.click.
        ApiViewAdapter.onSelectItem o = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bCilck) {
                guide_id = item.getId();
                if (bCilck == FocusType.click) {
                    Guide mGuide = (Guide) item;
                    // A null channel from DataMain leads to Channels.accessMessage instead of
                    // playback.
                    Channels mChannel = DataMain.instanse().get(mGuide.channels_id);
                    if (mChannel != null) {
                        mChannel.playBack(mGuide.tm, getActivity());
                        DataMain.instanse().setGuide(mGuide);
                        Log.i(TAG, "view_guides:" + mGuide.getId());
                        // view_guides goes out through action before the global events, which then
                        // run in the order ProductPlay, hideCatalog, showPlayer, backState.
                        action("view_guides", mGuide.getId());
                        // и события чисто для Guide
                        GlobalVar.GlobalVars().runAction("event", "ProductPlay", 0);
                        GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0);
                        GlobalVar.GlobalVars().runAction("event", "showPlayer", 0);
                        GlobalVar.GlobalVars().runAction("event", "backState", 1);
                    } else {
                        Channels.accessMessage(mGuide.channels_id, getActivity());
                    }
                }
            }
        };
        // The first entry's id is handed to the adapter; an empty list passes 0.
        long left = 0;
        if (list.length != 0) {
            left = list[0].getId();
        }
        mGuidesAdapter = new ApiViewAdapter(list, o, GuideVerticalHolder.class, left, true);
        mProductList.setAdapter(mGuidesAdapter);
        //автоматический фокус на первый элемент при открытии справочника с клавиатуры
        mProductList.focus();
    }

    protected void updateScroll() {
        // The views are looked up now, but their positions are read only when the runnable runs
        // 100 ms later, on a Handler bound to the calling thread's looper.
        final HorizontalScrollView sv = (HorizontalScrollView) getActivity().findViewById(R.id.epgScroll);
        final View parent = getActivity().findViewById(R.id.epgGuideList);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The left offsets of the nested containers are summed to get the panel's x
                // position inside the scroll view, e.g. lefts 0, 200, 600 and 900 give 1700 before
                // the extra offset below is added.
                int left = parent.getLeft();
                left += getActivity().findViewById(R.id.epgChannelsList).getLeft();
                left += getActivity().findViewById(R.id.epgGuideVerticalList).getLeft();
                left += getActivity().findViewById(R.id.EpgProduct).getLeft();
                //левую границу вьюхи с информаций о продукте сдвигаем вправо еще чтобы видно было предыдущие программы
                left += GlobalVar.scaleVal(100) * 5;
                Log.i(TAG, "mMainView:" + left);
                sv.smoothScrollTo(left, 0);
            }
        }, 100);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Only ACTION_DOWN is handled; key-up events and unhandled keys return false so the caller
        // can process them.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View cvw = getActivity().getCurrentFocus();

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    action("epgProductHide", 0);
                    res = true;
                    break;
                // Every path through this case sets res, so a left press is always consumed here:
                // the back arrow hides the panel, the cross passes focus to the back arrow, and
                // any other view passes focus to the cross.
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    //если с фокусом на стрелке назад нажали влево, то скрываем информацию о продукте
                    if (cvw == mMainView.findViewById(R.id.epgBackProduct)) {
                        action("epgProductHide", 0);
                        res = true;
                    }
                    //если с фокусом на кресте нажали влево, то переносим фокус на стрелку назад
                    if (cvw == mMainView.findViewById(R.id.close)) {
                        mMainView.findViewById(R.id.epgBackProduct).requestFocus();
                        res = true;
                    }
                    //если все еще не обработали нажатие, значит фокус находится где то в контенте и нажали влево
                    //переносим фокус на крест
                    if (!res) {
                        mMainView.findViewById(R.id.close).requestFocus();
                        res = true;
                    }

                    break;
                }

                default:
                    break;
            }

        }


        return res;
    }


}
