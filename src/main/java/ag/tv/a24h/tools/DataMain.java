/*
 * Holds the app's shared data in one lazily created instance: the loaded channel list, catalogs,
 * payment list, the sum from payment/cont, the selected channel, seek mode and an age-lock
 * deadline. load() starts the independent model loads together, then chains channels into catalogs
 * and calls the loader once catalogs are stored; updateCont() chains the sum request into the
 * payment load. Lookups by id scan the stored arrays and return null until the matching load has
 * finished.
 */
package ag.tv.a24h.tools;

import ag.common.models.Catalog;
import ag.common.models.Channels;
import ag.common.models.EpgCategory;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.models.PaySystem;
import ag.common.models.Payment;
import ag.common.models.Tariffs;
import ag.common.tools.DataCallback;
import ag.common.tools.GlobalVar;
import ag.common.tools.ModelMan;
import ag.common.tools.TimeFunc;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Основные данные программы, храние массивов основных каналов, списков и типов доступа
 */

public class DataMain {
  public static final String TAG = DataMain.class.getSimpleName();

  protected Guide mGuide;

  protected static DataMain self = null;
  public interface Loader {
    void onLoad();
  }
  /**
   * Creates the instance on the first call; every later call, including the one inside
   * accessChannels(), returns that same object.
   */
  public static DataMain instanse() {
    if (self == null) {
      self = new DataMain();
    }
    return self;
  }
  public void setGuide(Guide newGuide) {
    mGuide = newGuide;
  }
  public Guide getGuide() {
    return mGuide;
  }

  /**
   * Массив доступных каналов/
   */
  public Channels[] accessChannels = null;


  /**
   * текущий пакет доплат
   */
  protected Payment[] mPayment;

  /**
   * Gson target for the payment/cont reply; only its sum field is read.
   */
  class contSum implements Serializable {
    @SerializedName("sum")
    public int sum;

  }

  protected long ageTime = 0;

  protected int cont = 0;

  protected Channels mChannels = null;
  protected int nSeekMode = 0;

  protected Catalog[] mCatalogs = null;

  /**
   * @return Список доступных каналов
   */
  public static Channels[] accessChannels() {
    return instanse().accessChannels;
  }

  /**
   * Запоминаем время сохраенеия для разблокирования
   */
  public void ageAddAccess() {
    // The preference holds minutes as a string; a value that is not an integer makes
    // Integer.valueOf throw NumberFormatException.
    long dAgeTime = Integer.valueOf(GlobalVar.GlobalVars().getPrefStr("ageTime"));
    // Clamped to at least 15 minutes: "30" gives now + 1,800,000 ms, while "5" becomes 15 and
    // gives now + 900,000 ms.
    if (dAgeTime < 15)
      dAgeTime = 15;
    ageTime = System.currentTimeMillis() + (1000 * dAgeTime * 60);
    Log.i(TAG, "accessTime:" + TimeFunc.dateFormat().format(ageTime));
  }

  /**
   * Проверяем доступность канала в возрастном ограничении
   */
  public boolean ageAccess() {
    Boolean bAccess = GlobalVar.GlobalVars().getPrefBoolean("ageAccess");
    // With the lock on, access lasts only until the stored deadline, which is 0 and so already
    // past until ageAddAccess() runs; with the lock off, access is always granted.
    if (bAccess )
      return ageTime > System.currentTimeMillis();
    return true;
  }

  public int contValue() {
    return cont;
  }

  public void updateCont(final Loader loader) {
    ModelMan .getInstance().api("payment/cont", null,
                                 new DataCallback() {
                                   @Override
                                   public void callbackCall(String value) {
                                     Gson gson =new Gson();
                                     // cont is set before the payment list loads, and the loader
                                     // runs only after both steps finish.
                                     contSum payment = gson.fromJson(value, DataMain.contSum.class);
                                     cont = payment.sum;
                                     Payment.load(new JObject.Loader() {
                                       @Override public void onLoad(JObject[] list) {
                                         mPayment = (Payment[])list;
                                         if (loader != null)
                                           loader.onLoad();
                                       }
                                     }
                                     );
                                   }
                                 }, null);
  }


  /**
   * Загрузка текущего пакета доплат
   */
  public void updateAccount(final Loader loader) {
      Tariffs.load(new JObject.Loader() {
                     @Override public void onLoad(JObject[] list) {
                        // Starts only after tariffs arrive; the caller's loader follows the cont
                        // and payment chain alone, not the full reload that load(null) starts
                        // next.
                        updateCont(loader);
                        load(null);
                     }
                   }
                  );
  }

  public Payment[] currentPayment() {
    return mPayment;
  }

  /**
   * Загрузка основных данных
   */
  public void load(final Loader loader) {
    // These loads start without waiting for one another; only the channel load below leads to the
    // loader.
    Tariffs.load(null);

    updateCont(null);

    Payment.load(new JObject.Loader() {
        @Override public void onLoad(JObject[] list) {
          mPayment = (Payment[])list;
        }
      }
    );


    PaySystem.load(null);
    EpgCategory.LoadAll(null);

    Channels.LoadAll(new JObject.Loader() {
      @Override public void onLoad(JObject[] list) {

        // Copies the loaded references into a new array sized to the list, then loads catalogs;
        // the loader runs only once catalogs are stored.
        accessChannels = new Channels[list.length];
        int i =0;
        for(Channels iCnl : ((Channels[]) list))
          accessChannels[i++] = iCnl;
        loadCatalog(loader);
      }
    });

  }


  public void loadCatalog(final Loader loader) {
    Catalog.loadAll(new JObject.Loader() {
      @Override public void onLoad(JObject[] list) {
        setCatalog((Catalog[]) list);
        if (loader != null)
          loader.onLoad();
      }
    });
  }
  /**
   * Возвращаем  канал по ID
   */
  public Channels get(int id) {
    // Linear scan by id; null when channels are not loaded yet or no channel matches.
    if (accessChannels != null) {
      for (Channels cnl : accessChannels) {
        if (cnl.id == id) {
          return cnl;
        }
      }
      return null;
    }
    return null;
  }

  public void setChannel(Channels cnl) {
    mChannels = cnl;
  }
  public Channels getChannel() {
    // Re-resolves the remembered channel's id against the current list, so after a reload this
    // returns the new instance, or null if that id is gone.
    return mChannels == null ? null : get(mChannels.id);
  }

  /**
   * Список каналов пользователя
   */
  public Channels[] channels() {
    return accessChannels;
  }

  public int getSeekMode() {
    return nSeekMode;
  }

  public void setSeekMode(int seek) {

    nSeekMode = seek;
    if (nSeekMode != 0) {
    }
    // Both notifications carry 1 for any non-zero seek mode and 0 otherwise.
    GlobalVar.GlobalVars().action("seekFocus", nSeekMode == 0 ? 0 : 1);
    GlobalVar.GlobalVars().runAction("mainEvent", "seekFocus", nSeekMode != 0 ? 1 : 0);
  }
  public void setCatalog(Catalog[] catalog) {
     mCatalogs = catalog;
  }

   public Catalog[] getCatalogs() {
     return mCatalogs;
   }

  public Catalog getCatalog(long id) {
    if (mCatalogs != null) {
      // Returns the first catalog whose id matches, or null when none does or catalogs are not
      // loaded yet.
      for(Catalog catalog : mCatalogs) {
        if (catalog.getId() == id)
          return catalog;
      }
    }
    return null;
  }
}
