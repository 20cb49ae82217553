/*
 * Inflates R.layout.new_classroom and keeps its LinearLayout root and the classroom name field.
 * Both inflate overloads end in bind. If the name field is absent, bind throws
 * NullPointerException carrying the field's resource name.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding for R.layout.new_classroom with a LinearLayout root and the required name field.
 */
public final class NewClassroomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText edtClassroomName;

  private NewClassroomBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText edtClassroomName) {
    this.rootView = rootView;
    this.edtClassroomName = edtClassroomName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewClassroomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewClassroomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards, so bind is given the layout root itself; with
    // attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.new_classroom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewClassroomBinding bind(@NonNull View rootView) {
    // The lookup searches below the root, so a name field missing from the layout shows up here,
    // at inflation time.
    TextInputEditText edtClassroomName =
        ViewBindings.findChildViewById(rootView, R.id.edtClassroomName);
    if (edtClassroomName == null) {
      String missingId = rootView.getResources().getResourceName(R.id.edtClassroomName);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the layout's root to be a LinearLayout.
    return new NewClassroomBinding((LinearLayout) rootView, edtClassroomName);
  }
}
