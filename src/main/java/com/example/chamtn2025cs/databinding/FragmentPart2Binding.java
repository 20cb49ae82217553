/*
 * Binds the fragment_part2 layout under a ConstraintLayout root and resolves the lvKeysP2 list and
 * the tvP2 text view by id in bind. Both inflate overloads pass through bind, so a layout lacking
 * either child fails at inflation with a NullPointerException naming the missing id.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class FragmentPart2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView lvKeysP2;

  @NonNull
  public final TextView tvP2;

  private FragmentPart2Binding(@NonNull ConstraintLayout rootView, @NonNull ListView lvKeysP2,
      @NonNull TextView tvP2) {
    this.rootView = rootView;
    this.lvKeysP2 = lvKeysP2;
    this.tvP2 = tvP2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPart2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPart2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the layout root itself, which the cast in bind needs. The
    // manual addView then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_part2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPart2Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // If lvKeysP2 is missing, the break leaves id at R.id.lvKeysP2, so tvP2 is never looked up and
    // the thrown message names lvKeysP2.
    missingId: {
      id = R.id.lvKeysP2;
      ListView lvKeysP2 = ViewBindings.findChildViewById(rootView, id);
      if (lvKeysP2 == null) {
        break missingId;
      }

      id = R.id.tvP2;
      TextView tvP2 = ViewBindings.findChildViewById(rootView, id);
      if (tvP2 == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      return new FragmentPart2Binding((ConstraintLayout) rootView, lvKeysP2, tvP2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
