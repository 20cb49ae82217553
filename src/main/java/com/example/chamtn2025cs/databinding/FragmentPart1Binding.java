/*
 * Binds the fragment_part1 layout. inflate builds the view tree under a ConstraintLayout root, and
 * bind finds six required children by id and stores them in public final fields. A missing child
 * aborts binding with a NullPointerException naming that id, so a layout edit that drops or
 * renames one of these views fails at inflation rather than later at first use.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class FragmentPart1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnScanKey;

  @NonNull
  public final ImageView imvAnswer;

  @NonNull
  public final ListView lvKeysP1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final EditText tvName;

  @NonNull
  public final TextView tvP1;

  private FragmentPart1Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnScanKey, @NonNull ImageView imvAnswer, @NonNull ListView lvKeysP1,
      @NonNull TextView textView2, @NonNull EditText tvName, @NonNull TextView tvP1) {
    this.rootView = rootView;
    this.btnScanKey = btnScanKey;
    this.imvAnswer = imvAnswer;
    this.lvKeysP1 = lvKeysP1;
    this.textView2 = textView2;
    this.tvName = tvName;
    this.tvP1 = tvP1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPart1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPart1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the layout's own root, not the parent, which the
    // ConstraintLayout cast in bind depends on. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_part1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPart1Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Lookups run in field order and stop at the first null. Breaking out of the labeled block
    // skips the constructor and leaves id set to that view's id.
    missingId: {
      id = R.id.btnScanKey;
      // findChildViewById searches only below the root, so an id placed on the root view itself
      // would count as missing.
      ImageButton btnScanKey = ViewBindings.findChildViewById(rootView, id);
      if (btnScanKey == null) {
        break missingId;
      }

      id = R.id.imvAnswer;
      ImageView imvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (imvAnswer == null) {
        break missingId;
      }

      id = R.id.lvKeysP1;
      ListView lvKeysP1 = ViewBindings.findChildViewById(rootView, id);
      if (lvKeysP1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.tvName;
      EditText tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvP1;
      TextView tvP1 = ViewBindings.findChildViewById(rootView, id);
      if (tvP1 == null) {
        break missingId;
      }

      return new FragmentPart1Binding((ConstraintLayout) rootView, btnScanKey, imvAnswer,
          lvKeysP1, textView2, tvName, tvP1);
    }
    // Example: if imvAnswer is absent, btnScanKey resolves, then id still equals R.id.imvAnswer
    // and the message reads "Missing required view with ID: <package>:id/imvAnswer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
