/*
 * Shows the detail screen for one catalogue item fetched by id. The item is loaded as a Program
 * when the mode is 0 and as a Video for any other mode, and the fragment itself is the load
 * callback. For a Program, onLoad starts a one-thread scheduler that posts to monitorHandler every
 * 10 ms. Each tick runs showImage, which advances nLastPoss and redraws the ProgressImageLine;
 * that view's onDraw raises drawImagIndex so drawImage swaps the sharp and blurred pictures. For a
 * Video, one backdrop is loaded and showSerials fills the text and embeds a season list. Named
 * events from the host drive focus retries, hiding and the list's slide animation, and the
 * scheduler is shut down on detach or destroy.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.common.BaseFragment;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.ListVertical;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProductViewFragment extends BaseFragment implements Program.LoaderOne, Video.LoaderOne {
    /**
     * Keys of the arguments Bundle, written by newInstance and read back in onCreate.
     */
    private final static String ARG_PRODUCT_ID = "ARG_PRODUCT_ID";
    private final static String ARG_MODE = "ARG_MODE";
    public final static String TAG = ProductViewFragment.class.getSimpleName();
    /**
     * Линия прогресса смены изображений продукта
     */
    public class ProgressImageLine extends View {
        /**
         * Fill for image bars not yet reached; paintActive fills finished bars and the played part
         * of the current bar.
         */
        Paint paint;
        protected Paint newGuide;

        protected Paint paintActive;
        protected Path path;
        /**
         * All three constructors end in init, so the paints exist before the first onDraw.
         */
        public ProgressImageLine(Context context) {
            super(context);
            init();
        }

        public ProgressImageLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressImageLine(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Last position value examined by onDraw; it makes the bar-end check run once per new
         * position value rather than on every redraw at the same value.
         */
        protected long lastLength;

        /**
         * The paints are built once here and reused on every onDraw call.
         */
        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#77ebebeb"));
            paint.setStyle(Paint.Style.FILL);

            newGuide = new Paint();
            newGuide.setColor(Color.parseColor("#dd888888"));

            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#eeeeee"));
            paintActive.setStyle(Paint.Style.FILL);

            stroke = new Paint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(Color.parseColor("#eeeeee"));
        }

        Paint stroke;

        /**
         * Draws one bar per product image across a fixed width of 380 units. Finished bars are
         * filled with the active paint, the others with paint, and the current bar is filled up to
         * the position. The same pass also advances the background picture when the position lands
         * exactly on the end of the first unfinished bar. Nothing is drawn before a Program has
         * loaded or when it has no images.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if( nCurrentProduct == null) return;
            int margin = GlobalVar.scaleVal(10);
            int count = nCurrentProduct.img.length;
            if( count == 0) return;

            // step is each bar's slot width in unscaled units and len is the gap cut from its end,
            // scaled and never below scaleVal(2). With 4 images, step = 95 and len = scaleVal(9).
            int step = 380 / count;
            int len = GlobalVar.scaleVal(step/10);
            if ( len < GlobalVar.scaleVal(2)) len = GlobalVar.scaleVal(2);
            // all is the tick count that maps onto the full 380-unit width: images times nLenSek
            // times 100. With 4 images all = 800, so nLastPoss 400 gives poss = 400*380/800 = 190,
            // half way. poss stays unscaled while the bar edges below go through scaleVal.
            int all = count * nLenSek * 100;
            int poss = nLastPoss * 380 / all;
            long startPoss;
            long stopPoss;
            long last = GlobalVar.scaleVal(4);
            // Bar i spans scaleVal(i*step) to scaleVal((i+1)*step) minus the gap. Rectangles are
            // shifted right by margin and run vertically from -1 to last+2.
            for ( int i = 0; i < nCurrentProduct.img.length; i++) {
                startPoss = GlobalVar.scaleVal(i * step);
                stopPoss = GlobalVar.scaleVal((i+1) * step) - len;

                // A bar whose end is already behind poss is drawn fully active.
                if( stopPoss < poss) {
                    RectF rect = new RectF(startPoss + margin, -1, stopPoss + 1 + margin, last + 2);
                    canvas.drawRect(rect, paintActive );
                } else {
                    RectF rect = new RectF(startPoss + margin, -1, stopPoss + 1 + margin, last + 2);
                    canvas.drawRect(rect, paint);
                    // Only the first unfinished bar reaches this check with a new poss, because it
                    // stores poss in lastLength and later bars then see no change. The picture
                    // changes only when poss equals that bar's end exactly, so a poss that moves
                    // past the end between draws causes no change.
                    if( lastLength != poss) {
                        lastLength = poss;
                        if ( stopPoss == poss) {
                            drawImagIndex++;
                            drawImage();
                        }
                    };

                    // The bar containing poss is overlaid with active paint from its start up to
                    // poss. The test reaches stopPoss+len, so a poss inside the gap still counts.
                    if( startPoss < poss && ((stopPoss+len) > poss)) {
                        RectF rectS = new RectF(startPoss + margin, -1, poss + margin, last + 2);
                        canvas.drawRect(rectS, paintActive );
                    }
                }
            }
        }
    }

    /**
     * View references bound in onCreateView; mDrow is created in code and added to the imageLine
     * container rather than inflated.
     */
    protected ProgressBar       pbProductLoading;
    protected ImageView         mImageFavoriteView;
    protected ListVertical          mProductList;
    protected ImageView         globalImage;
    protected ImageView         mMainImage;
    protected ProgressImageLine mDrow;

    /**
     * prodName, prodInfo and prodAge are bound in onCreateView and filled by either load path.
     */
    protected TextView prodName, prodActers, prodAge, prodDescription, prodInfo;
    private long product_id;
    /**
     * 0 loads a Program; any other value loads a Video.
     */
    private int mMode;
    /**
     * Set by the matching onLoad and replaced by the favourite toggle callbacks. updateView and
     * the favourite button act on whichever one is non-null.
     */
    protected Program nCurrentProduct;
    protected Video nCurrentVideo;
    /**
     * Created in onLoad(Program) and shut down and cleared in onDetach or onDestroy.
     */
    ScheduledExecutorService myScheduledExecutorService;
    /**
     * Owner tag appended to the hide event name in productHide. It is set on the instance only,
     * not in the arguments Bundle.
     */
    public String own;

    /**
     * The id and mode go into the arguments Bundle, so onCreate can read them back when the system
     * recreates the fragment.
     */
    public static ProductViewFragment newInstance(Long product_id, int mode, String own) {
        ProductViewFragment fragment = new ProductViewFragment();
        fragment.own = own;
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, product_id);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductViewFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, product_id and mMode keep their defaults of 0, so a Program with id 0
        // is requested.
        if (getArguments() != null) {
            product_id = getArguments().getLong(ARG_PRODUCT_ID);
            mMode = getArguments().getInt(ARG_MODE);
        }
    }
    public long getProductId() { return product_id; }

    /**
     * Per-image time factor read by ProgressImageLine.onDraw: each image gets nLenSek * 100 timer
     * ticks of the bar, which is 200 ticks at the value set here.
     */
    int nLenSek = 2;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_product, container, false);
        init();

        pbProductLoading = mMainView.findViewById( R.id.pbProductLoading);

        globalImage = mMainView.findViewById( R.id.globalImage);
        mMainImage = mMainView.findViewById( R.id.mainImage);

        prodName = mMainView.findViewById( R.id.prodName );
        prodInfo = mMainView.findViewById( R.id.prodInfo );
        prodAge = mMainView.findViewById( R.id.prodAge );

        // The progress line is built with the activity context and appended to the imageLine
        // container from the layout.
        mDrow = new ProgressImageLine(getActivity());
        ViewGroup viewGroup = mMainView.findViewById( R.id.imageLine);
        viewGroup.addView(mDrow);

        // The load is asynchronous and the matching onLoad fills the view. onError is empty, so a
        // failed load leaves the layout as inflated.
        if( mMode == 0) {
            Program.one(product_id, this);
        } else {
            Video.one(product_id, this);
        }
        mMainView.findViewById( R.id.playButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is requested only through the action helper with value 0; this fragment
                // does not start it itself.
                action("playNow", 0);
            }
        });

        mImageFavoriteView = mMainView.findViewById( R.id.favProduct);
        mMainView.findViewById( R.id.favProduct).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if ( nCurrentProduct!= null) {
                    nCurrentProduct.toggleFavorite( new Program.LoaderOne() {
                        @Override
                        public void onLoad(Program product) {
                            nCurrentProduct = product;

                            updateView();
                        }

                        @Override
                        public void onError(int errornum, ag.a24h.api.Message error) {

                        }
                    });
                }
                if( nCurrentVideo != null) {
                    nCurrentVideo.toggleFavorite( new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video product) {
                            nCurrentVideo = product;

                            updateView();
                        }

                        @Override
                        public void onError(int errornum, ag.a24h.api.Message error) {

                        }
                    });
                }
            }
        });
        return mMainView;
    }

    /**
     * A null favorite field means the item is not a favourite: the view then shows fav_blur with
     * label_recommendation1, and otherwise fav_del with label_recommendation2. If both objects
     * were set, the video block runs last and its state is what remains on screen.
     */
    protected void updateView() {
        if ( nCurrentProduct != null) {
            if( nCurrentProduct.favorite == null) {
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                ( (TextView )mMainView.findViewById( R.id.favText)).setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                ( (TextView )mMainView.findViewById( R.id.favText)).setText(R.string.label_recommendation2);
            }
        }

        if ( nCurrentVideo != null) {
            if( nCurrentVideo.favorite == null) {
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                ( (TextView )mMainView.findViewById( R.id.favText)).setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                ( (TextView )mMainView.findViewById( R.id.favText)).setText(R.string.label_recommendation2);
            }
        }
    }

    /**
     * Loads the video image, requested at scaleVal(1280) wide, as the backdrop with Picasso and
     * hides the main image view. It then refreshes the favourite state and fills the rest through
     * showSerials.
     */
    @Override
    public void onLoad(Video product) {
        nCurrentVideo = product;
        String url = nCurrentVideo.getImage() + "?w=" + GlobalVar.scaleVal(1280) + "&resize=true";
        Log.i(TAG, "img:" + url);
        Picasso.get().load(url).into(globalImage);
        mMainImage.setVisibility(View.GONE);
        updateView();
        showSerials();
    }

    @Override
    public void onLoad(final Program product) {
        // While the fragment has no activity, onLoad retries itself every 10 ms on a Handler bound
        // to the calling thread's Looper. getString and the fragment manager used below need an
        // attached activity.
        if( getActivity() == null) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad(product);
                }
            }, 10);
            return ;
        }
        nCurrentProduct = product;

        updateView();
        /**
         * Запускаем таймер перелистывания изображений
         * сразу и далее каждые 10 мсек
         */
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The task runs on the executor's thread and only posts a message. monitorHandler then
        // runs showImage on the thread that constructed the fragment, where the views may be
        // touched.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 10, TimeUnit.MILLISECONDS);

        // showImage first moves nLastPoss from -1 to 0. drawImage then loads image 0, since
        // indexImage starts at -1 and drawImagIndex at 0.
        showImage();
        drawImage();

        // Each rating badge is shown only for a value above zero and is hidden otherwise.
        if ( product.ratingIMDB > 0) {
            ( ( TextView) mMainView.findViewById( R.id.imdbVal)).setText(String. valueOf(product.ratingIMDB));
            mMainView.findViewById( R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById( R.id.imdbView).setVisibility(View.GONE);
        }
        if ( product.ratingKinopoisk > 0) {
            ( ( TextView) mMainView.findViewById( R.id.kpVal)).setText(String. valueOf(product.ratingKinopoisk));
            mMainView.findViewById( R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById( R.id.kpView).setVisibility(View.GONE);
        }


        // The full description, when present, replaces the short one as the button text. If both
        // are null, the button keeps its layout text.
        String txt = product.shortDescription;
        if ( product.description != null) txt = product.description;
        if ( txt != null) {
            ( ( Button) mMainView.findViewById(R.id.moreButtonProduct)).setText( txt);
        }
        mMainView.findViewById( R.id.moreButtonProduct).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads nCurrentProduct at click time with the same preference, so no dialog opens
                // when both texts are null.
                String txt = nCurrentProduct.shortDescription;
                if ( nCurrentProduct.description != null) txt = nCurrentProduct.description;
                if ( txt != null) {
                    WinTools.alert2(nCurrentProduct.name, txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        });

        prodName.setText( product.name);

        // Each part is prefixed with ", " and the first two characters are dropped afterwards.
        // With year Y and countries A and B, ", Y <year>, A, B" becomes "Y <year>, A, B"; with
        // neither, the text stays empty.
        String resInfo = "";
        if( product.year != null) {
            resInfo += ", " + product.year + " " + getString(R.string.year);
        }

        if( product.countries != null) {
            for(Countrie c: product.countries) {
                resInfo += ", " + c.name;
            }
        }

        if ( resInfo.length()>=2) resInfo = resInfo.substring(2);
        prodInfo.setText( resInfo);
        // The age badge shows the number followed by "+" and is hidden for 0 or less.
        if( product.age > 0) {
            prodAge.setText(String. valueOf(product.age) + "+");
            prodAge.setVisibility(View.VISIBLE);
        }
        else {
            prodAge.setVisibility(View.GONE);
        }

        // The item list goes into product_list with commitAllowingStateLoss, which does not throw
        // after the activity has saved its state. Without an activity, the whole of onLoad runs
        // again after 100 ms.
        if( getActivity() != null) {
            ProductItemFragment vodItem = ProductItemFragment.newInstance(product);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.product_list, vodItem);
            ft.commitAllowingStateLoss();
        } else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad(product);
                }
            }, 100);
        }
    }
    /**
     * Load failures from either model are ignored here.
     */
    @Override
    public void onError(int errornum, ag.a24h.api.Message error) {

    }

    protected void showProduct() {
        mMainView.findViewById( R.id.playButton).requestFocus();
    }
    /**
     * Asks the host to close this detail view: the event name carries own and the value is this
     * product's id.
     */
    protected void productHide() {
        action("productHideDetail_"+own, product_id);
    }
    /************************************************************************
                             ОБРАБОТКА СОБЫТИЙ
     ************************************************************************/
    @Override
    protected void onEvent(final String eventName, final long nEvent, Intent event) {
        super.onEvent(eventName, nEvent, event);
        // Events are matched by name. Depending on the event, nEvent carries a product id, a flag
        // or a retry counter.
        switch( eventName ) {
            case "productListShow":
                LinearLayout ll = (LinearLayout) mMainView.findViewById( R.id.product_list);
                FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)ll.getLayoutParams();
                // Runs only if the list is not already at scaleVal(290) and the video has more
                // than one season. The listener sets the top margin to 470 minus the animated
                // value, which ends at 180, so the margin finishes at scaleVal(290), the value the
                // guard tests.
                if(params.topMargin != GlobalVar.scaleVal(290) && nCurrentVideo.seasons().length > 1) {
                    ValueAnimator animator = ValueAnimator.ofInt(300 - 120);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int margin = 470 -(int) valueAnimator.getAnimatedValue();
                            params.setMargins(0, GlobalVar.scaleVal( margin), 0, 0);
                            Log.i(TAG, "productListShow onAnimationUpdate:"+margin);
                            ll.setLayoutParams(params);
                        }
                    });
                    animator.start();
                }
                break;
            case "showProductDetail":
                // Only the fragment whose product id equals the event value takes focus.
                if ( product_id == nEvent) {
                    showProduct();
                }
                break;
            case "showFirstView":
            case "showSearch":
            case "showProduct":
                // When the play button cannot take focus, the event is sent again as showProduct
                // after 100 ms with a counter one higher. Retries stop once the value reaches 100,
                // so a start at 0 allows at most 100 re-sends.
                if( mMainView != null && mMainView.findViewById( R.id.playButton) != null
                        && mMainView.findViewById( R.id.playButton).requestFocus()) break;
                if (nEvent < 100) (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("showProduct", nEvent + 1);
                    }
                }, 100);
                break;
            case "showArchive":
                // On failure this event does not retry itself; it hands off to the focusPlay loop,
                // which has the retry limit.
                if( mMainView.findViewById( R.id.playButton).requestFocus()) break;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("focusPlay", nEvent+1);
                    }
                }, 100);
                break;
            case "hide_product":
                productHide();
                /** Уходим с покаже продукта **/
                break;
            case "hide_product2":
                // Acts like hide_product but only when own passes the == test against "epg". ==
                // compares String references, not contents.
                if ( own == "epg") productHide();

                /** Уходим с покаже продукта **/
                break;
            case "focusPlay":
                // Retries every 100 ms with the counter one higher until focus succeeds or the
                // counter passes 100. Starting from 1, that allows up to 100 re-sends.
                if( nEvent > 100) break;
                if( mMainView.findViewById( R.id.playButton).requestFocus()) break;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("focusPlay", nEvent+1);
                    }
                }, 100);
                break;

            case "loadData":
                if (pbProductLoading != null) {
                    // A value of 1 shows the loading spinner and any other value hides it. The
                    // null check covers events that arrive before onCreateView.
                    pbProductLoading.setVisibility( nEvent == 1 ? View.VISIBLE : View.GONE);
                }

                break;

            case "lostVideoList":
                // Focus returns to the play button. With more than one season, the list slides
                // back: the margin is 470 - 180 minus an animated value that ends at -180, so the
                // top margin finishes at scaleVal(470).
                mMainView.findViewById( R.id.playButton).requestFocus();
                final LinearLayout product_list = (LinearLayout) mMainView.findViewById( R.id.product_list);
                final FrameLayout.LayoutParams params2 =(FrameLayout.LayoutParams)product_list.getLayoutParams();
                /**
                 * Если один сезон, то не отображем его
                 */
                if(nCurrentVideo.seasons().length > 1) {
                    ValueAnimator animator = ValueAnimator.ofInt(-180);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int margin = 470 - 180 - (int) valueAnimator.getAnimatedValue();

                            params2.setMargins(0, GlobalVar.scaleVal(margin), 0, 0);
                            Log.i(TAG, "lostVideoList onAnimationUpdate:"+margin);
                            product_list.setLayoutParams(params2);
                        }
                    });
                    animator.start();
                }
                break;
        }
    }
    /**********************************************************
                       Обработчик Клавиатуры
     *********************************************************/


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a key-down of Back or Escape is consumed, by closing the view. Every other key
        // returns false so the caller can handle it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    productHide();
                    return true;
            }
        }
        return false;
    }

    protected void showSerials() {

        String url = nCurrentVideo.getImage();
        int scaleW = GlobalVar.scaleVal(400);
        int scaleH = GlobalVar.scaleVal(300);
        url +="?w="+GlobalVar.scaleVal( scaleW)+ "&h=" + GlobalVar.scaleVal( scaleH)+"&crop=true";
        if ( url.isEmpty()) {
            mMainImage.setImageDrawable(null);
        } else {
            Picasso.get().load(url).into(this.mMainImage);
        }

        // Only the year goes into the info line here, with the same leading-separator trim as on
        // the Program path.
        String resInfo = "";
        if( nCurrentVideo.year != null) {
            resInfo += ", " + nCurrentVideo.year + " " + getString(R.string.year);
        }

        if ( resInfo.length()>=2) resInfo = resInfo.substring(2);
        prodName.setText( nCurrentVideo.name);
        if( nCurrentVideo.age > 0) {
            prodAge.setText(String. valueOf(nCurrentVideo.age) + "+");
            prodAge.setVisibility(View.VISIBLE);
        }
        else {
            prodAge.setVisibility(View.GONE);
        }

        prodInfo.setText( resInfo);
        if ( nCurrentVideo.ratingIMDB > 0) {
            ( ( TextView) mMainView.findViewById( R.id.imdbVal)).setText(String. valueOf(nCurrentVideo.ratingIMDB));
            mMainView.findViewById( R.id.imdbView).setVisibility( View.VISIBLE);
        } else {
            mMainView.findViewById( R.id.imdbView).setVisibility( View.GONE);
        }
        if ( nCurrentVideo.ratingKinopoisk > 0) {
            ( ( TextView) mMainView.findViewById( R.id.kpVal)).setText(String. valueOf(nCurrentVideo.ratingKinopoisk));
            mMainView.findViewById( R.id.kpView).setVisibility( View.VISIBLE);
        } else {
            mMainView.findViewById( R.id.kpView).setVisibility( View.GONE);
        }
        // An empty short description is replaced, in the Video object itself, by the full one
        // before it becomes the button text. The click dialog always shows the full description.
        if ( nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.length() == 0) {
            nCurrentVideo.shortDescription = nCurrentVideo.description;
        }
        ( ( Button) mMainView.findViewById(R.id.moreButtonProduct)).setText( nCurrentVideo.shortDescription);
        ( ( Button) mMainView.findViewById( R.id.moreButtonProduct)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinTools.alert(nCurrentVideo.name, nCurrentVideo.description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });
        // The season list container is hidden when there are no seasons or the first season's n
        // field is 0. A VodItemFragment is still placed into it in either case.
        Video.Season[] sessions = nCurrentVideo.seasons();
        if ( sessions.length < 1 || sessions[0].n == 0) mMainView.findViewById( R.id.product_list).setVisibility(View.GONE);

        VodItemFragment vodItem = VodItemFragment.newInstance( nCurrentVideo);
        // Unlike the Program path, this uses commit, which throws if the activity has already
        // saved its state.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.product_list, vodItem);
        ft.commit();
    }

    /**
     * Фокус на кнопку описания
     * @return false
     */
    @Override
    public boolean focus(){
        mMainView.findViewById( R.id.moreButtonProduct).requestFocus();
        return false;
    }
    /**
     * Обработчик тиков таймера: сдвигает позицию линии прогресса
     */
    Handler monitorHandler = new Handler(){
        // monitorHandler is created during fragment construction with the no-argument constructor,
        // so it is bound to that thread's Looper. Each message, whatever its content, runs one
        // showImage step.
        public void handleMessage(Message msg) {
            showImage();
        }
    } ;

    /**
     * Timer position in ticks, starting at -1 so the first showImage makes it 0. It is read by
     * ProgressImageLine.onDraw and reset by showImage and drawImage.
     */
    int nLastPoss = -1;
    /**
     * Шаг таймера: сдвигаем позицию и перерисовываем линию прогресса
     */
    protected void showImage() {
        // nLastPoss wraps to 0 once it passes images × 380. With 4 images, 1520 still counts and
        // 1521 is reset. The redraw is requested on every tick, including the one that wraps.
        nLastPoss++;
        mDrow.invalidate();
        if( nLastPoss > nCurrentProduct.img.length*380) nLastPoss = 0;
    }

    /**
     * indexImage is the image now shown and is -1 before the first. drawImagIndex counts picture
     * changes requested by onDraw, and drawImage does nothing while the two are equal.
     */
    protected int indexImage = -1;
    protected long drawImagIndex = 0;

    /***
     * Перерисовка задника
     */
    protected void drawImage() {
        // The first call passes the guard (0 against -1) and shows image 0. Later calls pass only
        // after onDraw has raised drawImagIndex. Coming back to image 0 also resets nLastPoss, so
        // the bar starts over.
        if( drawImagIndex == indexImage) return;
        if ( nCurrentProduct.img.length == 0) return;

        indexImage++;
        indexImage = indexImage %  nCurrentProduct.img.length;

        if ( indexImage == 0) nLastPoss = 0;
        final String sImgUrl = nCurrentProduct.img[indexImage].src;
        // The sharp image is requested at scaleVal(400) by scaleVal(300) with resize=true and
        // handed to both Picasso and Glide for mMainImage.
        String gLink = sImgUrl +"?w="+GlobalVar.scaleVal( 400)+ "&h=" + GlobalVar.scaleVal( 300)+"&resize=true";
        Picasso.get().load( gLink).into( mMainImage);
        Glide.with(getContext()).load( gLink).into( mMainImage);
        Log.i(TAG, "Scale blur:"+ sImgUrl);

        // The blurred backdrop uses the plain image URL, without size parameters. It is downloaded
        // separately and passed to BlurBuilder with 22.5f before being set on globalImage. A null
        // download or null blur result leaves the previous backdrop in place.
        new DownloadBitmapTask( null, new DownloadBitmapTask.Loader() {
            @Override
            public void onLoad(Bitmap bitmap) {
                if ( bitmap == null) {
                    return;
                }
                Log.i(TAG, "Scale blur:"+ sImgUrl+" bluer");
                Bitmap duplicateBitmap = BlurBuilder.blur( globalImage.getContext(), bitmap, 22.5f);
                if ( duplicateBitmap != null) {
                    globalImage.setImageDrawable(new BitmapDrawable(globalImage.getResources(), duplicateBitmap));
                }
            }
        } ).execute( new String[]{ sImgUrl });
    }

    @Override
    public void onDetach() {
        // onDetach and onDestroy both stop the scheduler. Clearing the field makes whichever of
        // them runs second skip the shutdown.
        super.onDetach();
        if(myScheduledExecutorService!=null) {
            /**
             * Останавливаем таймер перелистывания изображений
             */
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(myScheduledExecutorService!=null) {
            /**
             * Останавливаем таймер перелистывания изображений
             */
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }
}
