/*
 * Holds typed references to the new-quiz form layout, whose root is a ScrollView, and twenty-four
 * views inside it. These comprise text inputs for the name, question counts and per-question
 * scores, two spinners, a switch, an image button and several labels. Either inflate overload
 * inflates activity_new_quizz and passes the root to bind. bind resolves each child by id in the
 * order the fields are declared and builds the binding only after all twenty-four are found, so
 * every public field is non-null. The first id that cannot be found stops the lookup and throws a
 * NullPointerException naming that id; any later missing ids are reported only on a following
 * attempt.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityNewQuizzBinding implements ViewBinding {
  /**
   * Root view; bind casts the given view to ScrollView, so the layout's top element must be a
   * ScrollView or a subclass of one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnSearchSheet;

  /**
   * Typed as Switch, so the view with id cbStdCode must be a Switch or a subclass; a CheckBox
   * under that id would throw ClassCastException in bind.
   */
  @NonNull
  public final Switch cbStdCode;

  /**
   * One of three question-count inputs, one per part; edtQuestionsPart1 to edtQuestionsPart3 are
   * looked up one after another in bind.
   */
  @NonNull
  public final TextInputEditText edtQuestionsPart1;

  @NonNull
  public final TextInputEditText edtQuestionsPart2;

  @NonNull
  public final TextInputEditText edtQuestionsPart3;

  @NonNull
  public final TextInputEditText edtQuizName;

  /**
   * First of six score inputs: one for part 1, four for part 2 (suffixes 21 to 24) and one for
   * part 3; in bind, edtScorePerOnePart3 is looked up after the four part-2 inputs.
   */
  @NonNull
  public final TextInputEditText edtScorePerOnePart1;

  @NonNull
  public final TextInputEditText edtScorePerOnePart21;

  @NonNull
  public final TextInputEditText edtScorePerOnePart22;

  @NonNull
  public final TextInputEditText edtScorePerOnePart23;

  @NonNull
  public final TextInputEditText edtScorePerOnePart24;

  @NonNull
  public final TextInputEditText edtScorePerOnePart3;

  @NonNull
  public final TextView formLabel;

  /**
   * spnMain and spnOther are typed as AppCompatSpinner, so their layout elements must inflate to
   * that class or a subclass of it.
   */
  @NonNull
  public final AppCompatSpinner spnMain;

  @NonNull
  public final AppCompatSpinner spnOther;

  @NonNull
  public final TextView tvCourse;

  @NonNull
  public final TextView tvPart1;

  @NonNull
  public final TextView tvPart2;

  @NonNull
  public final TextView tvPart3;

  /**
   * A plain TextView bound from id tv_scorePerOnePart2, unlike the four MaterialTextView fields
   * that follow it, which use ids without the tv_ prefix.
   */
  @NonNull
  public final TextView tvScorePerOnePart2;

  /**
   * First of four MaterialTextView labels, numbered 21 to 24 to match edtScorePerOnePart21 to 24;
   * the view under each id must be a MaterialTextView or a subclass.
   */
  @NonNull
  public final MaterialTextView tvScorePerOnePart21;

  @NonNull
  public final MaterialTextView tvScorePerOnePart22;

  @NonNull
  public final MaterialTextView tvScorePerOnePart23;

  @NonNull
  public final MaterialTextView tvScorePerOnePart24;

  /**
   * Private so instances come only from bind after all twenty-four lookups have succeeded;
   * argument order must match the call at the end of bind.
   */
  private ActivityNewQuizzBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnSearchSheet, @NonNull Switch cbStdCode,
      @NonNull TextInputEditText edtQuestionsPart1, @NonNull TextInputEditText edtQuestionsPart2,
      @NonNull TextInputEditText edtQuestionsPart3, @NonNull TextInputEditText edtQuizName,
      @NonNull TextInputEditText edtScorePerOnePart1,
      @NonNull TextInputEditText edtScorePerOnePart21,
      @NonNull TextInputEditText edtScorePerOnePart22,
      @NonNull TextInputEditText edtScorePerOnePart23,
      @NonNull TextInputEditText edtScorePerOnePart24,
      @NonNull TextInputEditText edtScorePerOnePart3, @NonNull TextView formLabel,
      @NonNull AppCompatSpinner spnMain, @NonNull AppCompatSpinner spnOther,
      @NonNull TextView tvCourse, @NonNull TextView tvPart1, @NonNull TextView tvPart2,
      @NonNull TextView tvPart3, @NonNull TextView tvScorePerOnePart2,
      @NonNull MaterialTextView tvScorePerOnePart21,
      @NonNull MaterialTextView tvScorePerOnePart22,
      @NonNull MaterialTextView tvScorePerOnePart23,
      @NonNull MaterialTextView tvScorePerOnePart24) {
    this.rootView = rootView;
    this.btnSearchSheet = btnSearchSheet;
    this.cbStdCode = cbStdCode;
    this.edtQuestionsPart1 = edtQuestionsPart1;
    this.edtQuestionsPart2 = edtQuestionsPart2;
    this.edtQuestionsPart3 = edtQuestionsPart3;
    this.edtQuizName = edtQuizName;
    this.edtScorePerOnePart1 = edtScorePerOnePart1;
    this.edtScorePerOnePart21 = edtScorePerOnePart21;
    this.edtScorePerOnePart22 = edtScorePerOnePart22;
    this.edtScorePerOnePart23 = edtScorePerOnePart23;
    this.edtScorePerOnePart24 = edtScorePerOnePart24;
    this.edtScorePerOnePart3 = edtScorePerOnePart3;
    this.formLabel = formLabel;
    this.spnMain = spnMain;
    this.spnOther = spnOther;
    this.tvCourse = tvCourse;
    this.tvPart1 = tvPart1;
    this.tvPart2 = tvPart2;
    this.tvPart3 = tvPart3;
    this.tvScorePerOnePart2 = tvScorePerOnePart2;
    this.tvScorePerOnePart21 = tvScorePerOnePart21;
    this.tvScorePerOnePart22 = tvScorePerOnePart22;
    this.tvScorePerOnePart23 = tvScorePerOnePart23;
    this.tvScorePerOnePart24 = tvScorePerOnePart24;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewQuizzBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewQuizzBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater; a given parent only supplies layout params, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_new_quizz, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewQuizzBinding bind(@NonNull View rootView) {
    // The first view not found breaks out with its id for the error message.
    int id;
    missingId: {
      // Each step stores the id before the lookup, so a break leaves id holding the first missing
      // view; with both edtQuizName and spnOther absent, edtQuizName is reported because it is
      // checked earlier.
      id = R.id.btnSearchSheet;
      ImageButton btnSearchSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSheet == null) {
        break missingId;
      }

      id = R.id.cbStdCode;
      // findChildViewById is generic, so the cast to the declared local type happens at this
      // assignment; a view of the wrong type throws ClassCastException here, not the missing-id
      // exception.
      Switch cbStdCode = ViewBindings.findChildViewById(rootView, id);
      if (cbStdCode == null) {
        break missingId;
      }

      id = R.id.edtQuestionsPart1;
      TextInputEditText edtQuestionsPart1 = ViewBindings.findChildViewById(rootView, id);
      if (edtQuestionsPart1 == null) {
        break missingId;
      }

      id = R.id.edtQuestionsPart2;
      TextInputEditText edtQuestionsPart2 = ViewBindings.findChildViewById(rootView, id);
      if (edtQuestionsPart2 == null) {
        break missingId;
      }

      id = R.id.edtQuestionsPart3;
      TextInputEditText edtQuestionsPart3 = ViewBindings.findChildViewById(rootView, id);
      if (edtQuestionsPart3 == null) {
        break missingId;
      }

      id = R.id.edtQuizName;
      TextInputEditText edtQuizName = ViewBindings.findChildViewById(rootView, id);
      if (edtQuizName == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart1;
      TextInputEditText edtScorePerOnePart1 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart1 == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart21;
      TextInputEditText edtScorePerOnePart21 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart21 == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart22;
      TextInputEditText edtScorePerOnePart22 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart22 == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart23;
      TextInputEditText edtScorePerOnePart23 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart23 == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart24;
      TextInputEditText edtScorePerOnePart24 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart24 == null) {
        break missingId;
      }

      id = R.id.edtScorePerOnePart3;
      TextInputEditText edtScorePerOnePart3 = ViewBindings.findChildViewById(rootView, id);
      if (edtScorePerOnePart3 == null) {
        break missingId;
      }

      id = R.id.formLabel;
      TextView formLabel = ViewBindings.findChildViewById(rootView, id);
      if (formLabel == null) {
        break missingId;
      }

      id = R.id.spnMain;
      AppCompatSpinner spnMain = ViewBindings.findChildViewById(rootView, id);
      if (spnMain == null) {
        break missingId;
      }

      id = R.id.spnOther;
      AppCompatSpinner spnOther = ViewBindings.findChildViewById(rootView, id);
      if (spnOther == null) {
        break missingId;
      }

      // Ids from here through tv_scorePerOnePart2 use snake case while the fields use camel case;
      // renaming such an id in the layout changes the R.id constant this line refers to.
      id = R.id.tv_course;
      TextView tvCourse = ViewBindings.findChildViewById(rootView, id);
      if (tvCourse == null) {
        break missingId;
      }

      id = R.id.tv_part1;
      TextView tvPart1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPart1 == null) {
        break missingId;
      }

      id = R.id.tv_part2;
      TextView tvPart2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPart2 == null) {
        break missingId;
      }

      id = R.id.tv_part3;
      TextView tvPart3 = ViewBindings.findChildViewById(rootView, id);
      if (tvPart3 == null) {
        break missingId;
      }

      id = R.id.tv_scorePerOnePart2;
      TextView tvScorePerOnePart2 = ViewBindings.findChildViewById(rootView, id);
      if (tvScorePerOnePart2 == null) {
        break missingId;
      }

      id = R.id.tvScorePerOnePart21;
      MaterialTextView tvScorePerOnePart21 = ViewBindings.findChildViewById(rootView, id);
      if (tvScorePerOnePart21 == null) {
        break missingId;
      }

      id = R.id.tvScorePerOnePart22;
      MaterialTextView tvScorePerOnePart22 = ViewBindings.findChildViewById(rootView, id);
      if (tvScorePerOnePart22 == null) {
        break missingId;
      }

      id = R.id.tvScorePerOnePart23;
      MaterialTextView tvScorePerOnePart23 = ViewBindings.findChildViewById(rootView, id);
      if (tvScorePerOnePart23 == null) {
        break missingId;
      }

      id = R.id.tvScorePerOnePart24;
      MaterialTextView tvScorePerOnePart24 = ViewBindings.findChildViewById(rootView, id);
      if (tvScorePerOnePart24 == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ScrollView, even when every child was
      // found.
      return new ActivityNewQuizzBinding((ScrollView) rootView, btnSearchSheet, cbStdCode,
          edtQuestionsPart1, edtQuestionsPart2, edtQuestionsPart3, edtQuizName,
          edtScorePerOnePart1, edtScorePerOnePart21, edtScorePerOnePart22, edtScorePerOnePart23,
          edtScorePerOnePart24, edtScorePerOnePart3, formLabel, spnMain, spnOther, tvCourse, tvPart1,
          tvPart2, tvPart3, tvScorePerOnePart2, tvScorePerOnePart21, tvScorePerOnePart22,
          tvScorePerOnePart23, tvScorePerOnePart24);
    }
    // getResourceName returns package:type/entry, so a missing spnMain gives "Missing required
    // view with ID: com.example.chamtn2025cs:id/spnMain".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
