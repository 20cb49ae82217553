/*
 * Binds the activity_classroom layout: a ConstraintLayout root with a FloatingActionButton, two
 * Guidelines, a ListView and a TextView. inflate builds the tree and hands the root to bind. bind
 * resolves the five child IDs in order and throws a NullPointerException naming the first missing
 * one. The main field is not searched for at all; it is the root itself, cast to ConstraintLayout.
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

public final class ActivityClassroomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton btnAdd;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final ListView lvClassrooms;

  /**
   * Refers to the same object as rootView and getRoot, so changes made through either affect the
   * same view.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView tvEmpty;

  private ActivityClassroomBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton btnAdd, @NonNull Guideline guideline2,
      @NonNull Guideline guideline3, @NonNull ListView lvClassrooms,
      @NonNull ConstraintLayout main, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.lvClassrooms = lvClassrooms;
    this.main = main;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClassroomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClassroomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout parameters here. Attaching happens below so bind gets
    // this layout's root, not parent.
    View root = inflater.inflate(R.layout.activity_classroom, parent, false);
    // A null parent with attachToParent true makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClassroomBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID of the lookup in progress, so a break leaves the first missing view's
    // ID for the error message.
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

      id = R.id.lvClassrooms;
      ListView lvClassrooms = ViewBindings.findChildViewById(rootView, id);
      if (lvClassrooms == null) {
        break missingId;
      }

      // Cast rather than searched. Because this cast sits between lookups, a root that is not a
      // ConstraintLayout throws ClassCastException before tv_empty is checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivityClassroomBinding((ConstraintLayout) rootView, btnAdd, guideline2,
          guideline3, lvClassrooms, main, tvEmpty);
    }
    // For example, if btnAdd, both guidelines and lvClassrooms are found but tv_empty is not, the
    // exception message names tv_empty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
