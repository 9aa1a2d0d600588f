package ag.common.tools;

import ag.a24h.api.Message;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs a set of data tasks together and reports once all of them have finished.
 * <p>
 * Each task gets its own completion loader in DataTask.dataLoader: the task calls onLoad() when
 * its data is in, onError() when it failed (which also ends the task) and may call onInfo() with
 * progress text. Errors and info go straight to the caller's loader; its onLoad() runs once, when
 * the last pending task has finished or has been removed.
 */
public class DataLoader {
    public static final String TAG = DataLoader.class.getSimpleName();

    /**
     * Which data a global reload fetches: none - everything, payment - the account and
     * subscription data that a payment changes, language - everything again in the new language.
     */
    public enum TaskType {
        none,
        payment,
        language
    }

    public interface Loader {
        void onLoad();

        void onError(int code, Message error);

        void onInfo(String info);
    }

    public abstract static class DataTask {
        /**
         * Set by DataLoader before run(); the task reports its end through it.
         */
        protected Loader dataLoader;

        protected abstract void run();
    }

    private final ArrayList<DataTask> tasks = new ArrayList<>();
    private final Set<DataTask> pending = new HashSet<>();
    private Loader loader;
    private boolean finished = true;

    public void Add(DataTask task) {
        tasks.add(task);
    }

    /**
     * Drops the task. When a run is in progress it is no longer waited for.
     */
    public void Remove(DataTask task) {
        tasks.remove(task);
        if (pending.remove(task))
            checkFinish();
    }

    public void start(Loader loader) {
        this.loader = loader;
        finished = false;
        pending.clear();
        pending.addAll(tasks);
        Log.i(TAG, "start tasks:" + tasks.size());
        for (final DataTask task : new ArrayList<>(tasks)) {
            task.dataLoader = new Loader() {
                @Override
                public void onLoad() {
                    if (pending.remove(task))
                        checkFinish();
                }

                @Override
                public void onError(int code, Message error) {
                    Log.i(TAG, "task error:" + code);
                    if (DataLoader.this.loader != null)
                        DataLoader.this.loader.onError(code, error);
                    if (pending.remove(task))
                        checkFinish();
                }

                @Override
                public void onInfo(String info) {
                    if (DataLoader.this.loader != null)
                        DataLoader.this.loader.onInfo(info);
                }
            };
        }
        for (DataTask task : new ArrayList<>(tasks))
            task.run();
        checkFinish();
    }

    private void checkFinish() {
        if (finished || !pending.isEmpty())
            return;
        finished = true;
        Log.i(TAG, "all tasks finished");
        if (loader != null)
            loader.onLoad();
    }
}
