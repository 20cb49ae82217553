/*
 * Binds the copy_quiz layout, a LinearLayout root with three required children: an image button, a
 * Material TextInputEditText and an AppCompatSpinner. Both inflate overloads inflate the layout,
 * attach it only on request and hand the root to bind. bind resolves the three ids in a fixed
 * order and constructs the holder only if all are found, else throws a NullPointerException with
 * the resource name of the first missing id.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.google.android.material.textfield.TextInputEditText;

public final class CopyQuizBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSearchSheet;

  @NonNull
  public final TextInputEditText edtQuizName;

  @NonNull
  public final AppCompatSpinner spnForm;

  /**
   * Private; only bind creates instances, after checking each view.
   */
  private CopyQuizBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnSearchSheet,
      @NonNull TextInputEditText edtQuizName, @NonNull AppCompatSpinner spnForm) {
    this.rootView = rootView;
    this.btnSearchSheet = btnSearchSheet;
    this.edtQuizName = edtQuizName;
    this.spnForm = spnForm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CopyQuizBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CopyQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the LinearLayout root is returned; a true attachToParent
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.copy_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CopyQuizBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the error path knows which lookup failed.
    int id;
    // The first null skips the later lookups, so the order btnSearchSheet, edtQuizName, spnForm
    // decides which id is named.
    missingId: {
      id = R.id.btnSearchSheet;
      ImageButton btnSearchSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSheet == null) {
        break missingId;
      }

      id = R.id.edtQuizName;
      TextInputEditText edtQuizName = ViewBindings.findChildViewById(rootView, id);
      if (edtQuizName == null) {
        break missingId;
      }

      id = R.id.spnForm;
      AppCompatSpinner spnForm = ViewBindings.findChildViewById(rootView, id);
      if (spnForm == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new CopyQuizBinding((LinearLayout) rootView, btnSearchSheet, edtQuizName, spnForm);
    }
    // Produces package:type/entry, e.g. com.example.chamtn2025cs:id/spnForm.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
