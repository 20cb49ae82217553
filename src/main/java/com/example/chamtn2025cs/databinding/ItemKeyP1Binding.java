/*
 * Binds the item_key_p1 row, a LinearLayout containing a RadioGroup, four radio buttons rdbA to
 * rdbD and a tvQuestionNO text view. inflate creates the row and bind resolves all six children by
 * id into public final fields. The first child not found stops binding with a NullPointerException
 * naming its id, so the layout must keep every one of these ids.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ItemKeyP1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton rdbA;

  @NonNull
  public final RadioButton rdbB;

  @NonNull
  public final RadioButton rdbC;

  @NonNull
  public final RadioButton rdbD;

  @NonNull
  public final TextView tvQuestionNO;

  private ItemKeyP1Binding(@NonNull LinearLayout rootView, @NonNull RadioGroup radioGroup,
      @NonNull RadioButton rdbA, @NonNull RadioButton rdbB, @NonNull RadioButton rdbC,
      @NonNull RadioButton rdbD, @NonNull TextView tvQuestionNO) {
    this.rootView = rootView;
    this.radioGroup = radioGroup;
    this.rdbA = rdbA;
    this.rdbB = rdbB;
    this.rdbC = rdbC;
    this.rdbD = rdbD;
    this.tvQuestionNO = tvQuestionNO;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyP1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyP1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the row's own LinearLayout instead of the parent, which bind's cast
    // expects. A true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_key_p1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyP1Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Lookups go radioGroup, then rdbA through rdbD, then tvQuestionNO. A null at any step breaks
    // out with id still naming that view, and the later lookups are skipped.
    missingId: {
      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.rdbA;
      // Each radio button is searched from the row root, not from radioGroup, so it only has to
      // sit somewhere below the row.
      RadioButton rdbA = ViewBindings.findChildViewById(rootView, id);
      if (rdbA == null) {
        break missingId;
      }

      id = R.id.rdbB;
      RadioButton rdbB = ViewBindings.findChildViewById(rootView, id);
      if (rdbB == null) {
        break missingId;
      }

      id = R.id.rdbC;
      RadioButton rdbC = ViewBindings.findChildViewById(rootView, id);
      if (rdbC == null) {
        break missingId;
      }

      id = R.id.rdbD;
      RadioButton rdbD = ViewBindings.findChildViewById(rootView, id);
      if (rdbD == null) {
        break missingId;
      }

      id = R.id.tvQuestionNO;
      TextView tvQuestionNO = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionNO == null) {
        break missingId;
      }

      return new ItemKeyP1Binding((LinearLayout) rootView, radioGroup, rdbA, rdbB, rdbC, rdbD,
          tvQuestionNO);
    }
    // Example: in a layout without rdbC, radioGroup, rdbA and rdbB resolve, then the break leaves
    // id equal to R.id.rdbC, and the exception names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
