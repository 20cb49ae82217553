/*
 * Binds the ten required views of the activity_unt_nosbd_2025 layout, with the overlay typed as
 * CornerSquaresOverlayUntNoSBD2025, into an immutable holder. The inflate overloads inflate the
 * layout, attach it to parent only when asked, and pass the root to bind. bind resolves each id
 * among the root's children in a fixed sequence and either constructs the holder with all views or
 * throws a NullPointerException naming the first id it could not find. getRoot returns the bound
 * ConstraintLayout itself, so layout and holder stay tied to the same view tree.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayUntNoSBD2025;

/**
 * Each field is final and checked for null in bind before construction, so code using an instance
 * can read any of them without null checks.
 */
public final class ActivityUntNosbd2025Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button captureButton;

  /**
   * This binding expects CornerSquaresOverlayUntNoSBD2025 at cornerSquaresOverlay; another view
   * class at that id makes bind throw ClassCastException.
   */
  @NonNull
  public final CornerSquaresOverlayUntNoSBD2025 cornerSquaresOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout squaresOverlayContainer;

  @NonNull
  public final TextView tvWaiting;

  @NonNull
  public final View vFlash;

  @NonNull
  public final ImageView vFlash1;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private constructor; bind is the only caller and supplies views it has already checked.
   */
  private ActivityUntNosbd2025Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull LinearLayout buttonPanel,
      @NonNull Button captureButton, @NonNull CornerSquaresOverlayUntNoSBD2025 cornerSquaresOverlay,
      @NonNull ProgressBar progressBar, @NonNull FrameLayout squaresOverlayContainer,
      @NonNull TextView tvWaiting, @NonNull View vFlash, @NonNull ImageView vFlash1,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.buttonPanel = buttonPanel;
    this.captureButton = captureButton;
    this.cornerSquaresOverlay = cornerSquaresOverlay;
    this.progressBar = progressBar;
    this.squaresOverlayContainer = squaresOverlayContainer;
    this.tvWaiting = tvWaiting;
    this.vFlash = vFlash;
    this.vFlash1 = vFlash1;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Hands back the stored root unchanged on every call.
    return rootView;
  }

  @NonNull
  public static ActivityUntNosbd2025Binding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root comes back unattached and the inflater has
    // no parent to build its layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUntNosbd2025Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root; parent, when given, only informs
    // layout params here.
    View root = inflater.inflate(R.layout.activity_unt_nosbd_2025, parent, false);
    // Requires a non-null parent whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUntNosbd2025Binding bind(@NonNull View rootView) {
    // Lives outside the labeled block so its value survives a break and identifies the failed
    // lookup.
    int id;
    // The first null lookup breaks out immediately, so with several views absent only the earliest
    // in this sequence is named.
    missingId: {
      id = R.id.btnClose;
      // The search covers rootView's children only, not rootView itself.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.captureButton;
      Button captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.cornerSquaresOverlay;
      CornerSquaresOverlayUntNoSBD2025 cornerSquaresOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cornerSquaresOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.squaresOverlayContainer;
      FrameLayout squaresOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (squaresOverlayContainer == null) {
        break missingId;
      }

      id = R.id.tvWaiting;
      TextView tvWaiting = ViewBindings.findChildViewById(rootView, id);
      if (tvWaiting == null) {
        break missingId;
      }

      id = R.id.v_flash;
      View vFlash = ViewBindings.findChildViewById(rootView, id);
      if (vFlash == null) {
        break missingId;
      }

      id = R.id.v_flash1;
      ImageView vFlash1 = ViewBindings.findChildViewById(rootView, id);
      if (vFlash1 == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // Casting fails with ClassCastException unless the layout root is a ConstraintLayout.
      return new ActivityUntNosbd2025Binding((ConstraintLayout) rootView, btnClose, buttonPanel,
          captureButton, cornerSquaresOverlay, progressBar, squaresOverlayContainer, tvWaiting,
          vFlash, vFlash1, viewFinder);
    }
    // Produces package:type/entry, e.g. com.example.chamtn2025cs:id/viewFinder for an absent
    // viewFinder.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing guarantees no partly filled instance escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
