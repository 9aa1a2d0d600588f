package ag.a24h.common;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Base of the newer screen fragments. It is the BaseFragment of the older screens (registration
 * as a frame of its EventsHandler activity, onEvent, the FrameBaseLayout link of init() and the
 * navigation to programs, videos and channels) with action(...) posting on the app's event bus,
 * the way EventsActivity does.
 */
public class Base24hFragment extends BaseFragment {

    public static final String TAG = Base24hFragment.class.getSimpleName();

    /**
     * The activity this fragment is registered with, while it is attached.
     */
    protected EventsHandler eventsHandler;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsHandler)
            eventsHandler = (EventsHandler) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventsHandler = null;
    }

    public void showProduct(long id) {
        showProduct((int) id);
    }

    @Override
    public void action(String event, long code) {
        GlobalVar.GlobalVars().action(event, code);
    }

    @Override
    public void action(String event, long code, JObject obj) {
        GlobalVar.GlobalVars().action(event, code, obj);
    }
}
