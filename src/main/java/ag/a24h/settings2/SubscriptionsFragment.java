/*
 * Shows the user's base tariff card and a list of add-on packets available for it. onCreateView
 * wires the views and calls Users.subscriptions, whose success runs showTariff. showTariff fills
 * the card from DataMain's base subscription, then lists the base packet's available packets,
 * fetching that packet by id when DataMain has none. Card and item focus update the description
 * text. Item clicks and focus send "show_packet" and "select_menu" through GlobalVar, and onEvent
 * handles them by opening Settings2Activity page 202 or setting the description. A result code of
 * 4 for request 100 redraws the page.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SubscriptionsFragment extends Base24hFragment {
    private TextView tariffName;
    private TextView tariffInfo;
    private CardView tariffCard;
    private TextView tariffTitle;
    private TextView description;
    /**
     * This is the base subscription last read from DataMain. The card's focus listener reads it
     * for the description, so it may be null before loading.
     */
    private Subscription subscription;
    private RecyclerView list;
    /**
     * Created on the first non-empty packet list and reused afterwards through setData.
     */
    private ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {
        mMainView = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        tariffName = mMainView.findViewById(R.id.tariff_name);
        tariffInfo = mMainView.findViewById(R.id.tariff_info);
        tariffCard = mMainView.findViewById(R.id.tariff);
        tariffTitle = mMainView.findViewById(R.id.tariff_title);
        description = mMainView.findViewById(R.id.description);

        // Focus turns the card's title and background to focus colours and shows the base packet's
        // description, or empty text when no subscription is loaded. Unfocused, the background is
        // near-transparent.
        tariffCard.setOnFocusChangeListener((v, hasFocus) -> {
            tariffTitle.setTextColor(getResources().getColor(hasFocus? R.color.settings_text_color_focus: R.color.settings_text_color));
            if (hasFocus) {
                description.setText(subscription == null ? "" : subscription.packet.description);
            }

            tariffCard.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
            tariffCard.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
        });

        // Page 201 is opened with request 100, so its result reaches onActivityResult below.
        tariffCard.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), Settings2Activity.class);
            i.putExtra("page", 201);
            startActivityForResult(i, 100);
        });

        list = mMainView.findViewById(R.id.subPacks);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(llm);

        // The loaded array is not read here; showTariff takes the base subscription from DataMain.
        Users.subscriptions(new Subscription.Loader() {
                                @Override
                                public void onLoad(Subscription[] subscriptions) {
                                    showTariff();
                                }

                                @Override
                                public void onError(int code, Message message) {
                                    GlobalVar.GlobalVars().error(message, 2);
                                }
                            }
                );

        // Focus is requested after 100 ms rather than straight away.
        new Handler().postDelayed(() -> {
            tariffCard.requestFocus();
        }, 100);

        return mMainView;
    }

    /**
     * Fills the tariff card from DataMain's base subscription. When there is none, it opens page
     * 201 instead and leaves the card unfilled.
     */
    private void showTariffBase() {

        if (getActivity() == null)return;

        ImageView icon = mMainView.findViewById(R.id.icon);
        subscription = DataMain.instance().getBase();
        if (subscription == null) {
            Intent i = new Intent(getActivity(), Settings2Activity.class);
            i.putExtra("page", 201);
            startActivityForResult(i, 100);
        } else{
        icon.setImageDrawable(getResources().getDrawable(R.drawable.tariff_on));

        tariffName.setText(subscription.packet.name);
        // A paused subscription uses the pause string; both strings get the packet price and the
        // end date formatted by dayHumanFormat.
        tariffInfo.setText(Html.fromHtml(getString(subscription.isPaused? R.string.settings_tariff_info_pause : R.string.settings_tariff_info,
                subscription.packet.price,
                TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt))
        )));
        }
    }

    private void showTariff() {


        showTariffBase();

        // With no base packet in DataMain, the packet is fetched by the base subscription's packet
        // id. With no base subscription either, nothing is fetched and the list keeps its current
        // state.
        Subscription.Packet packet = DataMain.instance().getBasePacket();

        if (packet==null){
            subscription = DataMain.instance().getBase();
            if (subscription != null)
                Subscription.Packet.packetsOne(subscription.packet.id, new Subscription.Packet.LoaderOne(){

                    @Override
                    public void onLoad(Subscription.Packet obj) {
                        showPacket(obj);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                        // 404 ends the attempt. Any other error retries the whole showTariff every
                        // second while the page is open.
                        if (code!=404 && getActivity() != null) {
                            new Handler().postDelayed(() -> {
                                showTariff();
                            }, 1000L);
                        }
                    }
                });
        }else{
            showPacket(packet);
        }
    }




    private void showPacket(Subscription.Packet packet){
        // A null packet or an empty available array hides both the list and its title.
        Subscription.Packet[] mDataset = packet==null?null:packet.available;

        if (mDataset == null || mDataset.length == 0) {
            list.setVisibility(View.GONE);
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.GONE);
        }else {
            list.setVisibility(View.VISIBLE);
            // The list itself never takes focus in either branch; focus goes to its item views.
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);

            if (listAdapter != null) {
                listAdapter.setData(mDataset);
            } else {
                listAdapter = new ListAdapter(mDataset);
                list.setAdapter(listAdapter);
            }
        }
    }

    @Override
    protected void onEvent(String message, long frame, Intent data) {
        super.onEvent(message, frame, data);
        switch (message) {
            case "show_packet":
                Intent i = new Intent(getActivity(), Settings2Activity.class);
                i.putExtra("page", 202);
                // The packet arrives in the "obj" extra and is forwarded unchanged to page 202.
                i.putExtra("obj", data.getSerializableExtra("obj"));
                startActivityForResult(i, 100);
                break;
            case "update_view":
                // "update_view" with no base packet left closes the activity instead of redrawing.
                if (DataMain.instance().getBasePacket() == null) {
                    if (getActivity() != null) getActivity().finish();
                    return;
                }
                showTariff();
                return;
            case "select_menu":
                // The description accepts either a Subscription.Packet or a SettingsTypeMenu in
                // "obj"; other types leave it unchanged.
                if(data.getSerializableExtra("obj") instanceof Subscription.Packet) {
                    Subscription.Packet packet =
                            (Subscription.Packet) data.getSerializableExtra("obj");
                    if (packet != null) description.setText(packet.description);
                }
                if(data.getSerializableExtra("obj") instanceof SettingsTypeMenu) {
                    SettingsTypeMenu packet =
                            (SettingsTypeMenu) data.getSerializableExtra("obj");
                    if (packet != null) description.setText(packet.description);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 4 for request 100 redraws the tariff and packet list; other results are
        // ignored.
        if (requestCode == 100 && resultCode == 4) {
            showTariff();
        }
    }

    /**
     * Static adapter over an array of packets. It inflates holder_pakets_type rows and builds its
     * non-static ItemHolder itself in onCreateViewHolder.
     */
    public static class ListAdapter extends ApiViewAdapter<Subscription.Packet> {
        Subscription.Packet[] mDataSet;

        public ListAdapter(Subscription.Packet[] dataSet) {
            super(dataSet, null, ItemHolder.class, 0, false);
            mDataSet = dataSet;
        }

        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_type, parent, false);

            return new ListAdapter.ItemHolder(v, this);
        }

        @Override
        public void onBindViewHolder(final JViewHolder holder, final int position) {
            // Binds the packet at this position to the holder, so holder.data() below returns it.
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(((Subscription.Packet) holder.data()).name);
            TextView info = holder.itemView.findViewById(R.id.tariff_info);
            TextView name = holder.itemView.findViewById(R.id.tariff_name);
            name.setText(holder.itemView.getResources().getString(R.string.settings_packages_info, ((Subscription.Packet) holder.data()).price));
            info.setText("");
            {
                ImageView icon = holder.itemView.findViewById(R.id.icon);
                // A packet id in the active tariffs gets the "on" icon and text. Otherwise the
                // "off" icon shows, with an end date when DataMain has a subscription for that id.
                // The id is cast from its getId() value to int.
                if (DataMain.instance().isTariffs((int) holder.data().getId())) {
                    icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                    name.setText(R.string.settings_packages_on);
                } else {
                    Subscription sub = DataMain.instance().Tariffs((int) holder.data().getId());
                    if (sub != null)
                        info.setText(WinTools.getActivity().getString(R.string.settings_packages_on_to, TimeFunc.dayFormatHuman2().format(TimeFunc.parse(sub.endAt))));
                    icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));
                }
            }

            holder.itemView.setOnClickListener(v -> {
                // The click sends "show_packet" with the row position; onEvent above opens page
                // 202 for it.
                GlobalVar.GlobalVars().action("show_packet", position, data());
            });

        }

        @Override
        public int getItemCount() {
            // A null array counts as zero rows.
            return mDataSet == null ? 0 : mDataSet.length;
        }

        void setData(final Subscription.Packet[] data) {
            // Replaces the array and redraws every row, since notifyDataSetChanged gives no finer
            // change.
            mDataSet = data;
            notifyDataSetChanged();
        }

        public class ItemHolder extends JViewHolder {

            ItemHolder(View v, ListAdapter adapter) {
                super(v, adapter);
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                super.onFocusChange(view, hasFocus);

                // Same highlight rules as the tariff card: near-transparent background when
                // unfocused, focus colours when focused.
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);

                itemView.findViewById(R.id.bg).setBackgroundColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));

                TextView name = itemView.findViewById(R.id.tariff_title);
                name.setTextColor(view.getContext().getResources().getColor(hasFocus? R.color.settings_text_color_focus: R.color.settings_text_color));

                if (hasFocus) {
                    // Only gaining focus sends "select_menu", so the description tracks the
                    // focused item.
                    GlobalVar.GlobalVars().action("select_menu", 0, data());
                }
            }
        }
    }
}
