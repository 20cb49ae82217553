/*
 * Binds the item_key_p2 row, a LinearLayout with a RadioGroup, two radio buttons rdbF and rdbT,
 * and a tvQuestionNO text view. inflate builds the row and bind resolves the four children by id,
 * storing them in public final fields. A missing child ends binding with a NullPointerException
 * that carries its resource name.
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

public final class ItemKeyP2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton rdbF;

  @NonNull
  public final RadioButton rdbT;

  @NonNull
  public final TextView tvQuestionNO;

  private ItemKeyP2Binding(@NonNull LinearLayout rootView, @NonNull RadioGroup radioGroup,
      @NonNull RadioButton rdbF, @NonNull RadioButton rdbT, @NonNull TextView tvQuestionNO) {
    this.rootView = rootView;
    this.radioGroup = radioGroup;
    this.rdbF = rdbF;
    this.rdbT = rdbT;
    this.tvQuestionNO = tvQuestionNO;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyP2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyP2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the row itself rather than the parent, so the LinearLayout cast
    // in bind succeeds. The manual addView requires a non-null parent.
    View root = inflater.inflate(R.layout.item_key_p2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyP2Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Children are resolved in the order radioGroup, rdbF, rdbT, tvQuestionNO, and id tracks the
    // current one. A break jumps past the constructor to the throw with that id.
    missingId: {
      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.rdbF;
      // rdbF and rdbT are found from the row root, not from radioGroup, so the lookup succeeds
      // wherever they sit below the row.
      RadioButton rdbF = ViewBindings.findChildViewById(rootView, id);
      if (rdbF == null) {
        break missingId;
      }

      id = R.id.rdbT;
      RadioButton rdbT = ViewBindings.findChildViewById(rootView, id);
      if (rdbT == null) {
        break missingId;
      }

      id = R.id.tvQuestionNO;
      TextView tvQuestionNO = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionNO == null) {
        break missingId;
      }

      return new ItemKeyP2Binding((LinearLayout) rootView, radioGroup, rdbF, rdbT, tvQuestionNO);
    }
    // Example: if rdbT is missing, radioGroup and rdbF resolve first and id is left at R.id.rdbT,
    // so the message reads "Missing required view with ID: <package>:id/rdbT".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
