/*
 * Binds the classroom_item layout, a CardView root holding four required TextViews for date, name,
 * student count and number. The inflate overloads inflate the layout, attach it only when asked,
 * and call bind. bind finds the four ids in order among the root's children and builds the
 * immutable holder only when all exist; otherwise it throws a NullPointerException carrying the
 * resource name of the first id not found.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ClassroomItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNumOfStudents;

  @NonNull
  public final TextView tvNumber;

  /**
   * Private; bind supplies arguments it has already checked for null.
   */
  private ClassroomItemBinding(@NonNull CardView rootView, @NonNull TextView tvDate,
      @NonNull TextView tvName, @NonNull TextView tvNumOfStudents, @NonNull TextView tvNumber) {
    this.rootView = rootView;
    this.tvDate = tvDate;
    this.tvName = tvName;
    this.tvNumOfStudents = tvNumOfStudents;
    this.tvNumber = tvNumber;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ClassroomItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClassroomItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the CardView root instead of parent; when attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.classroom_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClassroomItemBinding bind(@NonNull View rootView) {
    // Outlives the labeled block so the failing id is still known after a break.
    int id;
    // Lookups stop at the first null; with tvName and tvNumber both absent, only tvName is
    // reported.
    missingId: {
      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvNumOfStudents;
      TextView tvNumOfStudents = ViewBindings.findChildViewById(rootView, id);
      if (tvNumOfStudents == null) {
        break missingId;
      }

      id = R.id.tvNumber;
      TextView tvNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvNumber == null) {
        break missingId;
      }

      // A root that is not a CardView fails this cast with ClassCastException.
      return new ClassroomItemBinding((CardView) rootView, tvDate, tvName, tvNumOfStudents,
          tvNumber);
    }
    // Gives package:type/entry, e.g. com.example.chamtn2025cs:id/tvDate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
