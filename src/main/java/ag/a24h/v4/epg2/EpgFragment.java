/*
 * Drives a two-panel program guide screen by showing, hiding and sliding its views in response to
 * named events. onCreateView inflates the layout and hides the guide panel. onEvent then switches
 * those views in reply to string events. The category and channel panels slide horizontally with
 * ViewPropertyAnimator, and some visibility changes wait for animation callbacks. All view lookups
 * go through mMainView, so events must arrive only after onCreateView has run.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EpgFragment extends BaseFragment {

    /**
     * Animation length in milliseconds, as ViewPropertyAnimator.setDuration expects. It is static,
     * so every instance shares it.
     */
    static int  timeHide = 300;

    /**
     * Read only by the productHideDetail_epg case, which checks it for null before use.
     */
    protected ProductViewFragment current;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2, container, false);
        init();
        // The guide panel starts hidden. Only the loadEpgGuide and hideCategory events make it
        // visible again.
        mMainView.findViewById(R.id.EpgGuide).setVisibility(View.GONE);
        return mMainView;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        // key events are not consumed here
        return false;
    }


//---------------------------------------------------------------------------------

    @Override
    protected void onEvent(String event, long position, final Intent data){

        // Cases match by String.equals, so event names are case-sensitive. An event with no case
        // leaves the views untouched.
        switch (event) {

//----------------------------------------------------------------------------------

            case "loadEpgGuide":
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.VISIBLE);
                break;
            case "showEpgGuide":
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                break;

            //  slides the categories out; position 0 animates, any other value hides at once
            case "hideCategory":
                // For example, position 0 gives a 300 ms slide, while position 3 gives 0 ms and
                // the panel jumps in place.
                int time = position == 0?timeHide:0;
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.VISIBLE);
                // The category list is hidden in onAnimationEnd rather than up front, so it stays
                // on screen while the panel slides 460 scaled units to the left.
                mMainView.findViewById(R.id.epg).animate().translationX(GlobalVar.scaleVal(-460)).setDuration(time).setListener(
                        new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) { }
                            @Override public void onAnimationEnd(Animator animation) {
                                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.INVISIBLE);
                            }
                            @Override public void onAnimationCancel(Animator animation) { }
                            @Override public void onAnimationRepeat(Animator animation) { }
                        }
                );

                break;

            //  открываем список категорий, но скрываем детальную информацию о контенте
            case "showedCategory":
                // Reverses hideCategory: the channel title and guide panel go away and the
                // category list comes back.
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.GONE);
                // Translation 0 returns the panel to its laid-out position. The list is made
                // visible again at animation start in case another listener hid it.
                mMainView.findViewById(R.id.epg).animate().translationX(0).setDuration(timeHide).setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.VISIBLE);
                                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {}
                            @Override
                            public void onAnimationCancel(Animator animation) {}
                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }
                );
                // The channel list is requested as soon as the categories reopen, so both panels
                // come back together.
                action("showChannels", 0L);
                break;


//----------------------------------------------------------------------------------
//  Operations with the list of channels

            case "showChannels":
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                // Brings the channel guide back to its laid-out position. The channel list is
                // shown when the slide starts, not when it ends.
                mMainView.findViewById(R.id.EpgChannelGuide).animate().translationX(GlobalVar.scaleVal(0)).setDuration(timeHide).setListener(
                        new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {
                                mMainView.findViewById(R.id.channelList).setVisibility(View.VISIBLE);
                            }                    @Override public void onAnimationEnd(Animator animation) {
                            }
                            @Override public void onAnimationCancel(Animator animation) { }
                            @Override public void onAnimationRepeat(Animator animation) { }
                        }
                );
                break;

            case "hideChannels":
                // time was declared in the hideCategory case and shares the switch block's scope.
                // It must be assigned here because jumping straight to this case skips that
                // initialisation.
                time = timeHide;
                // Slides the channel guide 560 scaled units to the left. The list becomes
                // invisible as the slide begins.
                mMainView.findViewById(R.id.EpgChannelGuide).animate().translationX(GlobalVar.scaleVal(-560)).setDuration(time).setListener(
                        new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {
                                mMainView.findViewById(R.id.channelList).setVisibility(View.INVISIBLE);
                            }                    @Override public void onAnimationEnd(Animator animation) {
                        }
                            @Override public void onAnimationCancel(Animator animation) { }
                            @Override public void onAnimationRepeat(Animator animation) { }
                        }
                );
                break;

//----------------------------------------------------------------------------------
//  Operations with epg program

            case "showGuideProduct":
                break;

            case "productHideDetail_epg":
                // current may be null, so the check avoids a NullPointerException.
                if(current != null){
                    current.getProductId();
                }


            break;
        }
    }

}
