/*
 * Gives typed access to the views of the fragment_content layout. The inflate methods inflate that
 * layout and hand the root to bind. bind finds each required child by its ID, stops at the first
 * one that is absent, and throws with that ID's resource name. Only when every lookup succeeds
 * does it build the binding. The root itself must be a FrameBaseLayout and is exposed both through
 * getRoot and as the main field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every view is resolved once in bind and held in a final field, so a binding never changes after
 * it is built.
 */
public final class FragmentContentBinding implements ViewBinding {
  /**
   * Same object as main; both come from casting the view handed to bind.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FragmentContainerView buttonList;

  @NonNull
  public final FrameLayout detail;

  @NonNull
  public final FragmentContainerView detailList;

  @NonNull
  public final FrameLayout detailListFrame;

  @NonNull
  public final FrameLayout focus2;

  @NonNull
  public final RecyclerView genres;

  /**
   * Not looked up like the other fields: bind takes it from the root cast, so it and getRoot()
   * return the same view.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout mainDescription;

  @NonNull
  public final FrameLayout menuBorder;

  @NonNull
  public final FrameLayout menuContainer;

  @NonNull
  public final ImageView scrimDown;

  @NonNull
  public final ImageView scrimUp;

  @NonNull
  public final ScrollView scrollContainer;

  @NonNull
  public final FrameLayout similar;

  @NonNull
  public final FragmentContainerView subButtonList;

  @NonNull
  public final FrameLayout subMenuLayout;

  @NonNull
  public final TextView textDescription;

  /**
   * Private, so bind is the only way to create a binding, and bind passes only views it has found.
   */
  private FragmentContentBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FragmentContainerView buttonList, @NonNull FrameLayout detail,
      @NonNull FragmentContainerView detailList, @NonNull FrameLayout detailListFrame,
      @NonNull FrameLayout focus2, @NonNull RecyclerView genres, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout mainDescription, @NonNull FrameLayout menuBorder,
      @NonNull FrameLayout menuContainer, @NonNull ImageView scrimDown, @NonNull ImageView scrimUp,
      @NonNull ScrollView scrollContainer, @NonNull FrameLayout similar,
      @NonNull FragmentContainerView subButtonList, @NonNull FrameLayout subMenuLayout,
      @NonNull TextView textDescription) {
    this.rootView = rootView;
    this.buttonList = buttonList;
    this.detail = detail;
    this.detailList = detailList;
    this.detailListFrame = detailListFrame;
    this.focus2 = focus2;
    this.genres = genres;
    this.main = main;
    this.mainDescription = mainDescription;
    this.menuBorder = menuBorder;
    this.menuContainer = menuContainer;
    this.scrimDown = scrimDown;
    this.scrimUp = scrimUp;
    this.scrollContainer = scrollContainer;
    this.similar = similar;
    this.subButtonList = subButtonList;
    this.subMenuLayout = subMenuLayout;
    this.textDescription = textDescription;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater generates layout params for the root; attaching is
    // left to the check below.
    View root = inflater.inflate(R.layout.fragment_content, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContentBinding bind(@NonNull View rootView) {
    // Always holds the ID being looked up, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below; reaching the return
    // at its end means all sixteen lookups succeeded.
    missingId: {
      id = R.id.buttonList;
      FragmentContainerView buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.detail;
      FrameLayout detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.detailList;
      FragmentContainerView detailList = ViewBindings.findChildViewById(rootView, id);
      if (detailList == null) {
        break missingId;
      }

      id = R.id.detailListFrame;
      FrameLayout detailListFrame = ViewBindings.findChildViewById(rootView, id);
      if (detailListFrame == null) {
        break missingId;
      }

      id = R.id.focus2;
      FrameLayout focus2 = ViewBindings.findChildViewById(rootView, id);
      if (focus2 == null) {
        break missingId;
      }

      id = R.id.genres;
      RecyclerView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      // A root of any other type fails here with a ClassCastException rather than the missing-view
      // error.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.main_description;
      FrameLayout mainDescription = ViewBindings.findChildViewById(rootView, id);
      if (mainDescription == null) {
        break missingId;
      }

      id = R.id.menu_border;
      FrameLayout menuBorder = ViewBindings.findChildViewById(rootView, id);
      if (menuBorder == null) {
        break missingId;
      }

      id = R.id.menu_container;
      FrameLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.scrim_down;
      ImageView scrimDown = ViewBindings.findChildViewById(rootView, id);
      if (scrimDown == null) {
        break missingId;
      }

      id = R.id.scrim_up;
      ImageView scrimUp = ViewBindings.findChildViewById(rootView, id);
      if (scrimUp == null) {
        break missingId;
      }

      id = R.id.scrollContainer;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.similar;
      FrameLayout similar = ViewBindings.findChildViewById(rootView, id);
      if (similar == null) {
        break missingId;
      }

      id = R.id.subButtonList;
      FragmentContainerView subButtonList = ViewBindings.findChildViewById(rootView, id);
      if (subButtonList == null) {
        break missingId;
      }

      id = R.id.sub_menu_layout;
      FrameLayout subMenuLayout = ViewBindings.findChildViewById(rootView, id);
      if (subMenuLayout == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      return new FragmentContentBinding((FrameBaseLayout) rootView, buttonList, detail, detailList,
          detailListFrame, focus2, genres, main, mainDescription, menuBorder, menuContainer,
          scrimDown, scrimUp, scrollContainer, similar, subButtonList, subMenuLayout,
          textDescription);
    }
    // getResourceName gives the full package:type/entry form, so a missing detail view is reported
    // with a name ending in id/detail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
