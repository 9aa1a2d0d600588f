/*
 * Shows the detail screen for a single video taken from the intent's "video" extra. onCreate logs
 * the page view and finishes early when no video was passed. Otherwise it fills in the poster,
 * blurred backdrop, age, genres, ratings and description, and wires the play, description and
 * favorite buttons. A favorite toggle goes through SingleFavoriteLoader, which replaces
 * nCurrentVideo and calls updateView. dispatchKeyEvent offers each key-down to the visible Common
 * ancestors of the focused view before the default handling.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SingleActivity extends EventsActivity {
    private ImageView globalImage;
    private ImageView mImageFavoriteView;
    /**
     * Package-visible so that SingleFavoriteLoader can swap in the Video returned after a favorite
     * toggle.
     */
    Video nCurrentVideo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_v5_single);

            this.nCurrentVideo = (Video) getIntent().getSerializableExtra("video");


        // The page view is logged before the null check, with id 0 when no video was passed.
        Metrics.page( "single_video_detail", (nCurrentVideo == null ? 0L : nCurrentVideo.id) );
        if (nCurrentVideo == null) {
            finish();
            return;
        }

            ImageView image1 = findViewById(R.id.imageMain);
            globalImage = findViewById(R.id.globalImage);
            String imageUrl = nCurrentVideo.getImage();
            // The poster is loaded only for a non-empty URL. It is sized from a 340x486 base
            // through scaleVal and cropped.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                String logoUrl = imageUrl + "?w=" + GlobalVar.scaleVal(340) + "&h=" + GlobalVar.scaleVal(486) + "&crop=true";
                Log.i(TAG, "np Scale blur:" + logoUrl);
                Picasso.get().load(logoUrl).into(image1);
            }

            ImageView Logoimg = findViewById(R.id.logo);
            String logoUrl = nCurrentVideo.source.img;
            Picasso.get().load(logoUrl).into(Logoimg);

            // Backdrop URL at a 1280x720 base size, built from the same image URL as the poster.
            String blurUrl = imageUrl + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720);

            // The backdrop is downloaded as a Bitmap and blurred with radius 22.5. A null bitmap
            // or a null blur result leaves globalImage unchanged.
            DownloadBitmapTask dn = new DownloadBitmapTask(null, bitmap -> {
                if (bitmap != null) {
                    Log.i(TAG, "Scale blur:" + blurUrl + " bluer");
                    final Bitmap bluer = BlurBuilder.blur(getBaseContext(), bitmap, 22.5f);
                    if (bluer != null)
                        globalImage.setImageDrawable(new BitmapDrawable(getResources(), bluer));

                }
                }
            );
            dn.execute(blurUrl);

            TextView titleName = findViewById(R.id.videoName);
            titleName.setText(nCurrentVideo.name);

            TextView tv2 = findViewById(R.id.prodInfo);
            TextView age = findViewById(R.id.prodAge);

            // An age such as 12 shows as "12+", while 0 or below hides the label.
            if (nCurrentVideo.age > 0) {
                age.setText(nCurrentVideo.age + "+");
                age.setVisibility(View.VISIBLE);
            } else
                age.setVisibility(View.GONE);


            StringBuilder gen_lit = new StringBuilder();
            // Joins genre names with ", ", adding the separator only after the first name. An
            // empty list gives an empty label.
            for (Genre g : nCurrentVideo.genres)
            {
                if (! gen_lit.toString().equals("")) gen_lit.append(", ");
                gen_lit.append(g.name);
            }
            tv2.setText(gen_lit.toString());

            // A rating block appears only when its value is above 0.
            if (0 < nCurrentVideo.ratingIMDB) {
                ((TextView) findViewById(R.id.imdbVal)).setText(String.valueOf(nCurrentVideo.ratingIMDB));
                findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.imdbView).setVisibility(View.GONE);
            }
            if (0 < nCurrentVideo.ratingKinopoisk) {
                ((TextView) findViewById(R.id.kpVal)).setText(String.valueOf(nCurrentVideo.ratingKinopoisk));
                findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.kpView).setVisibility(View.GONE);
            }

        // Falls back to the full description, or to "" when that is null too. This way the length
        // check below always has a string.
        if (nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.isEmpty()) {
            nCurrentVideo.shortDescription = nCurrentVideo.description == null ? "" : nCurrentVideo.description;
        }
            ((Button) findViewById(R.id.moreButtonProduct)).setText(nCurrentVideo.shortDescription);
        // Texts under 300 characters make the button unfocusable and give it no listener. Longer
        // texts open InfoActivity with the full description under request code 1.
        if (nCurrentVideo.shortDescription.length() < 300) {
            findViewById(R.id.moreButtonProduct).setFocusable(false);
            findViewById(R.id.moreButtonProduct).setFocusableInTouchMode(false);
        }
        else
            findViewById(R.id.moreButtonProduct).setOnClickListener(v -> {

            Metrics.event("single_video_detail_description", nCurrentVideo.id);
            Intent intent = new Intent(getBaseContext(), InfoActivity.class);
            intent.putExtra("id", (long) nCurrentVideo.id);
            intent.putExtra("type", "single_video_detail");
            intent.putExtra("title", nCurrentVideo.name);
            intent.putExtra("text", nCurrentVideo.description);
            startActivityForResult(intent, 1);
            });

        findViewById(R.id.playButton).setOnClickListener(v -> {
            // When Video.notExist is true for the source, the play request is saved as a
            // Destination and accessMessage is shown instead of starting the player.
            if (Video.notExist(nCurrentVideo.source.id)) {
                setDestination( new Destination(nCurrentVideo.id,"playVideo",0));
                nCurrentVideo.accessMessage();
                return;
            }
            Metrics.event("play", nCurrentVideo.id);

            Intent intent;
            Context ctx = getBaseContext();
            boolean useVodExo = getResources().getBoolean(R.bool.use_vod_exo);
            // VodActivity gets only the video extra here. Request code 1 brings its return to
            // onActivityResult.
            intent = new Intent(ctx, VodActivity.class);
            intent.putExtra("video", nCurrentVideo);

            startActivityForResult(intent, 1);
            }
        );

        mImageFavoriteView = findViewById(R.id.favProduct);
        mImageFavoriteView.setOnClickListener(v -> {
            if (nCurrentVideo != null) {
                Metrics.event("toggle_favorite", nCurrentVideo.id);
                // SingleFavoriteLoader applies the returned video once toggleFavorite calls it
                // back. The updateView just after redraws from the current state straight away.
                nCurrentVideo.toggleFavorite(new SingleFavoriteLoader(SingleActivity.this));
            }
            updateView();
        });


        // The result defaults to 1000 and becomes 1 when the activity was launched with exec=true.
        setResult(1000);
        updateView();

        if (getIntent().getBooleanExtra("exec", false)) {
            setResult(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs the return to this screen for any activity started here, before the default
        // handling.
        Metrics.back( "single_video_detail", String.valueOf(nCurrentVideo.id) );

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Focus goes to the play button after creation and again on every resume, so returning
        // from the player or the description lands on it.
        findViewById(R.id.playButton).requestFocus();
    }

    /**
     * Null favorite shows fav_blur with label_recommendation1, and any other value shows fav_del
     * with label_recommendation2.
     */
    final void updateView() {
        if (nCurrentVideo != null) {
            if (nCurrentVideo.favorite == null) {
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation2);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.playButton).requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed below, and every other action takes the default path.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        boolean isPress = false;

        View view = getCurrentFocus();
        if (view != null) {
            // Offers the key to each Common view from the focused view upward. The first one that
            // consumes it ends the walk.
            do {
                if (view instanceof Common) {
                     View tmp = view;
                     boolean isShow = true;
                     // the view only handles keys when no ancestor is hidden
                     while (true) {
                        // Stops at the first ancestor that is null or whose parent is not a View.
                        // A GONE ancestor on the way keeps this view from receiving the key.
                        tmp = (View) tmp.getParent();
                        if (tmp == null)
                            break;
                        if (tmp.getVisibility() == View.GONE) {
                            isShow = false;
                            break;
                        }
                        if (!(tmp.getParent() instanceof View))
                            break;
                    }
                    if (isShow) {
                        isPress = view.dispatchKeyEvent(event);
                        if (isPress) break;
                    }
                }
                if (view.getParent() instanceof View) {
                    view = (View) view.getParent();
                } else
                    break;

            } while (view != null);
        }

        // An unhandled back key finishes the activity, or exits the process when it was launched
        // with exec=true.
        if (!isPress && GlobalVar.isBack(event)) {
            if (getIntent().getBooleanExtra("exec", false)) {
                System.exit(0);
            } else {
                finish();
            }
        }

        // Returns true when the walk or the default dispatch handled the event.
        if (!isPress && !super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }


}
