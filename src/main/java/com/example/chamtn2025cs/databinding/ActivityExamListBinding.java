/*
 * Binds the activity_exam_list layout, a LinearLayout root with a header TextView and a
 * RecyclerView, to typed fields. inflate creates the tree and passes the root to bind. bind fails
 * with a NullPointerException naming the first required ID it cannot find. The container field is
 * the root itself, not a searched child.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ActivityExamListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, so getRoot and container refer to one view.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView examListHeaderTextView;

  @NonNull
  public final RecyclerView examRecyclerView;

  private ActivityExamListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView examListHeaderTextView,
      @NonNull RecyclerView examRecyclerView) {
    this.rootView = rootView;
    this.container = container;
    this.examListHeaderTextView = examListHeaderTextView;
    this.examRecyclerView = examRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExamListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExamListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters. Attaching is done below so that bind receives
    // this layout's root.
    View root = inflater.inflate(R.layout.activity_exam_list, parent, false);
    // Requires a non-null parent when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExamListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is cast before any lookup. A root that is not a LinearLayout therefore throws
      // ClassCastException even when both children are present.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.examListHeaderTextView;
      TextView examListHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (examListHeaderTextView == null) {
        break missingId;
      }

      id = R.id.examRecyclerView;
      RecyclerView examRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (examRecyclerView == null) {
        break missingId;
      }

      return new ActivityExamListBinding((LinearLayout) rootView, container, examListHeaderTextView,
          examRecyclerView);
    }
    // The header is checked first. If it is found but examRecyclerView is not, the message names
    // examRecyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
