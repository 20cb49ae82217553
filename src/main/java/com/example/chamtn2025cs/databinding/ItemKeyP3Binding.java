/*
 * Binds the item_key_p3 row, a LinearLayout with an edtAnswer EditText and a tvQuestionNO text
 * view. inflate produces the row and bind resolves both children by id into public final fields.
 * The first child not found aborts binding with a NullPointerException naming it.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ItemKeyP3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText edtAnswer;

  @NonNull
  public final TextView tvQuestionNO;

  private ItemKeyP3Binding(@NonNull LinearLayout rootView, @NonNull EditText edtAnswer,
      @NonNull TextView tvQuestionNO) {
    this.rootView = rootView;
    this.edtAnswer = edtAnswer;
    this.tvQuestionNO = tvQuestionNO;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyP3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyP3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the returned view the row's LinearLayout, which bind casts to. A true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.item_key_p3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyP3Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // edtAnswer is looked up first; if it is absent, the break leaves id at R.id.edtAnswer and
    // tvQuestionNO is never searched for.
    missingId: {
      id = R.id.edtAnswer;
      EditText edtAnswer = ViewBindings.findChildViewById(rootView, id);
      if (edtAnswer == null) {
        break missingId;
      }

      id = R.id.tvQuestionNO;
      TextView tvQuestionNO = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionNO == null) {
        break missingId;
      }

      return new ItemKeyP3Binding((LinearLayout) rootView, edtAnswer, tvQuestionNO);
    }
    // The exception names only the first missing id; a row lacking both children reports
    // edtAnswer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
