/*
 * Runs a step-by-step sequence of full-screen images taken from Resources. The images come from a
 * TreeMap, so steps follow the sorted key order. Every entry with an image becomes an ImageView
 * stacked in one frame, and only the first starts visible; isLoads records which positions
 * finished loading. next() slides in the following loaded step or dismisses past the end. Back
 * runs prev(), which steps back or asks to exit at the first step, and the cancel button runs
 * reg(), which dismisses with startEnter set.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FTEDialog extends EventDialog {
    private static final String TAG = "FTEDialog";
    protected Button buttonOk;
    protected Button buttonCancel;
    /**
     * True only after reg(), so after dismissal a caller can tell the cancel button apart from
     * stepping past the last image.
     */
    protected boolean startEnter = false;
    public boolean isStartEnter() {
        return startEnter;
    }


    public FTEDialog(EventsHandler events) {
        super(events);
    }

    /**
     * Keys are positions in imageViews, and a present key means that image loaded. next() skips
     * positions that have no entry.
     */
    protected final TreeMap<Integer, Boolean> isLoads = new TreeMap<>();
    /**
     * Null makes loadSteps cancel the dialog at once.
     */
    protected TreeMap<String, FullScaleImage> steps;
    protected LinearLayout buttons;
    protected FrameLayout images;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fte);
        Log.i(TAG, "onCreate");
        images = findViewById(R.id.images);
        buttons = findViewById(R.id.buttons);

        buttonCancel =  findViewById(R.id.button_cancel);
        buttonOk =  findViewById(R.id.button_ok);

        buttonOk.setOnClickListener(view -> {
            Metrics.event("click_next");
            next();

        });
        buttonCancel.setOnClickListener(view -> {
            Metrics.event("click_reg");
            reg();
        });
        buttonCancel.setOnFocusChangeListener((view, b) -> {
            if (b) {
                Metrics.event("focus_reg");
            }
        });


        // D-pad right on Ok advances like a click but sends no click metric.
        buttonOk.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    next();
                    return true;
                }
            }
            return false;
        });
        steps = Resources.getResources().getHotfixFTE();
        Metrics.pageIndex("fte");

        buttonOk.setOnFocusChangeListener((view, b) -> {
            if (b) {
                Metrics.event("focus_next");
            }
        });

        initWindow();

        // Runs last, because the load callbacks use buttons, buttonOk and images found above.
        loadSteps();
    }

    protected final ArrayList<ImageView> imageViews = new ArrayList<>();

    protected void loadSteps() {

        // entryIndex counts only entries that have an image, so it equals the view's position in
        // imageViews and its isLoads key. For example, with keys a, b, c and no image on b, a gets
        // 0 and c gets 1.
        if(steps != null) {
            int entryIndex = 0;
            for (Map.Entry<String, FullScaleImage> entry: steps.entrySet()
            ) {
                final String s = entry.getValue().getImage();
                if(entry.getValue().getImage() != null) {
                    Log.i(TAG, "entry: "+entryIndex);
                    ImageView view = new ImageView(getContext());
                    view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view.setVisibility(entryIndex == 0 ? View.VISIBLE : View.GONE);
                    // The first image loads at high priority and is the only one that reveals the
                    // buttons. Until it succeeds or fails, the buttons stay hidden.
                    if(entryIndex == 0){

                        Log.i(TAG, "load:  "+s);
                        final int index = entryIndex;
                        ImageShow.load(s)
                                .noFade()
                                .priority(Picasso.Priority.HIGH)
                                .into(view, new ImageShow.ISCallback() {
                            @Override
                            public void onSuccess() {
                                isLoads.put(index, true);
                                Log.i(TAG, "onSuccess img: " + s +" - ok ");
                                buttons.setVisibility(View.VISIBLE);
                                buttonOk.requestFocus();
                            }

                            @Override
                            public void onError(Exception e, Drawable errorDrawable) {
                                Log.i(TAG, "error img: " + s, e);
                                // After 1 s the buttons appear and next() moves past the unloaded
                                // first step.
                                new Handler().postDelayed(() -> {
                                    buttons.setVisibility(View.VISIBLE);
                                    buttonOk.requestFocus();
                                    next();
                                }, 1000);
                            }
                        });
                    } else {
                        // Later images load at low priority. A failure is only logged, so that
                        // step never enters isLoads and is skipped.
                        final int index = entryIndex;
                        ImageShow.load(entry.getValue().getImage())
                                .noFade()
                                .priority(Picasso.Priority.LOW)
                                .into(view, new ImageShow.ISCallback() {
                            @Override
                            public void onSuccess() {
                                isLoads.put(index, true);
                                Log.i(TAG, "onSuccess img: " + s +" - ok ");
                            }

                            @Override
                            public void onError(Exception e, Drawable errorDrawable) {
                                Log.i(TAG, "error image: " + s, e);
                            }
                        });
                    }
                    imageViews.add(view);
                    // Views are added in order, so later ones draw above earlier ones. next() can
                    // then fade a new step in over the previous one without hiding it.
                    images.addView(view);

                    entryIndex++;
                }

            }

        } else {
            cancel();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false, handled = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode:"+event.getKeyCode());
            // A back key press goes to prev() and is consumed. Other keys and key releases go to
            // the default handling.
            if(GlobalVar.isBack(event)) {
                prev();
                handled = true;
            }

        }
        return (!(res || handled)) ? super.dispatchKeyEvent(event) : true;
    }

    protected int step = 0;

    /**
     * Advances one step and dismisses once step reaches the number of views. For example, with 3
     * views, step 2 becomes 3 and the dialog closes.
     */
    protected synchronized void next() {
        Log.i(TAG, "next: "+step+" size: "+imageViews.size());

        step += 1;
        if(step < imageViews.size()) {

            // Steps whose image has not loaded yet are skipped
            if(isLoads.get(step) == null) {
                Metrics.event("fte_skip", step);
                // The retry calls next() again, which increments once more. For example, from step
                // 0 with position 1 unloaded, step becomes 1 and then 2 is shown, while view 1
                // stays GONE.
                new Handler().postDelayed(this::next, 10);
            } else {
                Metrics.pageIndex("fte_" + step);

                ImageView view = imageViews.get(step);
                // The new step starts a scaled 300 to the right and transparent, then slides and
                // fades in over 200 ms.
                view.setTranslationX(GlobalVar.scaleVal(300));
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate().setDuration(200).alpha(1f)
                        .translationX(0)
                        .start();
            }
        } else {
            Log.i(TAG, "dismiss");
            dismiss();
        }
    }
    /**
     * At the first step, asks to confirm exit. Otherwise it fades the current view out to the
     * right and walks back past GONE (skipped) views, stopping at 0. For example, from 2 with view
     * 1 GONE, it lands on 0 and reports "fte".
     */
    protected void prev() {
        if(step == 0) {
            WinTools.exitConfirm("fte");
        } else {
            ImageView view = imageViews.get(step);
            view.animate().setDuration(300).alpha(0f)
                    .translationX(GlobalVar.scaleVal(300))
                    .start();
            step -= 1;
            while (step > 0 && imageViews.get(step).getVisibility() != View.VISIBLE) {
                step -= 1;
            }
            Metrics.back(step != 0 ? "fte_"+step : "fte");
        }

    }
    /**
     * Closes through dismiss rather than cancel, after setting startEnter.
     */
    protected void reg() {
        Metrics.event("reg");
        startEnter = true;
        dismiss();
    }

}
