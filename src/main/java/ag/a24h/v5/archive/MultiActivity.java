/*
 * Shows the detail screen for a multi-part video taken from the intent's "video" extra. onCreate
 * fills in the poster, the blurred backdrop, age, genres, ratings and description. It also wires
 * the play, description and favorite buttons and adds an EpisodeFragment into product_list. A
 * favorite toggle goes through MultiFavoriteLoader, which replaces nCurrentVideo and calls
 * updateView. call() takes loading state, the selected row and focus-loss signals, and select_row
 * then steers how dispatchKeyEvent handles UP. When a started activity returns, the video is
 * reloaded and passed on as an updateHistory action.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.InvertImageButton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MultiActivity extends EventsActivity {
    private ImageView globalImage;
    private ImageView mImageFavoriteView;
    /**
     * Package-visible so that MultiFavoriteLoader can swap in the Video returned after a favorite
     * toggle.
     */
    Video nCurrentVideo;
    private InvertImageButton playButton;
    private ProgressBar pbMainLoading;
    /**
     * Last row index received through call("select_row"). While it is 0, an unhandled UP key sends
     * focus back to the play button.
     */
    private long select_row = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_multy);

        playButton = findViewById(R.id.playButton);

        this.nCurrentVideo = (Video) getIntent().getSerializableExtra("video");

        // With no video extra the activity finishes before any view is filled, so the code below
        // can dereference nCurrentVideo.
        if (nCurrentVideo != null)
            Metrics.page("multi_video_detail", nCurrentVideo.id);
        else {
            finish();
            return;
        }

        pbMainLoading = findViewById(R.id.pbMainLoading);

        ImageView Logoimg = findViewById(R.id.logo);
        String logoUrl = nCurrentVideo.source.img;
        Log.i(TAG, "logo:" + logoUrl);
        Picasso.get().load(logoUrl).into(Logoimg);

        ImageView image1 = findViewById(R.id.imageMain);
        globalImage = findViewById(R.id.globalImage);

        String imageUrl = nCurrentVideo.getImage("cover");
        if (imageUrl != null && ! imageUrl.equals("")) {
            // Both sizes pass through GlobalVar.scaleVal. The poster asks for a 300x450 base with
            // crop=true, and the backdrop asks for a 1280x720 base with no crop.
            String coverUrl = imageUrl + "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450) + "&crop=true";
            Log.i(TAG, "img:" + coverUrl);
            String blurUrl = imageUrl + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720);
            Picasso.get().load(coverUrl).into(image1);

            // The backdrop is downloaded as a raw Bitmap and blurred with radius 22.5 before it is
            // shown. A null download or a null blur result leaves globalImage as it was.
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
        }

        TextView titleName = findViewById(R.id.videoName);
        titleName.setText(nCurrentVideo.name);

        TextView tv2 = findViewById(R.id.prodInfo);
        TextView age = findViewById(R.id.prodAge);
        if (nCurrentVideo != null) {
            if (nCurrentVideo.age > 0) {
                // An age such as 16 shows as "16+", while 0 or below hides the label.
                age.setText(String.format("%d+", nCurrentVideo.age));
                age.setVisibility(View.VISIBLE);
            } else
                age.setVisibility(View.GONE);

            StringBuilder gen_lit = new StringBuilder();
            // The separator is added only once the builder holds text, so genres Drama and Comedy
            // give "Drama, Comedy". An empty genres list leaves the label empty.
            for (Genre g : nCurrentVideo.genres)
            {
                if (! gen_lit.toString().equals("")) gen_lit.append(", ");
                gen_lit.append(g.name);
            }
            tv2.setText(gen_lit.toString());

            // Each rating block is shown only for a positive value, so a rating of 0 hides it.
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

            // A missing or empty short description is replaced by the full description, or by ""
            // when both are null. This keeps the length check below from seeing null.
            if (nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.equals("")) {
                nCurrentVideo.shortDescription = nCurrentVideo.description == null ? "" : nCurrentVideo.description;
            }
            ((Button) findViewById(R.id.moreButtonProduct)).setText(nCurrentVideo.shortDescription);
            // Under 300 characters the button is made unfocusable and gets no click listener. At
            // 300 or more, a click logs a metric and opens showDescription.
            if (nCurrentVideo.shortDescription.length() < 300) {
                findViewById(R.id.moreButtonProduct).setFocusable(false);
                findViewById(R.id.moreButtonProduct).setFocusableInTouchMode(false);
            }
            else
            findViewById(R.id.moreButtonProduct).setOnClickListener(v -> {

                Metrics.event("multi_video_detail_description", nCurrentVideo.id);
                showDescription();
            });

            playButton.setOnClickListener(v -> {
                        // When Video.notExist is true for the source id, playback is not started.
                        // The play request is stored as a Destination and accessMessage is shown
                        // instead.
                        if (Video.notExist(nCurrentVideo.source.id)) {
                            setDestination( new Destination(nCurrentVideo.id,"playVideo",0));
                            nCurrentVideo.accessMessage();
                            return;
                        }
                        Metrics.event("play", nCurrentVideo.id);

                        // Starts VodActivity with episode_id 0 under request code 1. Its return
                        // reaches onActivityResult, which reloads the video.
                        Intent intent = new Intent(getBaseContext(), VodActivity.class);
                        intent.putExtra("video", nCurrentVideo);
                        intent.putExtra("episode_id", 0);

                        startActivityForResult(intent, 1);
                    }
            );
        }

        loadSerials();

        // Focus is requested here and again in onPostCreate, after the fragment transaction has
        // been committed.
        playButton.requestFocus();

        mImageFavoriteView = findViewById(R.id.favProduct);
        mImageFavoriteView.setOnClickListener(v -> {
            if (nCurrentVideo != null) {
                Metrics.event("toggle_favorite", nCurrentVideo.id);
                // toggleFavorite reports back through MultiFavoriteLoader, which swaps in the
                // returned video and redraws. The updateView call just after redraws from the
                // state held right now.
                nCurrentVideo.toggleFavorite(new MultiFavoriteLoader(MultiActivity.this));
            }
            updateView();
        });

        updateView();

        // The default result is 1000. When the activity is launched with exec=true, it is replaced
        // by the exit_app index.
        setResult(1000);

        if (getIntent().getBooleanExtra("exec", false)) {
            setResult(ActivityResult.exit_app.index());
        }

    }

    private void showDescription() {
        Intent intent = new Intent(getBaseContext(), InfoActivity.class);
        // The cast makes the "id" extra a long rather than whatever type the id field has.
        intent.putExtra("id", (long) nCurrentVideo.id);
        intent.putExtra("type", "multi_video_detail");
        intent.putExtra("title", nCurrentVideo.name);
        intent.putExtra("text", nCurrentVideo.description);
        startActivityForResult(intent, 1);
    }

    private void loadSerials() {
        EpisodeFragment episodeFragment = new EpisodeFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.product_list, episodeFragment).commit();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        playButton.requestFocus();
    }

    /**
     * Favorite state is read from whether favorite is null. Null shows fav_blur with
     * label_recommendation1, and non-null shows fav_del with label_recommendation2.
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
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events get the custom routing. Key-up and other actions go straight to the
        // default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        boolean isPress = false;

        View view = getCurrentFocus();
        if (view != null) {
            // Walks from the focused view up through its parents and offers the key to each Common
            // view in turn. The first view that consumes it stops the walk.
            do {
                if (view instanceof Common) {
                     View tmp = view;
                     boolean isShow = true;
                     // the view only handles keys when no ancestor is hidden
                     while (true) {
                        // Climbs ancestors until one is null or its parent is no longer a View.
                        // Any ancestor that is GONE marks this view as hidden, so it does not get
                        // the key.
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

        // An unhandled back key finishes the screen. With exec=true it ends the whole process
        // through System.exit instead.
        if (!isPress && GlobalVar.isBack(event)) {
            if (getIntent().getBooleanExtra("exec", false)) {
                System.exit(0);
            } else {
                finish();
            }
        }

        // With row 0 selected, an unhandled UP moves focus to the play button, unless that button
        // or the description button already has focus.
        if (!isPress && select_row == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && !playButton.isFocused() && !findViewById(R.id.moreButtonProduct).isFocused()) {
            playButton.requestFocus();
            isPress = true;
        }

        // Falls back to the default dispatch. The method returns true if the walk, the UP rule or
        // the default dispatch handled the event.
        if (!isPress && !super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }

    @Override
    public void call(String function, long par, JObject obj) {
        super.call(function, par, obj);
        switch (function) {
            case "loadData":
                // A par of 1 shows the spinner, and any other value hides it.
                pbMainLoading.setVisibility(par == 1 ? View.VISIBLE : View.GONE);
                break;
            case "lostVideoList":
                // Posting with a 10 ms delay lets the focus change run after the current event has
                // been handled.
                new Handler().postDelayed(() -> playButton.requestFocus(), 10);
                break;
            case "select_row":
                select_row = par;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when any activity started here returns, whether the player or the description. It
        // logs the back event, then reloads the video by id. On success the reloaded video
        // replaces nCurrentVideo and is sent as updateHistory, and on error the message goes to
        // the global error handler with 2.
        Metrics.back( "multi_video_detail", String.valueOf(nCurrentVideo.id) );
        super.onActivityResult(requestCode, resultCode, data);
        Video.one(nCurrentVideo.getId(), new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                nCurrentVideo = video;
                action("updateHistory", video.getId(), video);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }


}
