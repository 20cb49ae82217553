/*
 * Binds the activity_keys_of_code layout, a ConstraintLayout root with an ImageButton, an
 * ImageView, three ListViews, an EditText and four TextViews. inflate builds the tree and hands
 * the root to bind. bind resolves the ten child IDs one by one and, at the first missing one,
 * throws a NullPointerException carrying its resource name. Instances come only from bind through
 * the private constructor, so every field is non-null once a binding exists.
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

public final class ActivityKeysOfCodeBinding implements ViewBinding {
  /**
   * The view getRoot returns. bind casts it to ConstraintLayout only at the end, after all ten
   * child lookups pass.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnScanKey;

  @NonNull
  public final ImageView imvAnswer;

  @NonNull
  public final ListView lvKeysP1;

  @NonNull
  public final ListView lvKeysP2;

  @NonNull
  public final ListView lvKeysP3;

  @NonNull
  public final TextView textView2;

  /**
   * Declared as EditText, so the layout's view with ID tvName must be an EditText or a subclass.
   * Any other view type there makes the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final EditText tvName;

  @NonNull
  public final TextView tvP1;

  @NonNull
  public final TextView tvP2;

  @NonNull
  public final TextView tvP3;

  private ActivityKeysOfCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnScanKey, @NonNull ImageView imvAnswer, @NonNull ListView lvKeysP1,
      @NonNull ListView lvKeysP2, @NonNull ListView lvKeysP3, @NonNull TextView textView2,
      @NonNull EditText tvName, @NonNull TextView tvP1, @NonNull TextView tvP2,
      @NonNull TextView tvP3) {
    this.rootView = rootView;
    this.btnScanKey = btnScanKey;
    this.imvAnswer = imvAnswer;
    this.lvKeysP1 = lvKeysP1;
    this.lvKeysP2 = lvKeysP2;
    this.lvKeysP3 = lvKeysP3;
    this.textView2 = textView2;
    this.tvName = tvName;
    this.tvP1 = tvP1;
    this.tvP2 = tvP2;
    this.tvP3 = tvP3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKeysOfCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKeysOfCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout parameters only. Attachment is done separately so bind always gets
    // this layout's root, not parent.
    View root = inflater.inflate(R.layout.activity_keys_of_code, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKeysOfCodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow field order, and id is updated before each one. After a break, id names the
    // first view that was not found, and no later lookups run.
    missingId: {
      id = R.id.btnScanKey;
      ImageButton btnScanKey = ViewBindings.findChildViewById(rootView, id);
      if (btnScanKey == null) {
        break missingId;
      }

      id = R.id.imvAnswer;
      ImageView imvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (imvAnswer == null) {
        break missingId;
      }

      // The three ListViews are checked separately. If lvKeysP1 is present but lvKeysP2 is not,
      // bind stops at lvKeysP2 and never looks for lvKeysP3.
      id = R.id.lvKeysP1;
      ListView lvKeysP1 = ViewBindings.findChildViewById(rootView, id);
      if (lvKeysP1 == null) {
        break missingId;
      }

      id = R.id.lvKeysP2;
      ListView lvKeysP2 = ViewBindings.findChildViewById(rootView, id);
      if (lvKeysP2 == null) {
        break missingId;
      }

      id = R.id.lvKeysP3;
      ListView lvKeysP3 = ViewBindings.findChildViewById(rootView, id);
      if (lvKeysP3 == null) {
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

      id = R.id.tvP2;
      TextView tvP2 = ViewBindings.findChildViewById(rootView, id);
      if (tvP2 == null) {
        break missingId;
      }

      id = R.id.tvP3;
      TextView tvP3 = ViewBindings.findChildViewById(rootView, id);
      if (tvP3 == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view. The root's type is checked only by this
      // cast.
      return new ActivityKeysOfCodeBinding((ConstraintLayout) rootView, btnScanKey, imvAnswer,
          lvKeysP1, lvKeysP2, lvKeysP3, textView2, tvName, tvP1, tvP2, tvP3);
    }
    // getResourceName gives the full package:id/entry name. For example, a missing tvP3 yields a
    // message ending with the resource name of tvP3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
