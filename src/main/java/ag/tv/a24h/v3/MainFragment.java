/*
 * Builds the main page: a horizontal three-item menu, settings, exit, search and close buttons,
 * and a scroll view. Button and menu clicks are turned into actions; onEvent receives them, maps
 * menu ids to catalog codes, switches between the main content and a product pane, restores focus
 * into child fragments and scrolls the page. menu_id remembers the last chosen menu item so that
 * showMenu can return focus to it.
 */
package ag.tv.a24h.v3;

import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListHorizontal;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Fragmets.ProductViewFragment;
import ag.tv.a24h.v3.Holders.MenuHolder;
import ag.tv.a24h.v3.amedia.AmediaSerialsFragment;
import ag.tv.a24h.v3.main.AmediaTopSliderFragment;
import ag.tv.a24h.v3.main.VcatTopFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Основная страница
 */
public class MainFragment extends BaseFragment {
  public static final String TAG = MainFragment.class.getSimpleName();

  /**
   * Меню
   */
  protected ListHorizontal mCategoryView;
  protected ApiViewAdapter mCategory;
  protected ScrollView mainScroll;
  /**
   * Последние нажатое меню
   */
  protected long menu_id = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mMainView = inflater.inflate(R.layout.fragment_main, container, false);
    init();
    mainScroll = (ScrollView)mMainView.findViewById(R.id.mainScroll);
    mMainView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        action("showSettings", 0);
      }
    });
    mMainView.findViewById(R.id.backMain).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        WinTools.confirm("Выход", "Выйти из приложения?", "да", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Only a button index other than 0 sends exit and finishes the hosting activity; index
            // 0 leaves the app running.
            if (i != 0) {
              action("exit", 0);
              getActivity().finish();
            }
          }
        });
      }
    });
    mMainView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Search opens catalog code 5, the same code that menu id 4 maps to in onEvent.
        actionOld("showCatalog", 5);
      }
    });
    mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        actionOld("hideCatalog", 0);
      }
    });

    mCategoryView = (ListHorizontal) mMainView.findViewById(R.id.categoryList);

    // The horizontal layout manager is set before createMenu() attaches the adapter to the list.
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
    mCategoryView.setLayoutManager(mLayoutManager);
    createMenu();


    return mMainView;
  }

  /**
   * Основное меню
   */
  JObject[] list = new JObject[3];
  /**
   * Items are anonymous JObjects whose ids 1, 2 and 3 are fixed by overriding getId; their names
   * are set after creation.
   */
  protected void createMenu() {
    list[0] = new JObject() {  public long getId() {return 1;}}; list[0].name = "Эфир";
    list[1] = new JObject() {  public long getId() {return 2;}}; list[1].name = "ТВ Архив";
    list[2] = new JObject() {  public long getId() {return 3;}}; list[2].name = "Амедиатека";
    mCategory =  new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {

      public void select(View view, JObject item, FocusType bClick) {
        // A click on an unselected item only moves the adapter's focus; the menu action fires only
        // when the item's view is already selected and the event is a click.
        if (!view.isSelected())
          mCategory.updateFocus();
        else if (bClick == FocusType.click) {
          action("menu", item.getId());
        }
      }
    }, MenuHolder.class, (int) list[0].getId(), true);

    mCategory.bIsButtons = false;

    mCategoryView.setAdapter(mCategory);
  }
  @Override
  protected void onEvent(String action, long value, Intent obj) {
    switch(action) {
      case "menu":
        // Stored before mapping so that showMenu can refocus this item later.
        menu_id = value;
        // Ids map to catalog codes: 1 to 2, 2 to 3, 3 to 7, 4 to 5, and 5 opens settings; this
        // fragment's own list holds only ids 1 to 3, and any other value does nothing.
        switch((int) value) {
          case 1:
            actionOld("showCatalog", 2);
            break;
          case 2:
            actionOld("showCatalog", 3);
            break;
          case 3:
            actionOld("showCatalog", 7);
            break;
          case 4:
            actionOld("showCatalog", 5);
            break;
          case 5:
            actionOld("showSettings", 0);
            break;
        }

        break;
      /**
       * показать меню
       */
        case "showMenu": {
          // Focus goes to the settings button first and then to the remembered menu item; with no
          // item chosen yet, the first item, id 1, is used.
          mMainView.findViewById(R.id.settings).requestFocus();

          if (menu_id == 0)
            menu_id = list[0].getId();

          // Requires the holder for menu_id to be attached and the adapter's ids to match, since
          // RecyclerView returns null for an item it has no holder for.
          JViewHolder jv = (JViewHolder) mCategoryView.findViewHolderForItemId(menu_id);
          jv.itemView.requestFocus();

        }
        break;

      case "productHideMain":

        // Restores the main content, hides the product pane and hands focus back to the top
        // fragment found in the child fragment manager.
        mMainView.findViewById(R.id.MainView).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.GONE);

        VcatTopFragment frg = (VcatTopFragment)getChildFragmentManager()
        .findFragmentById(R.id.VcatTopFragment);
        frg.focus();

        break;

      case "showProductMain":
        mMainView.findViewById(R.id.MainView).setVisibility(View.GONE);
        mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.VISIBLE);

        // Product and serial panes go into AmediaProduct through the activity's fragment manager;
        // replace drops whatever pane was there before, and value is passed to newInstance
        // together with 2.
        ProductViewFragment itmView = ProductViewFragment.newInstance(value, 2);
       FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
       FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
       // Replace the contents of the container with the new fragment
       fragmentTransaction.replace(R.id.AmediaProduct, itmView);
       // Complete the changes added above
       fragmentTransaction.commit();
      break;

      case "showSerialsMain":
        mMainView.findViewById(R.id.MainView).setVisibility(View.GONE);
        mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.VISIBLE);

        AmediaSerialsFragment itmView2 = AmediaSerialsFragment.newInstance(value, 2);
        FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
        // Replace the contents of the container with the new fragment
        fragmentTransaction2.replace(R.id.AmediaProduct, itmView2);
        // Complete the changes added above
        fragmentTransaction2.commit();
        break;

      case "amediaProductHideMain":
        // Same swap as productHideMain, but focus returns to the slider fragment instead.
        mMainView.findViewById(R.id.MainView).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.AmediaProduct).setVisibility(View.GONE);

        AmediaTopSliderFragment frg2 = (AmediaTopSliderFragment)getChildFragmentManager()
        .findFragmentById(R.id.MainAmediaFragment);
        frg2.focus();

        break;

      case "scrollToPos":
        Log.i(TAG, "scrollToPos: old" + mainScroll.getScrollY());
        Log.i(TAG, "scrollToPos:" + ((int) value));
        // value is the target vertical offset in pixels, cast to int; the horizontal position
        // stays at 0.
        mainScroll.smoothScrollTo(0,((int) value));
        break;
    }

  }


}
