/*
 * Shows the main page's vertical menu, built once EpgCategory.LoadAll returns: a live entry, one
 * entry per loaded category, and an AMEDIATEKA entry. Menu clicks send menu actions, which onEvent
 * turns into catalog or genre requests after clearing the current catalog. menu_id records the
 * last choice, with -100 meaning the search button, so showMenu can put focus back there.
 */
package ag.tv.a24h.v3;

import ag.common.models.EpgCategory;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.MenuMainHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Меню для основной страницы
 */
public class MenuFragment extends BaseFragment implements JObject.Loader {


  /**  Список меню */
  protected ListVertical mCategoryView;
  protected ApiViewAdapter mCategory;

  /**
   * -100 marks search or settings as the last choice; showMenu then focuses the search button.
   */
  protected long menu_id = -100;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mMainView = inflater.inflate(R.layout.fragment_menu, container, false);
    init();

    mCategoryView = (ListVertical) mMainView.findViewById(R.id.categoryList);

    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
    mCategoryView.setLayoutManager(mLayoutManager);

    mMainView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        menu_id = -100;
        action("showCatalog", 5);
      }
    });
    mMainView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        action("exit", 0);
      }
    });
    mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        actionOld("hideCatalog", 0);
      }
    });

    mMainView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        menu_id = -100;
        action("showSettings", 0);
      }
    });

    // The menu adapter is attached only when this load calls onLoad.
    EpgCategory.LoadAll(this);

    return mMainView;
  }

  /**
   * Основное меню
   */
  JObject[] list;
  protected void createMenu() {
    list[0] = new JObject() {  public long getId() {return 1;}}; list[0].name = "Эфир";
    list[1] = new JObject() {  public long getId() {return 2;}}; list[1].name = "ТВ Архив";
    list[2] = new JObject() {  public long getId() {return 3;}}; list[2].name = "Амедиатека";
    mCategory =  new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {

      public void select(View view, JObject item, FocusType bClick) {
        if (bClick == FocusType.click) {
          action("menu", item.getId());
        }
      }
    }, MenuMainHolder.class, (int) list[0].getId(), true);

    mCategoryView.setAdapter(mCategory);
  }

  @Override
  protected void onEvent(String action, long value, Intent obj) {
    if (action.equals("showMenu")) {
      // -100 focuses search; any other value looks up that item's holder and focuses it only if
      // one is attached, with a menu_id of 0 first replaced by the first item's id.
      switch((int)menu_id) {
        case -100:
          mMainView.findViewById(R.id.search).requestFocus();
          break;
        default:
          if (menu_id == 0 && list.length > 0)
            menu_id = list[0].getId();
            JViewHolder jv = (JViewHolder) mCategoryView.findViewHolderForItemId(menu_id);
            if (jv != null)
                jv.itemView.requestFocus();
      }
    }

    if (action.equals("menu")) {
      // The current catalog is cleared before every menu switch.
      actionOld("clearCatalog", 0);
      menu_id = value;
      // -1, the live entry, opens catalog code 2; -2, AMEDIATEKA, and -3 open code 7; any other id
      // is a category id and is sent on as showGenre.
      switch((int)value) {
        case -1:  actionOld("showCatalog", 2);
                  break;
        case -2:
          actionOld("showCatalog", 7);
          break;
        case -3:
          actionOld("showCatalog", 7);
          break;
        default:
          actionOld("showGenre", value);
          break;
      }
    }

  }
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Reports every key as not handled.
    return false;
}

  @Override
  public void onLoad(JObject[] vls) {
    // Two slots beyond the categories: with 3 categories the list has 5 entries, -1 at index 0,
    // the categories at indexes 1 to 3 and -2 at index 4.
    list = new JObject[vls.length+2];
    list[0] = new JObject() {  public long getId() {return -1;}}; list[0].name = "Эфир";
    int z1 = 0;
    int z = 1;
    for(        JObject vl: vls) {
      list[z++] = vls[z1++];
    }
    list[z] = new JObject() {  public long getId() {return -2;}};
    list[z++].name = "AMEDIATEKA";
    // Only clicks send menu; focus changes alone do nothing. Each load builds a new adapter that
    // replaces the previous one.
    mCategory =  new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {

      public void select(View view, JObject item, FocusType bClick) {
        if (bClick == FocusType.click) {
          action("menu", item.getId());
        }
      }
    }, MenuMainHolder.class, (int) list[0].getId(), true);

    mCategory.bIsButtons = false;

    mCategoryView.setAdapter(mCategory);
  }


}
