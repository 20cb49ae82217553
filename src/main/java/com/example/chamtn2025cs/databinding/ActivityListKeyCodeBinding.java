/*
 * Binds the activity_list_key_code layout: a ConstraintLayout root with a FloatingActionButton,
 * two Guidelines, a ListView and a TextView. inflate builds the tree and passes its root to bind.
 * bind looks up the five child IDs in order and throws a NullPointerException naming the first
 * missing one. The topLayout field is not searched for; it is the root itself.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityListKeyCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton btnAdd;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final ListView lvKeyCodes;

  /**
   * Refers to the same object as rootView and getRoot, so the two are interchangeable.
   */
  @NonNull
  public final ConstraintLayout topLayout;

  @NonNull
  public final TextView tvEmpty;

  private ActivityListKeyCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton btnAdd, @NonNull Guideline guideline2,
      @NonNull Guideline guideline3, @NonNull ListView lvKeyCodes,
      @NonNull ConstraintLayout topLayout, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.lvKeyCodes = lvKeyCodes;
    this.topLayout = topLayout;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListKeyCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListKeyCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout parameters. Attaching is done below so bind receives
    // this layout's root, not parent.
    View root = inflater.inflate(R.layout.activity_list_key_code, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListKeyCodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the ID of the lookup in progress. A break therefore leaves the first missing view's
    // ID for the message below.
    missingId: {
      id = R.id.btnAdd;
      FloatingActionButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.lvKeyCodes;
      ListView lvKeyCodes = ViewBindings.findChildViewById(rootView, id);
      if (lvKeyCodes == null) {
        break missingId;
      }

      // Cast rather than searched. Since the cast sits between lookups, a root that is not a
      // ConstraintLayout throws ClassCastException before tv_empty is looked up.
      ConstraintLayout topLayout = (ConstraintLayout) rootView;

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivityListKeyCodeBinding((ConstraintLayout) rootView, btnAdd, guideline2,
          guideline3, lvKeyCodes, topLayout, tvEmpty);
    }
    // For example, if lvKeyCodes is missing, the message names lvKeyCodes, and neither the root
    // cast nor the tv_empty lookup runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
