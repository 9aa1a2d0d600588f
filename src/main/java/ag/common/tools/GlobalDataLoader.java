package ag.common.tools;

import ag.a24h.api.Message;
import ag.a24h.tools.DataMain;

import android.util.Log;

/**
 * Reloads the application's shared data (DataMain) after events that change it: a profile switch,
 * a payment, a language change. start() without a type reloads everything.
 */
public class GlobalDataLoader {
    public static final String TAG = GlobalDataLoader.class.getSimpleName();

    private static GlobalDataLoader instance;

    public static GlobalDataLoader getInstance() {
        if (instance == null)
            instance = new GlobalDataLoader();
        return instance;
    }

    public void start(DataLoader.Loader loader) {
        start(DataLoader.TaskType.none, loader);
    }

    public void start(DataLoader.TaskType type, DataLoader.Loader loader) {
        Log.i(TAG, "start:" + type);
        DataLoader reload = new DataLoader();
        reload.Add(new DataLoader.DataTask() {
            @Override
            protected void run() {
                // dataLoader is this task's completion loader, set by DataLoader.start.
                DataMain.Loader done = new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        dataLoader.onLoad();
                    }

                    @Override
                    public void onInfo(String info) {
                        dataLoader.onInfo(info);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        dataLoader.onError(code, error);
                    }
                };
                // A payment changes only the account data; any other reload fetches everything.
                if (type == DataLoader.TaskType.payment)
                    DataMain.instance().loadLightData(done);
                else
                    DataMain.instance().load(done);
            }
        });
        reload.start(loader);
    }
}
