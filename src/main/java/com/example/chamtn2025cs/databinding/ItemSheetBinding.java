/*
 * Binds the item_sheet row, a LinearLayout holding a btnSelect button, an imgSheet image view and
 * a txtSheetName text view. inflate creates the row and hands it to bind, which resolves the three
 * children by id into public final fields. The first child not found ends binding with a
 * NullPointerException naming its id.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ItemSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSelect;

  @NonNull
  public final ImageView imgSheet;

  @NonNull
  public final TextView txtSheetName;

  private ItemSheetBinding(@NonNull LinearLayout rootView, @NonNull Button btnSelect,
      @NonNull ImageView imgSheet, @NonNull TextView txtSheetName) {
    this.rootView = rootView;
    this.btnSelect = btnSelect;
    this.imgSheet = imgSheet;
    this.txtSheetName = txtSheetName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the row's own LinearLayout rather than the parent, which
    // bind's cast needs. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.item_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Lookups run btnSelect, imgSheet, txtSheetName, with id updated before each, so a break
    // carries the id of whichever one came back null.
    missingId: {
      id = R.id.btnSelect;
      // findChildViewById searches only below the root, so these ids must sit on descendants of
      // the row, not on the row itself.
      Button btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.imgSheet;
      ImageView imgSheet = ViewBindings.findChildViewById(rootView, id);
      if (imgSheet == null) {
        break missingId;
      }

      id = R.id.txtSheetName;
      TextView txtSheetName = ViewBindings.findChildViewById(rootView, id);
      if (txtSheetName == null) {
        break missingId;
      }

      return new ItemSheetBinding((LinearLayout) rootView, btnSelect, imgSheet, txtSheetName);
    }
    // Example: if imgSheet is missing, btnSelect resolves first, id stays at R.id.imgSheet, and
    // the message reads "Missing required view with ID: <package>:id/imgSheet".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
