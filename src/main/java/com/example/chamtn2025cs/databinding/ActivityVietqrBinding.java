/*
 * Binds the activity_vietqr layout, whose root is a ScrollView, to three required views: a save
 * button, a text view and an image view. inflate inflates and optionally attaches the layout, then
 * bind resolves the three ids in order and either builds the holder or throws a
 * NullPointerException naming the first missing id.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ActivityVietqrBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSaveQRImage;

  @NonNull
  public final TextView manualPayment;

  @NonNull
  public final ImageView qrImageView;

  /**
   * Only bind calls this, after confirming all three views exist.
   */
  private ActivityVietqrBinding(@NonNull ScrollView rootView, @NonNull Button btnSaveQRImage,
      @NonNull TextView manualPayment, @NonNull ImageView qrImageView) {
    this.rootView = rootView;
    this.btnSaveQRImage = btnSaveQRImage;
    this.manualPayment = manualPayment;
    this.qrImageView = qrImageView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVietqrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVietqrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the result is the ScrollView root; attaching is done below only
    // on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_vietqr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVietqrBinding bind(@NonNull View rootView) {
    // Remembers the last tried id so the error path can name it.
    int id;
    // The first null breaks out and skips the remaining lookups; if both btnSaveQRImage and
    // qrImageView are absent, only btnSaveQRImage is reported.
    missingId: {
      id = R.id.btnSaveQRImage;
      Button btnSaveQRImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveQRImage == null) {
        break missingId;
      }

      id = R.id.manualPayment;
      TextView manualPayment = ViewBindings.findChildViewById(rootView, id);
      if (manualPayment == null) {
        break missingId;
      }

      id = R.id.qrImageView;
      ImageView qrImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrImageView == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new ActivityVietqrBinding((ScrollView) rootView, btnSaveQRImage, manualPayment,
          qrImageView);
    }
    // Yields package:type/entry form, e.g. com.example.chamtn2025cs:id/manualPayment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
