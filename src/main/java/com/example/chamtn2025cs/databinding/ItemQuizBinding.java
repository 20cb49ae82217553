/*
 * Binds the item_quiz layout, a LinearLayout row with a single required title text view. Every
 * inflate path ends in bind, which checks that one child directly and throws a
 * NullPointerException naming it when it is absent.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ItemQuizBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvQuizTitle;

  private ItemQuizBinding(@NonNull LinearLayout rootView, @NonNull TextView tvQuizTitle) {
    this.rootView = rootView;
    this.tvQuizTitle = tvQuizTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the row itself, matching the LinearLayout cast in bind. The
    // manual addView requires a non-null parent.
    View root = inflater.inflate(R.layout.item_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizBinding bind(@NonNull View rootView) {
    // The layout id is tv_quizTitle while the field is tvQuizTitle, so a search of the layout XML
    // must use the underscored form.
    TextView tvQuizTitle = ViewBindings.findChildViewById(rootView, R.id.tv_quizTitle);
    if (tvQuizTitle == null) {
      // The name is resolved only on failure and comes back as package:id/tv_quizTitle.
      String missingId = rootView.getResources().getResourceName(R.id.tv_quizTitle);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ItemQuizBinding((LinearLayout) rootView, tvQuizTitle);
  }
}
