/*
 * Shows one subscription packet, or a bundle of quick packets, read from the hosting activity's
 * "obj" intent extra. It loads full packet details and renders a description, a video grid and the
 * catalog categories that hold the packet's channels. The subscribe button checks DataMain for the
 * current base packet or subscription to choose between subscribe and unsubscribe, and both
 * confirm dialogs lead into subscribeStart. Payment errors lead either to rebill, which polls the
 * transaction status, or to startPayment, which opens the payment page or returns a result to the
 * caller. The fields packet, quickPackets and callBack are shared across these asynchronous
 * callbacks, and the D-pad up and down keys drive a one-pixel scroll loop.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.Currency;

public class PacketFragment extends Base24hFragment {
	private RecyclerView cinemaView;
	private Button btSubscriber;
	private LinearLayout mContent;
	private Subscription.Packet packet;
	private Channel.QuickPackets quickPackets;
	private RecyclerView catalog;
	/**
	 * Counts quick-packet detail requests still outstanding; it is reset to the bundle length
	 * before they start, and packetsList runs when it reaches zero. With an empty bundle no
	 * request is made, so packetsList is never reached and the loader stays shown.
	 */
	private int packetCount = 1;
	/**
	 * Handle of the single-packet detail request, cancelled in onDetach; quick-packet requests are
	 * not kept here.
	 */
	private DataSource.dataClient dataClient;
	private ScrollView scrollContainer;
	/**
	 * Kept in a field so the delayed 402 handler can hand the same loader to rebill.
	 */
	private Subscription.Loader callBack = null;
	/**
	 * LineNumber is the vertical pixel offset applied to scrollContainer; dx is the scroll
	 * direction: 1 down, -1 up, 0 stopped.
	 */
	private int LineNumber = 0;
	private int dx = 1;
	/**
	 * One shared runnable instance lets scrollText cancel a pending step with removeCallbacks
	 * before it schedules the next one.
	 */
	private final Handler scrollHandler = new Handler();
	private final Runnable scrollRunnable = this::scrollText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_paket, container, false);
		init();

		mContent = mMainView.findViewById(R.id.mainContent);
		scrollContainer = mMainView.findViewById(R.id.scrollContainer);
		
		// Focus starts on the subscribe button, so D-pad navigation begins there.
		mMainView.findViewById(R.id.settings_subscribe).requestFocus();
		mMainView.findViewById(R.id.settings_button).setOnClickListener((v) -> {
			if (getActivity() != null){
				getActivity().finish();
			};
		});
		
		// With no activity there is no intent to read, so the bare layout is returned and nothing
		// loads.
		if (getActivity() == null) return mMainView;
		// A default result is set at once, so leaving through the settings button or back reports
		// hide_dialog; a successful subscription replaces it with a result that carries pay_state.
		getActivity().setResult(ActivityResult.hide_dialog.index());

		// The extra is either a Subscription.Packet or a Channel.QuickPackets; any other value
		// leaves both fields null and starts no loading.
		DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("obj");
		if (obj instanceof Subscription.Packet) { // передали данные пакета
			packet = (Subscription.Packet) obj;
		}

		cinemaView = mMainView.findViewById(R.id.cinema);
		catalog = mMainView.findViewById(R.id.catalog);
		catalog.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
		btSubscriber = mMainView.findViewById(R.id.settings_subscribe);
		// For a base packet, matching the current base packet id means unsubscribe and anything
		// else means subscribe. For an add-on, an existing subscription with that id means
		// unsubscribe. Clicks are ignored while packet or its base flag is null, which covers a
		// bundle whose details have not all arrived.
		btSubscriber.setOnClickListener( v-> {
			if (packet == null) return;
			if (packet.base == null) return;
			if (packet.base) {
				if (DataMain.instance().getBasePacket() != null){

					if (packet.id == DataMain.instance().getBasePacket().id)
						unsubscribe();
					else
						subscribe();
				} else {
					subscribe();
				}
				return;
			} else {
				if (DataMain.instance().getSubscription((int) packet.getId()) == null){
					subscribe();
				} else {
					unsubscribe();
				}
			}
		});

        // Redraws the catalog list 100 ms after creation.
        new Handler().postDelayed(()->
        {
            catalog.invalidate();
        }, 100);


		if (packet != null) {
			Answers.getInstance().logAddToCart(new AddToCartEvent()
									.putItemPrice(BigDecimal.valueOf(packet.price))
									.putCurrency(Currency.getInstance("RUB"))
									.putItemName(packet.name)
									.putItemType(packet.base?"базовый":"дополнительный")
									.putItemId(String.valueOf(packet.id)));
			// The value is the price in hundredths, rounded: a price of 199.5 gives "19950".
			Metrics.event("show_packet_" + packet.id, String.valueOf(Math.round(packet.price * 100.0F)));
			((TextView) mMainView.findViewById(R.id.description)).setText(packet.description);
			// Shows the description from the intent first; when the full packet arrives it
			// replaces the field, and only then are the lists and the button built.
			dataClient = Subscription.Packet.packetsOne(packet.id, new Subscription.Packet.LoaderOne() {
				@Override
				public void onLoad(Subscription.Packet pack) {
					packet = pack;
					init_packet_view();
					init_packet();
				}
				@Override
				public void onError(int code, Message error) {
					// On error the loader stays visible and the button keeps its layout state.
					GlobalVar.GlobalVars().error(error, 2);
				}
			});
			
		} else {
			// Each bundle packet is fetched on its own. The captured position puts every response
			// back into its original slot, whatever order the responses arrive in.
			if (obj instanceof Channel.QuickPackets){
				quickPackets = (Channel.QuickPackets)obj;
				Metrics.event("show_packet" + quickPackets.getIds(), String.valueOf(Math.round(quickPackets.totalPrice * 100.0F)));
				packetCount = quickPackets.packets.length;
				int index = 0;
				for (Subscription.Packet ell: quickPackets.packets){
					final int position = index++;
					Subscription.Packet.packetsOne(ell.id, new Subscription.Packet.LoaderOne() {
						@Override
						public void onLoad(Subscription.Packet pack) {
							// The last response to arrive triggers packetsList: with 3 packets the
							// counter goes 3, 2, 1, 0. A failed request never decrements it, so
							// the merged view does not appear.
							packetCount--;
							quickPackets.packets[position] = pack;
							if (packetCount == 0){
								packetsList(quickPackets);
							}
						}
						@Override
						public void onError(int code, Message error) {
							GlobalVar.GlobalVars().error(error, 2);
						}
					});
					// Add-to-cart is logged from the summary objects in the intent, not from the
					// loaded copies.
					Answers.getInstance().logAddToCart(new AddToCartEvent()
							.putItemPrice(BigDecimal.valueOf(ell.price))
							.putCurrency(Currency.getInstance("RUB"))
							.putItemName(ell.name)
							.putItemType(ell.base?"базовый":"дополнительный")
							.putItemId(String.valueOf(ell.id)));
				}
			}
		}
		return mMainView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (dataClient != null)
			dataClient.cancel();
	}
	
	/**
	 * Merges a bundle into one synthetic add-on packet. It keeps the bundle title and price and
	 * joins the members' videos and channels in member order; duplicates are kept. For example,
	 * members with 2 and 3 videos give 5 videos, the first member's first.
	 */
	private void packetsList(Channel.QuickPackets quickPackets){
		packet = new Subscription.Packet();
		packet.base = false;
		packet.name = quickPackets.getTitle();
		packet.description = quickPackets.getDescription();
		packet.price = quickPackets.totalPrice;
				
		// Builds the HTML text: each member name in bold on its own line, then its trimmed
		// description if there is one.
		StringBuilder desc = new StringBuilder();		
		for (Subscription.Packet ell: quickPackets.packets){
			desc.append("<b>").append(ell.name).append("</b><br />");
			if (ell.description != null)
				desc.append(ell.description.trim()).append("<br />");
			
			// Member video arrays that are null or empty are skipped. Null channel arrays are
			// skipped, but empty ones still go through the copy.
			if (ell.videos != null && ell.videos.length != 0) {
				if (packet.videos == null){
					// The first array found is shared by reference, and each later one is copied
					// into a new, longer array.
					packet.videos = ell.videos;
				} else {
					Subscription.Video[] videos = new Subscription.Video[packet.videos.length + ell.videos.length];
					System.arraycopy(packet.videos, 0, videos, 0, packet.videos.length);
					System.arraycopy(ell.videos, 0, videos, packet.videos.length, ell.videos.length);					
					packet.videos = videos;
				}
			}			
			if (ell.channels != null){
				if (packet.channels == null){
					packet.channels = ell.channels;
				} else {
					Channel[] channels = new Channel[packet.channels.length + ell.channels.length];
					System.arraycopy(packet.channels, 0, channels, 0, packet.channels.length);
					System.arraycopy(ell.channels, 0, channels, packet.channels.length, ell.channels.length);					
					packet.channels = channels;
				}
			}
		}		
		// The built HTML is what the screen shows; packet.description still holds the bundle's own
		// description.
		Spanned ret = Html.fromHtml(desc.toString());

		((TextView) mMainView.findViewById(R.id.description)).setText(ret);
		init_packet_view();
		init_packet();
	}
	
	private void init_packet_view(){
		// With no videos the whole cinema block is hidden; otherwise the videos fill a 3-column
		// grid.
		if (packet.videos == null || packet.videos.length == 0) {
			mMainView.findViewById(R.id.cinema_view).setVisibility(View.GONE);
		} else {
			cinemaView.setLayoutManager(new GridLayoutManager(getContext(), 3));
			cinemaView.setAdapter(new CinemaAdapter(packet.videos));
		}

		// Sums the catalog height: each category gets 120 per row of 6 channels plus 80 for its
		// title and divider. The division is integer division, so 13 channels give 2 full rows; 12
		// is less than 13, so a third row is added, and the result is 360 + 80 = 440.
		Categorie[] catalogs =	getPacket(packet);
		int totalHeight = 0;
		for (Categorie cat: catalogs) {
			Log.i(TAG, "категории: " + cat.name + "channels: " + cat.channels.length);
			int height = Math.round(cat.channels.length / 6) * 120;
			if ((Math.round(cat.channels.length / 6) * 6) < cat.channels.length)
				height = height + 120; // 1 ряд
				
			height = height + 80; // разделитель + название категории
			totalHeight = totalHeight + height;
		}

		catalog.setAdapter(new CategoriesAdapter(catalogs));
		// After one second the content container is set back to WRAP_CONTENT, so it resizes to
		// whatever the adapters have laid out by then.
		new Handler().postDelayed(()->
		{
			FrameLayout.LayoutParams vv = (FrameLayout.LayoutParams) mContent.getLayoutParams();
			vv.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			mContent.setLayoutParams(vv);
			mContent.refreshDrawableState();
		}
		,
		1000);
		
		// The catalog list gets the summed height, scaled through GlobalVar.scaleVal.
		mMainView.findViewById(R.id.catalog).getLayoutParams().height = GlobalVar.scaleVal(totalHeight);
	}
	
	/**
	 * Sets the button label and whether it can be pressed, then reveals the content and hides the
	 * loader. This is the point at which the packet page becomes visible.
	 */
	private void init_packet(){
		if (getActivity() == null) return;
		if (packet.base){
			btSubscriber.setText(getString(R.string.bt_connect));
			if (DataMain.instance().getBasePacket() != null) {
				if (packet.id == DataMain.instance().getBasePacket().id)
					btSubscriber.setText(getString(R.string.bt_disconnect));
			}
			btSubscriber.setVisibility(View.VISIBLE);
			btSubscriber.setClickable(true);
			btSubscriber.setFocusable(true);
		} else {
			// For a subscribed add-on, the button is shown only when the unsubscribe_tariffs flag
			// is set or the subscription renews; otherwise its visibility stays as the layout set
			// it, yet the label still reads disconnect.
			Subscription subscription = DataMain.instance().getSubscription( (int)packet.getId());
			if (subscription != null){
				if (getResources().getBoolean(R.bool.unsubscribe_tariffs)){
					btSubscriber.setClickable(true);
					btSubscriber.setFocusable(true);
					btSubscriber.setVisibility(View.VISIBLE);
				} else {
					if (subscription.renew){
						btSubscriber.setClickable(true);
						btSubscriber.setFocusable(true);
						btSubscriber.setVisibility(View.VISIBLE);
					}
				}				
				btSubscriber.setText(getString(R.string.bt_disconnect));
			} else {
				btSubscriber.setClickable(true);
				btSubscriber.setFocusable(true);
				btSubscriber.setVisibility(View.VISIBLE);
				btSubscriber.setText(getString(R.string.bt_connect));
			}
		}

		mMainView.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
		mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
		
	}
	
	private void unsubscribe(){
		Metrics.event("unsubscribe", 0);

		// Add-on packets, or any packet when unsubscribe_tariffs is set, get a confirm dialog. A
		// base packet without the flag gets only an informational alert and sends no request.
		if (!packet.base || getResources().getBoolean(R.bool.unsubscribe_tariffs)){
			// Fills the placeholders: spaces in the packet name become non-breaking entities,
			// {price} is the raw price, and {account} is the username, or empty with no user.
			DialogTools.confirm(getString(R.string.packet_title_del).replace("{tarrifname}", getString(packet.base? R.string.packet_tariff: R.string.packet_packet)),
					getString(R.string.packet_message_del)
							.replace("{packet}", packet.name.replace(" ", "&nbsp;"))
							.replace("{price}", String.valueOf(packet.price))
							.replace("{account}", (Users.user != null)?Users.user.username:"")
							.replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet)),
					getString(R.string.packet_unsubscribe_ok),
					getString(R.string.packet_message_cancel),
					(dialog, which) -> {
						// Only a BUTTON_NEGATIVE result calls subscribeStart, which then chooses
						// the request from the current subscription state.
						if (which == DialogInterface.BUTTON_NEGATIVE)
							subscribeStart();
					});
			return;
		} else {
			DialogTools.alert(getString(R.string.packet_title_del).replace("{tarrifname}", getString(packet.base? R.string.packet_Tariff: R.string.packet_packet)),
					getString(R.string.packet_title_del_now)
							.replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet)),
					(dialog, which) -> {});
		}

	}
	
	private void subscribe(){
		// A packet with a non-empty agreement returns quietly, with no dialog.
		if ((packet.agreement != null) && (!packet.agreement.equals("")))return;
		String title = getString(R.string.packet_message_title)
				.replace("{packet}", packet.name.replace(" ", "&nbsp;"))
				.replace("{tarrifname}", getString(packet.base?R.string.packet_tariff:R.string.packet_packet));
		String message = getString(R.string.packet_message)
				.replace("{packet}", packet.name.replace(" ", "&nbsp;"))
				.replace("{price}", packet.getPricePeriod())
				.replace("{account}", (Users.user != null)?Users.user.username:"")
				.replace("{tarrifname}", getString(packet.base?R.string.packet_tariff:R.string.packet_packet));

		Metrics.event("subscribe",0);
		DialogTools.confirm(title,
				message,
				getString(R.string.packet_message_ok),
				getString(R.string.packet_message_cancel),
				(dialog, which) -> {
					if (which == DialogInterface.BUTTON_NEGATIVE)
						subscribeStart();
					else
						Metrics.event("subscribe_cancel", 0);
				});


		// After 10 ms, focus moves to the dialog's negative button, the one wired to
		// subscribeStart, provided the current dialog is an AlertDialog.
		new Handler().postDelayed(()->
			{
				if (DialogTools.getAlertDialog() instanceof  AlertDialog)
					((AlertDialog) DialogTools.getAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
			}
			, 10);
	}

	/**
	 * Logs the purchase outcome for the single packet when one is set, and otherwise for the quick
	 * bundle.
	 */
	private void payment(boolean state){
		if (packet != null)
			Answers.getInstance().logPurchase(new PurchaseEvent()
									  .putItemPrice(BigDecimal.valueOf(packet.price))
									  .putCurrency(Currency.getInstance("RUB"))
									  .putItemName(packet.name)
									  .putItemType(packet.base?"базовый":"дополнительный")
									  .putItemId(String.valueOf(packet.id))
									  .putSuccess(state));
		else
			Answers.getInstance().logPurchase(new PurchaseEvent()
							.putItemPrice(BigDecimal.valueOf(quickPackets.totalPrice))
							.putCurrency(Currency.getInstance("RUB"))
							.putItemName(quickPackets.getTitle())
							.putItemType("quickPackets")
							.putItemId(String.valueOf(quickPackets.id))
							.putSuccess(state));
	}

	/**
	 * Shows the progress view and builds the shared loader. On success, DataMain is reloaded
	 * before the activity finishes with pay_state 1, so the subscription data is refreshed first.
	 */
	private void subscribeStart(){
		mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
		callBack = new Subscription.Loader() {
					@Override
					public void onLoad(Subscription[] lists) {
						DataMain.instance().load(new DataMain.Loader(){
							@Override
							public void onLoad() {
								mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
								if (getActivity() != null) {
									Intent ret = new Intent();
									ret.putExtra("pay_state", 1);
									getActivity().setResult(ActivityResult.hide_dialog.index(), ret);
									getActivity().finish();
								}
								// Runs whether or not the activity was still attached.
								payment(true);
							}
							@Override
							public void onInfo(String error) {
								((TextView) mMainView.findViewById(R.id.progressTitle)).setText(error);
							}
							@Override
							public void onError(int code, Message error) {
								mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
								// The error is shown only when it carries a detail, but the failed
								// purchase is always logged.
								if ((error != null) && (error.detail != null))
									GlobalVar.GlobalVars().error(error, 4);
								payment(false);
							}
						});
					}

					@Override
					public void onError(int code, Message error) {
						mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
						// A null error just hides the progress view. rebill sends null both when
						// there is no account and when a transaction ends in "error", so both
						// cases stop here.
						if (error == null) return;
						switch (code) {
							// 402 tries rebill with the stored loader after 10 ms. 400 shows the
							// server message and then opens payment. Every other code goes to the
							// generic error display.
							case 402:
								new Handler().postDelayed(() -> { if(callBack != null) rebill(callBack); }, 10);
								break;
							case 400:
								if (getActivity() != null) Toasty.info(getActivity(), error.error.message).show();
								startPayment();
								break;
							default:
								GlobalVar.GlobalVars().error(error, 4);
								break;
						}
					}
				};
		// With unsubscribe_tariffs set, whether a subscription exists toggles between subscribe
		// and unsubscribe for base and add-on packets alike, and a bundle subscribes all its
		// members together. The return skips the standard path.
		if (getResources().getBoolean(R.bool.unsubscribe_tariffs)){
			if (DataMain.instance().getSubscription((int) packet.getId()) == null){
				if (quickPackets == null) {
					Users.subscribe(packet.id, callBack);
				} else {
					Users.subscribes(quickPackets.packets, callBack);
				}
			} else {
				Users.unSubscribe(packet.id, callBack);
			}
			return;
		}
		// стандартный вариант
		if (packet.base) { // базовый пакет
			Users.subscribe(packet.id, callBack);
		} else {
			if (DataMain.instance().getSubscription((int) packet.getId()) == null) {
				if (quickPackets == null) {
					Metrics.event("subscribe_start", packet.id);
					Users.subscribe(packet.id, callBack);
					Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
							.putTotalPrice(BigDecimal.valueOf(packet.price))
							.putCurrency(Currency.getInstance("RUB"))
							.putCustomAttribute("name", packet.name)
							.putItemCount(1));
				} else {
					Metrics.event("subscribe_quick_start", 0);
					Users.subscribes(quickPackets.packets, callBack);
					Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
							.putTotalPrice(BigDecimal.valueOf(quickPackets.totalPrice))
							.putCustomAttribute("name", quickPackets.getTitle())
							.putCurrency(Currency.getInstance("RUB"))
							.putItemCount(1));
				}
			}else {
				Users.unSubscribe(packet.id, callBack);
			}
		}
	}
	
	/**
	 * Charges the account for the single packet, or for every bundle member. On success it polls
	 * the transaction; on failure it hides the progress view and opens payment.
	 */
	private void rebill(Subscription.Loader callBack){
		Users.Account account = (Users.user == null)?null:Users.user.getAccount();
		if (account == null){
			callBack.onError(0, null); // по идее такое невозможно
			return;
		}
		account.rebill((quickPackets == null)?new Subscription.Packet[]{packet}:quickPackets.packets, new Users.Account.PayInfo.load() {
			@Override
			public void onLoad(Users.Account.PayInfo payInfo) {
				showTransactionResult(payInfo, callBack);
			}
			@Override
			public void onError(int code, Message error) {
				mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
				startPayment();
			}
		});
	}
	
	/**
	 * Polls every 5 s while the status is "in_progress", showing a top-up message on each poll.
	 * "complete" reruns subscribeStart, which sends the subscription request again. "error" ends
	 * through the loader's null-error return. Any other status stops polling with no further
	 * action.
	 */
	private void showTransactionResult(Users.Account.PayInfo payInfo, Subscription.Loader callBack){
		payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
			@Override
			public void onLoad(Users.Account.Transaction trans) {
				Log.i(TAG, "url:" + trans.status);
				if (trans.status.equals("in_progress")){
					new Handler().postDelayed(() -> {
						showTransactionResult(payInfo, callBack);
					}, 5000);
					GlobalVar.GlobalVars().error(new Message(new Message.Error("Пополнение баланса")), 4);
				}
				if (trans.status.equals("complete")){
					subscribeStart();
				}
				if (trans.status.equals("error"))
					callBack.onError(0, null); // не известно что произошло
			}
            @Override
            public void onError(int code, Message error) {
				GlobalVar.GlobalVars().error(error, 4);
            }
        });
	}
	
	/**
	 * Returns when payment is disabled or the fragment is detached. With the quickPay extra, the
	 * fragment finishes with start_payment and hands the data back to the caller; otherwise it
	 * opens page 3 of Settings2Activity for request code 1.
	 */
	private void startPayment(){
		if (!Users.allowPayment()) return; // запрет оплаты в параметрах
		if (getActivity() == null) return;
		if (getActivity().getIntent().getBooleanExtra("quickPay",false)){
			Intent ret = new Intent();
			ret.putExtra("obj", getActivity().getIntent().getSerializableExtra("obj"));
			ret.putExtra("price", packet.price);
			ret.putExtra("packet", packet);
			// For a bundle, the "packet" extra is replaced by the bundle object, and in the else
			// branch the price comes from the bundle total.
			if (quickPackets != null) ret.putExtra("packet", quickPackets);
			getActivity().setResult(ActivityResult.start_payment.index(), ret);
			getActivity().finish();
		} else {
			Intent intent = new Intent(getActivity(), Settings2Activity.class);
			intent.putExtra("packet", packet);
			if (quickPackets != null) intent.putExtra("packet", quickPackets);
			if (packet != null) intent.putExtra("price", packet.price);
			if (quickPackets != null) intent.putExtra("price", quickPackets.totalPrice);
			intent.putExtra("page", 3);
			getActivity().startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Binds each video's title, and its image loaded with Glide as a bitmap.
	 */
	public static class CinemaAdapter extends RecyclerView.Adapter<CinemaAdapter.ItemHolder> {
		final Subscription.Video[] mDataSet;
		
		CinemaAdapter(Subscription.Video[] dataSet) {
			mDataSet = dataSet;
		}
		
		public class ItemHolder extends RecyclerView.ViewHolder {
			Subscription.Video data;
			ItemHolder(View itemView) {
				super(itemView);
			}
		}
		
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_video, parent, false);
			return new ItemHolder(itemView);
		}
		
		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			holder.data = mDataSet[position];
			TextView name = holder.itemView.findViewById(R.id.name);
			name.setText(holder.data.title);
			ImageView view = holder.itemView.findViewById(R.id.logo);

			name.setText(holder.data.title);
			
			// The width 348 and height 90 are scaled and then passed as query parameters on the
			// image URL.
			String url = holder.data.img + "?w=" + GlobalVar.scaleVal(348) + "&h=" + GlobalVar.scaleVal(90);
			Log.i(TAG, "cinema img:" + url);
			Glide.with(view.getContext())
					.asBitmap()
					.load(url)
					.into(view);
		}
		@Override
		public int getItemCount() {
			return mDataSet.length;
		}		
	} 

	/**
	 * Each category row shows its title and a nested 6-column channel grid. The grid height uses
	 * the row rule from init_packet_view, without the extra 80: 6 channels make exactly one row,
	 * so 120 before scaling.
	 */
	public static class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ItemHolder> {
		final Categorie[] mDataSet;
		
		CategoriesAdapter(Categorie[] dataSet) {
			mDataSet = dataSet;
		}
		
		public class ItemHolder extends RecyclerView.ViewHolder {
			Categorie data;
			ItemHolder(View itemView) {
				super(itemView);
			}
		}
		
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_categories, parent, false);
			return new ItemHolder(itemView);
		}
		
		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			holder.data = mDataSet[position];
			TextView name = holder.itemView.findViewById(R.id.title);
			name.setText(holder.data.name);
			Log.i(TAG, "категория:" + holder.data.name);

			RecyclerView channels = holder.itemView.findViewById(R.id.channels);
			int height = Math.round(holder.data.channels.length / 6) * 120;
			if ((Math.round(holder.data.channels.length / 6) * 6) < holder.data.channels.length) height = height + 120; // 1 ряд
			height = GlobalVar.scaleVal(height);
			channels.setLayoutManager(new GridLayoutManager(holder.itemView.getContext(), 6)); 
			channels.setAdapter(new ChannelsAdapter(holder.data.channels));
			channels.getLayoutParams().height = height;
			
		}
		@Override
		public int getItemCount() {
			return mDataSet.length;
		}		
	} 

	/**
	 * Each channel cell loads two images: color_bg into the logo through Glide, and bg as the
	 * logo's background through Picasso.
	 */
	public static class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ItemHolder> {
		final Channel[] mDataSet;
		
		ChannelsAdapter(Channel[] dataSet) {
			mDataSet = dataSet;
		}
		
		public class ItemHolder extends RecyclerView.ViewHolder {
			Channel data;
			Target bgTarget;
			ItemHolder(View itemView) {
				super(itemView);
			}
		}
		
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_channels, parent, false);
			return new ItemHolder(itemView);
		}
		
		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			holder.data = mDataSet[position];
			TextView name = holder.itemView.findViewById(R.id.name);
			name.setText(holder.data.name);

			ImageView imageView = holder.itemView.findViewById(R.id.logo);
			
			int w = GlobalVar.scaleVal(160);
			int h = GlobalVar.scaleVal(90);
			
			String url = holder.data.cover.color_bg + "?w=" + w + "&h=" + h;
			Log.i(TAG, "cinema img:" + url);
			Glide.with(imageView.getContext())
					.asBitmap()
					.load(url)
					.into(imageView);
			
			url = holder.data.cover.bg + "?w=" + w + "&h=" + h;
			Log.i(TAG, "cinema img:" + url);

			// The target is stored on the holder, so it stays reachable while Picasso holds it
			// only weakly. The identity check drops a bitmap that arrives after the holder has
			// been rebound to another channel.
			holder.bgTarget = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					if (holder.bgTarget != this) return;
					Drawable back_img = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
					imageView.setBackground(back_img);
				}
				
				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				
				}
				
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				
				}
			};
			Picasso.get().load(url).into(holder.bgTarget);
		}
		@Override
		public int getItemCount() {
			return mDataSet.length;
		}		
	} 
	
	/**
	 * Makes two passes over DataMain's catalog. The first counts categories that share at least
	 * one channel id with the packet, to size the array; the second fills copies holding only the
	 * matching channels, in catalog order. Both passes skip ids 0 and 16 and must stay in step, or
	 * the count and fill disagree. For a category [1,2,3] and packet channels [2,3,9], the result
	 * is [2,3].
	 */
	private Categorie[] getPacket(Subscription.Packet paket) {
		Categorie[] arr = DataMain.instance().getCatalogs();
		// Before the catalog has loaded, the result is empty, so the list shows nothing and gets
		// height 0.
		if (arr == null) return new Categorie[0]; // пока нет каталога

		int count = 0;
		for (Categorie ell : arr) {
			if (ell.getId() == 0) continue;
			if (ell.getId() == 16) continue;

			Channel[] channels = ell.channels;
			boolean add = false;
			for (Channel chen : channels) { // каналы из категории
				// Null packet channels match nothing, which gives zero categories.
				if (paket.channels == null) continue;
				for (Channel chnew : paket.channels) { // каналы из пакета
					if (chnew.getId() == chen.getId()) {
						add = true; break; // категорию добавили
					}
				}
				if (add) break;
			}
			if (add) count++;
		}

		Categorie[] catalogs = new Categorie[count]; // категории, присутствующие в пакете
		int c = 0;
		for (Categorie ell : arr) {
			int channelc = 0;
			if (ell.getId() == 0) continue;
			if (ell.getId() == 16) continue;

			Channel[] channels = ell.channels;
			boolean add = false;
			for (Channel chen : channels) { // каналы из категории
				if (paket.channels == null) continue;
				for (Channel chnew : paket.channels) { // каналы из пакета
					if (chnew.getId() == chen.getId()) {
						// Counts every matching pair, so a channel id listed twice in the packet
						// is added twice.
						add = true; channelc++; // категорию добавили
					}
				}
			}
			if (add) {
				// A new Categorie is built, so DataMain's shared channel arrays are left as they
				// are.
				catalogs[c] = new Categorie(ell.id, ell.name, ell.icon, ell.age);
				catalogs[c].channels = new Channel[channelc];
				int cc = 0;
				for (Channel chen : channels) { // каналы из категории
					for (Channel chnew : paket.channels) { // каналы из пакета
						if (chnew.getId() == chen.getId()) {
							catalogs[c].channels[cc] = chen; cc++;
						}
					}
				}
				c++;
			}
		}
		return catalogs;
	}

	/**
	 * Moves the content one pixel every 50 ms in the dx direction. Going down stops once the
	 * offset reaches the content height; going up stops at 0. Removing any pending step first
	 * keeps repeated key presses from running parallel loops.
	 */
	private void scrollText(){
		Log.i(TAG, "Scroll:" + mContent.getHeight());
		scrollHandler.removeCallbacks(scrollRunnable);

		if (dx > 0){
			if (LineNumber < mContent.getHeight()){
				LineNumber++;
				scrollContainer.scrollTo(0, LineNumber);
			} else {
				dx = 0;
			}
		}
		if (dx < 0) {
			LineNumber--;
			if (LineNumber < 0) LineNumber = 0;
			scrollContainer.scrollTo(0, LineNumber);
			if (LineNumber == 0) dx = 0;
		}
		if (dx != 0)
			scrollHandler.postDelayed(scrollRunnable, 50);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()){
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (dx < 0)
						dx = 0;
					else
						dx = 1;
					scrollText();
					ret = true;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (dx > 0)
						dx = 0;
					else
						dx = -1;
					scrollText();
					ret = true;
					break;
			}
		}

		if (!ret) ret = super.dispatchKeyEvent(event);
		return ret;
	}
}
