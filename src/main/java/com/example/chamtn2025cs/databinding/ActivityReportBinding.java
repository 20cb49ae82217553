/*
 * Inflates R.layout.activity_report and holds typed references to its LinearLayout root and its
 * five required child views. Both inflate overloads end in bind. bind looks the children up in a
 * fixed order and throws NullPointerException naming the first id it cannot find. A layout edit
 * that drops or renames one of these ids therefore fails when the screen is inflated, not when a
 * field is first used.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.github.mikephil.charting.charts.BarChart;

/**
 * Binds the report screen: the quiz code and question spinners, the chart and the two counts.
 */
public final class ActivityReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BarChart chart;

  @NonNull
  public final Spinner spnQuestionNumber;

  @NonNull
  public final Spinner spnQuizCode;

  @NonNull
  public final TextView tvValueCorrect;

  @NonNull
  public final TextView tvValueIncorrect;

  /**
   * Private, so every instance comes from bind after all five views have been found.
   */
  private ActivityReportBinding(@NonNull LinearLayout rootView, @NonNull BarChart chart,
      @NonNull Spinner spnQuestionNumber, @NonNull Spinner spnQuizCode,
      @NonNull TextView tvValueCorrect, @NonNull TextView tvValueIncorrect) {
    this.rootView = rootView;
    this.chart = chart;
    this.spnQuestionNumber = spnQuestionNumber;
    this.spnQuizCode = spnQuizCode;
    this.tvValueCorrect = tvValueCorrect;
    this.tvValueIncorrect = tvValueIncorrect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand afterwards, so bind always receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.activity_report, parent, false);
    // With attachToParent true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReportBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the missing
    // view's id, and the code after the block uses it for the message.
    missingId: {
      id = R.id.chart;
      BarChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.spn_question_number;
      Spinner spnQuestionNumber = ViewBindings.findChildViewById(rootView, id);
      if (spnQuestionNumber == null) {
        break missingId;
      }

      id = R.id.spn_quiz_code;
      Spinner spnQuizCode = ViewBindings.findChildViewById(rootView, id);
      if (spnQuizCode == null) {
        break missingId;
      }

      id = R.id.tv_value_correct;
      TextView tvValueCorrect = ViewBindings.findChildViewById(rootView, id);
      if (tvValueCorrect == null) {
        break missingId;
      }

      id = R.id.tv_value_incorrect;
      TextView tvValueIncorrect = ViewBindings.findChildViewById(rootView, id);
      if (tvValueIncorrect == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast requires the layout's root to be a
      // LinearLayout.
      return new ActivityReportBinding((LinearLayout) rootView, chart, spnQuestionNumber,
          spnQuizCode, tvValueCorrect, tvValueIncorrect);
    }
    // getResourceName gives the full form, such as com.example.chamtn2025cs:id/chart, so the
    // message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
