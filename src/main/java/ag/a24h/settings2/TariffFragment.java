/*
 * Fetches every packet with its "availables" included, keeps only those flagged base, and hands
 * them to the list adapter shared with the subscriptions page. Events drive the rest:
 * "show_packet" opens page 202 for request 100, "select_menu" shows the focused packet's HTML
 * description beside the list, and "update_view" reloads. Each return from request 100 sets the
 * activity result and reloads the list into the same adapter.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tariff page (201): the base tariffs of the service, the one subscribed marked "on". A tariff
 * opens its packet page (202) to subscribe; coming back from it reloads the list, and the
 * subscriptions page under this one reloads its tariff (result 4).
 */
public class TariffFragment extends Base24hFragment {
    private static final String TAG = TariffFragment.class.getSimpleName();
    private RecyclerView list;
    private TextView description;
    /**
     * Created on the first show, then reused through setData, so a reload keeps the list's adapter
     * instead of replacing it.
     */
    private SubscriptionsFragment.ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_tariff, container, false);
        init();
        description = mMainView.findViewById(R.id.description);
        list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        load();
        return mMainView;
    }

    /**
     * Loads the packets with the packets each can take, and keeps the base ones.
     */
    private void load() {
        HashMap<String, String> query = new HashMap<>();
        // Asks the server to include each packet's available packets, so a tariff passed on to the
        // packet page carries them.
        query.put("includes", "availables");
        DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Subscription.Packet[] packets;
                try {
                    packets = new Gson().fromJson(json, Subscription.Packet[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(e.getMessage())), 2L);
                    return;
                }
                ArrayList<Subscription.Packet> base = new ArrayList<>();
                // A null parse result gives an empty list. A packet whose base flag is null counts
                // as not base, because only Boolean.TRUE passes the check.
                if (packets != null)
                    for (Subscription.Packet packet : packets)
                        if (Boolean.TRUE.equals(packet.base)) base.add(packet);
                Log.i(TAG, "base tariffs:" + base.size());
                show(base.toArray(new Subscription.Packet[0]));
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        }, query);
    }

    private void show(Subscription.Packet[] packets) {
        // The response can arrive after the fragment has left its activity; then no view is
        // touched.
        if (getActivity() == null) return;
        // For example, a response with no base packets gives a length of 0, which shows the empty
        // view over an empty list.
        mMainView.findViewById(R.id.empty).setVisibility(packets.length == 0 ? View.VISIBLE : View.GONE);
        if (listAdapter == null) {
            listAdapter = new SubscriptionsFragment.ListAdapter(packets);
            list.setAdapter(listAdapter);
        } else {
            listAdapter.setData(packets);
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "show_packet": {
                if (getActivity() == null) break;
                Intent intent = new Intent(getActivity(), Settings2Activity.class);
                intent.putExtra("page", 202);
                // The packet carried by the event is passed on unchanged as "obj".
                intent.putExtra("obj", data.getSerializableExtra("obj"));
                startActivityForResult(intent, 100);
                break;
            }
            case "select_menu": {
                // instanceof is also false for a missing "obj", so any other selection leaves the
                // description as it was.
                if (data.getSerializableExtra("obj") instanceof Subscription.Packet) {
                    Subscription.Packet packet = (Subscription.Packet) data.getSerializableExtra("obj");
                    // Descriptions are HTML and are rendered as such; a null one clears the text.
                    description.setText(packet.description == null ? "" : Html.fromHtml(packet.description));
                }
                break;
            }
            case "update_view":
                load();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // Result 4 is set on every return from request 100, whatever result code the packet
            // page gave, and the list is reloaded in case a subscription changed.
            if (getActivity() != null) getActivity().setResult(4);
            load();
        }
    }
}
