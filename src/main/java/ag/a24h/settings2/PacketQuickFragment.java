/*
 * Lists the quick packets passed to the hosting activity under "packet_list" and shows the focused
 * packet's HTML description. ListAdapter binds each packet's title and total price into a row.
 * ItemHolder broadcasts "select_menu" through GlobalVar when a row gains focus, and a click
 * broadcasts "show_packet". onEvent handles both: "select_menu" fills the description, and
 * "show_packet" opens Settings2Activity on page 202 with the chosen packet, using request code
 * 100. The activity result is preset to ActivityResult.none when the view is created.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PacketQuickFragment extends Base24hFragment {

    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_packet_quick, container, false);
        init();
        // Without an activity there is no intent to read the packets from, so the bare layout is
        // returned and no list is set up.
        if (getActivity() == null) return mMainView;

        // Read from the launching intent's "packet_list" extra and handed to the adapter as is.
        Channel.QuickPackets[] packets = (Channel.QuickPackets[]) getActivity().getIntent().getSerializableExtra("packet_list");

        description = mMainView.findViewById(R.id.description);
        RecyclerView list = mMainView.findViewById(R.id.tariffs);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);
        ListAdapter listAdapter = new ListAdapter(packets);
        list.setAdapter(listAdapter);

        // Preset when the view is created, so this is the result reported unless something later
        // sets another.
        getActivity().setResult(ActivityResult.none.index());
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long position, Intent intent) {
        super.onEvent(event, position, intent);
        switch (event) {
            case "select_menu":
                Channel.QuickPackets obj = (Channel.QuickPackets) intent.getSerializableExtra("obj");
                // An event that carries no packet leaves the description unchanged.
                if (obj == null) return;
                Spanned spanned = Html.fromHtml(obj.getDescription());
                description.setText(spanned);
                break;
            case "show_packet":
                Intent intent1 = new Intent(getActivity(), Settings2Activity.class);
                // Page 202 picks the screen that Settings2Activity opens, and the packet object
                // from the event is forwarded unchanged under "obj".
                intent1.putExtra("page", 202);
                intent1.putExtra("obj", intent.getSerializableExtra("obj"));
                startActivityForResult(intent1, 100);
                break;
        }
    }


    /**
     * Adapter over a fixed array. It keeps its own reference in mDataSet because onBindViewHolder
     * indexes it directly by position.
     */
    public static class ListAdapter extends ApiViewAdapter<Channel.QuickPackets> {
        final Channel.QuickPackets[] mDataSet;

        ListAdapter(Channel.QuickPackets[] data) {
            super(data, null, ItemHolder.class, 0L, false);
            mDataSet = data;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_pakets_type, parent, false);
            return new ItemHolder(v, this);
        }


        @Override
        public void onBindViewHolder(@NonNull final JViewHolder holder, final int position) {
            // setData must come first, because the title and price below are read back through
            // holder.data().
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            TextView tv = holder.itemView.findViewById(R.id.tariff_title);
            tv.setText(((Channel.QuickPackets) holder.data()).getTitle());

            TextView tv2 = holder.itemView.findViewById(R.id.tariff_name);
            // The packet's totalPrice is formatted into the settings_packages_info2 string
            // resource.
            tv2.setText(holder.itemView.getResources().getString(R.string.settings_packages_info2, ((Channel.QuickPackets) holder.data()).totalPrice));

            ImageView iv = holder.itemView.findViewById(R.id.icon);
            // Every row gets the same tariff_off icon, whatever the packet.
            iv.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));
            // The lambda captures the bound position. The resulting "show_packet" broadcast is
            // handled by the hosting fragment's onEvent.
            holder.itemView.setOnClickListener(view -> GlobalVar.GlobalVars().action("show_packet", position, data()));
        }


        public class ItemHolder extends JViewHolder {
            ItemHolder(@NonNull View v, final ListAdapter adapter) {
                super(v, adapter);
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                super.onFocusChange(view, hasFocus);
                // When unfocused, the background is set to alpha 0.01, almost transparent but not
                // zero. Focus swaps the background and title colours between the focus and normal
                // resources.
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1.f : (float) 0.01);
                itemView.findViewById(R.id.bg).setBackgroundColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
                TextView tv = itemView.findViewById(R.id.tariff_title);
                tv.setTextColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
                // Only gaining focus broadcasts "select_menu", so the description follows the
                // focused packet. Position 0 is passed, and the receiving onEvent ignores it.
                if (hasFocus) GlobalVar.GlobalVars().action("select_menu", 0, data());
            }
        }
    }


}
