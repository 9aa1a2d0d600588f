/*
 * Keeps one process-wide queue of payment transactions and polls the server until they settle.
 * Queuing work while idle starts a polling cycle and sets isWork. While offerId is nonzero, a
 * cycle asks PurchaseOffer.status about the whole offer. Otherwise it runs Transaction.info for
 * every queued transaction in one DataLoader batch. Cycles reschedule themselves after
 * Configuration.getTransactionTimeout() seconds through an Android Handler, so they must start on
 * a thread with a Looper. Results are broadcast as the GlobalVar actions "offer_info" and
 * "transaction_info".
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TransactionManager {
    private static final String TAG = "TransactionManager";

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private final  static TransactionManager transactionManager = new TransactionManager();
    public  static TransactionManager getInstance(){ return transactionManager; }


    private   final ArrayList<PurchaseOffer.Transaction> transactions = new ArrayList<PurchaseOffer.Transaction>();

    /**
     * Set by startTransaction and cleared when a cycle finds the queue empty or the offer reports
     * complete. It keeps a second polling chain from starting.
     */
    protected boolean   isWork = false;
    /**
     * 0 means no offer. Any other value switches polling from single transactions to the offer's
     * status.
     */
    protected long      offerId = 0;

    /**
     * Appends all given transactions and starts polling only if no cycle is running.
     */
    public  void addTransactions(PurchaseOffer.Transaction[] transactions){
        this.transactions.addAll(Arrays.asList(transactions));
        if (!isWork) startTransaction();

    }

    /**
     * Starts polling only when idle and this is the only queued item. If one item is already
     * queued while idle, adding a second does not start a cycle.
     */
    public  void addTransaction(PurchaseOffer.Transaction transaction){
        transactions.add(transaction);
        if (!isWork && transactions.size() == 1) startTransaction();

    }

    public void setOfferId(long offerId) {
        this.offerId = offerId;
    }

    /**
     * Clears the queue, the offer and the busy flag. A cycle already posted to the Handler still
     * runs, finds the queue empty and clears isWork again.
     */
    public void reset(){
        Log.i(TAG,"RESET");
        transactions.clear();
        offerId = 0;
        isWork = false;

    }

    /**
     * Polls right away instead of waiting one timeout.
     */
    public void startTransaction(){
        isWork = true;
        checkTransaction();
    }

    /**
     * One-off offer check, skipped while offerId is 0. A non-final status still schedules
     * checkTransaction afterwards.
     */
    public void checkOfferStatus(){
        if (offerId != 0) checkOffer();
    }

    protected void checkOffer(){
        PurchaseOffer.status(offerId, new PurchaseOffer.OfferStatus.LoaderOne() {
            @Override
            public void onLoad(PurchaseOffer.OfferStatus o) {
                GlobalVar.GlobalVars().action("offer_info",offerId,o );

                Log.i(TAG,"id: " + offerId + " status:" + o.status);

                // No next cycle is posted on "error", so polling stops there.
                if (o.status.equals("error")){
                    // an errored offer is not polled again
                } else
                if (o.status.equals("complete")){
                    isWork = false;
                    Metrics.event("offer_complete",  offerId);

                } else {
                    // Any other status retries after the timeout, converted from seconds to
                    // milliseconds. For example, a timeout of 5 gives 5000 ms.
                    new Handler().postDelayed( () -> checkTransaction(), Configuration.getTransactionTimeout()*1000L);
                }

            }

            @Override
            public void onError(int httpStatus, Message e) {
                // Request failures retry on the same delay as pending statuses.
                new Handler().postDelayed( () -> checkTransaction(), Configuration.getTransactionTimeout()*1000L);
            }



        });

    }

    /**
     * One polling cycle. An empty queue ends polling.
     */
    protected void checkTransaction(){
        Log.i(TAG,"checkTransaction: " + transactions.size());

        if (transactions.size() == 0) {
            isWork = false;
            return;
        }

        // Offer mode takes precedence: queued transactions stay in the list but are not queried
        // one by one.
        if (offerId != 0){
            checkOffer();
            return;
        }

        // A fresh batch is built every cycle from the current queue.
        DataLoader dataLoaderManager = new DataLoader();
        for (final PurchaseOffer.Transaction transaction : transactions) {
            // The one-element array lets the task's callback refer to the task itself, which it
            // needs in order to remove itself from the batch.
            final DataLoader.DataTask[] transactionTask = new DataLoader.DataTask[1];
            transactionTask[0] = new DataLoader.DataTask() {
                @Override
                protected void run() {
                    transaction.info(new PurchaseOffer.TransactionInfo.loadOne() {
                        @Override
                        public void onLoad(PurchaseOffer.TransactionInfo o) {

                            GlobalVar.GlobalVars().action("transaction_info",o.getId(),o );

                            Log.i(TAG,"id: " + transaction.getStringId() + " status:" + o.status);

                            // On "complete" the event is counted and global data is reloaded. Info
                            // messages from that reload are shown through GlobalVar.
                            if (o.status.equals("complete" )){
                                Metrics.event("transaction_complete", transaction.getTransactionId());
                                GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
                                    @Override
                                    public void onInfo(String s) {
                                        GlobalVar.GlobalVars().info(new Message(new Message.Error(s)), 4L);
                                    }

                                    @Override
                                    public void onError(int i, Message error) {

                                    }

                                    @Override
                                    public void onLoad() {


                                    }
                                });
                            }
                            // Reports this task as done to the batch whatever the status, before
                            // the queue is pruned.
                            dataLoader.onLoad();

                            if (o.status.equals("in_progress") || o.status.equals("pre_complete") || o.status.equals("new")) {
                                // ничего не надо или покаа жду

                            } else {
                                Log.i(TAG,"state:"+o.status + "id:"+o.getStringId() + " remove");
                                // Any other status removes only this transaction from the queue.
                                transactions.remove(transaction);
                                if (transactionTask[0] != null)
                                    dataLoaderManager.Remove(transactionTask[0]);
                            };

                        }

                        @Override
                        public void onError(int httpStatus, Message e) {
                            // Errors are handed to the batch, and the transaction stays queued.
                            dataLoader.onError(httpStatus,e);
                        }

                    });
                }
            };
            dataLoaderManager.Add(transactionTask[0]);

        }

        // The next cycle is posted only from the batch's onLoad. The empty onError posts nothing.
        dataLoaderManager.start(new DataLoader.Loader(){
            @Override
            public void onLoad() {
                new Handler().postDelayed( () -> checkTransaction(), Configuration.getTransactionTimeout()*1000L);
            }

            @Override
            public void onError(int i, Message error) {

            }

            @Override
            public void onInfo(String info) {

            }
        });


    }


}
