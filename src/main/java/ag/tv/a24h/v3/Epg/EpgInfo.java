/*
 * Shows details of the programme last picked in the guide: picture, channel logo, description, a
 * property line and a credits block. It listens for selectGuide actions that carry the programme
 * as a serializable extra and stays hidden until the first one arrives. It draws 200 ms later
 * through a handler, so fast scrolling only draws the last pick. Drawing requests the product
 * behind the programme, and onLoad fills in the credits when it arrives. The buttons close the
 * catalog, play the programme back, or ask for the product page through a loadProduct action.
 */
package ag.tv.a24h.v3.Epg;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;

public class EpgInfo extends BaseFragment implements JObject.LoaderOne {

    protected TextView mProp;
    protected TextView mTextView;
    protected TextView mTextName;
    protected TextView textActers;
    protected ImageView mImageView;

    protected ImageView cnlView;
    /**
     * Programme being shown. It is replaced when a new one is picked, before drawing runs, so the
     * buttons act on it even during the delay.
     */
    protected Guide mGuide;


    public EpgInfo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_info, container, false);
        // Hidden until a selectGuide event arrives.
        mMainView.setVisibility(View.GONE);

        mImageView = (ImageView) mMainView.findViewById(R.id.guidePrevView);
        cnlView = (ImageView) mMainView.findViewById(R.id.channelImage);
        mTextView = (TextView) mMainView.findViewById(R.id.epgDescription);
        mProp = (TextView) mMainView.findViewById(R.id.epgProp);
        mTextName = (TextView) mMainView.findViewById(R.id.epgName);
        textActers = (TextView) mMainView.findViewById(R.id.epgActers);

        mMainView.findViewById(R.id.closeEpg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOld("hideCatalog",0);
            }
        });

        mMainView.findViewById(R.id.epgPlpayGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuide.playBack(getActivity());
                actionOld("hideCatalog", 0);
            }
        });


        mMainView.findViewById(R.id.listGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProduct( mGuide.product_id);
            }
        });



        return mMainView;
    }


    @Override protected void onEvent(String action, long value, Intent intent) {
        switch ( action) {
            case "epgProductHide":
                mMainView.findViewById(R.id.listGuide).requestFocus();
                break;

            case "selectGuide":
                // This local shadows the field; selectGuide compares it with the field before
                // replacing it.
                Guide mGuide = (Guide) intent.getSerializableExtra("obj");
                selectGuide(mGuide);
                break;

            case "ShowGuideEpg":
                mMainView.setVisibility( View.GONE);
                break;
        }
    }

    private final Handler mHideHandler = new Handler();

    protected final Runnable mGuideRunnable = new Runnable() {
        @Override public void run() {
            showGuide();
        }
    };

    /**
     * Makes the panel visible. Only a programme with a new id cancels the pending draw and
     * restarts the 200 ms timer, so picking the same programme again draws nothing new.
     */
    protected void selectGuide(Guide guide) {
        mMainView.setVisibility(View.VISIBLE);

        if( (mGuide  == null ) || (mGuide.getId() != guide.getId()) ) {
            if( mGuide  != null ) mHideHandler.removeCallbacks(mGuideRunnable);
            mGuide = guide;
            mHideHandler.postDelayed(mGuideRunnable, 200);

        }
    }

    protected void showGuide(){
        // The credits are filled in later by onLoad.
        Product.LoadOne( mGuide.product_id, this);


        String sImg = mGuide.img.file.url;
        int width = GlobalVar.scaleVal(400);
        int height = GlobalVar.scaleVal(300);
        // Puts a resize step sized to a scaled 400x300 in front of the /res/ part of the image
        // path.
        if (sImg != null) sImg = sImg.replace("/res/", "/resize/" + width + "x" + height + "/res/");
        Log.i(TAG, "IMG:" + sImg);

        mImageView.setImageDrawable(null);
        if (sImg != null && !sImg.isEmpty() ) Picasso.get().load(sImg).into(mImageView);

        mTextView.setText(mGuide.desc);
        Channels cnl  = DataMain.instanse().get( mGuide.channels_id);
        sImg =  cnl.img.url;
        if (sImg != null) {
            int thumbWidth = GlobalVar.scaleVal(100);
            int thumbHeight = GlobalVar.scaleVal(50);
            sImg = sImg.replace("/res/", "/resize/" + thumbWidth + "x" + thumbHeight + "/res/");
            cnlView.setTag(sImg);
            if (sImg != null && !sImg.equals("") ) {
                // Channels without access get the lock overlay version of the logo.
                if (!cnl.access()) sImg = sImg.replace("/resize/", "/ovr/lock/resize/");
                Picasso.get().load(sImg).into(cnlView);
            }
        }
        else {
            cnlView.setImageBitmap(null);
        }

        String prop = "";

        // Each part starts with a comma, and the leading ", " is cut at the end. Ratings are
        // stored times 1000, so 7500 shows as 7.5. Example: age 16, year 2010 and 90 minutes give
        // 16+, 2010г, 90мин.
        if (mGuide.age > 0) prop += ", " + mGuide.age + "+";
        if (mGuide.year > 0) prop += ", " + mGuide.year + "г";
        if (mGuide.imdb > 0) prop += ", <b>IMDB</b>: " + (( (float)mGuide.imdb) / 1000f);
        if (mGuide.kinopoisk > 0) prop += ", " + "<b>КиноПоиск</b>: " + (( (float)mGuide.kinopoisk) / 1000f);

        // tm and etm are in seconds, so dividing the difference by 60 gives whole minutes.
        long min = (mGuide.etm - mGuide.tm) / 60;
        prop += ", " + min + "мин.";

        if( prop.length() < 2  ) prop = "";
        else prop = prop.substring(2);

        mProp.setText(Html.fromHtml(prop));
        mTextName.setText( mGuide.name );
    }

    /**
     * In each role list, commas become line breaks, and each list is placed in front of the text
     * built so far. The final order is therefore producer, then actors or host, then director. The
     * host block is used only when there are no actors.
     */
    @Override public void onLoad(Serializable list) {
        Product nCurrentProduct = (Product) list;
        String text = "";
        //Режисер
        String rg = nCurrentProduct.list(10).replace(",", "<br/>");
        if( rg.length() > 0 ) {
            text = "<b>Режисер</b>:<br/> <i>" +rg+ "</i><br/>\n" + text;
        }
        //Актеры
        String act = nCurrentProduct.list(3).replace(",", "<br/>");
        if( act.length() > 0 ) {
            text = "<b>Актеры</b>:<br/> <i>" +act+ "</i><br/>\n" + text;
        }
        else {
            String vd = nCurrentProduct.list(13).replace(",", "<br/>");
            if (vd.length() > 0) {
                text = "<b>Ведущий</b>:<br/> <i>" + vd + "</i><br/>\n" + text;
            }
        }
        //Продюссер
        String prd = nCurrentProduct.list(26).replace(",", "<br/>");
        if( prd.length() > 0 ) {
            text = "<b>Продюсер</b>:<br/> <i>" +prd+ "</i><br/>\n" + text;
        }
        textActers.setText(Html.fromHtml( text.trim() ));
        Log.i(TAG, text);
    }

    /**
     * Opens the product page indirectly by sending a loadProduct action with the id.
     */
    protected void showProduct(long product_id) {
        action("loadProduct", product_id);
    }

}
