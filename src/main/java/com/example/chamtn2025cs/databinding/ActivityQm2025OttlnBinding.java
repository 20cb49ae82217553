/*
 * Holds typed references to the activity_qm2025_ottln layout, whose root is a ConstraintLayout,
 * and ten views inside it. These include a CameraX PreviewView, a CornerSquaresOverlayQM2025OTTLN
 * overlay with its FrameLayout container, and a capture button in a LinearLayout panel. Either
 * inflate overload inflates the layout and passes the root to bind, which resolves each child by
 * id in declaration order. The binding is built only when all ten are found, so each field is
 * non-null. Otherwise a NullPointerException names the first missing id.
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
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayQM2025OTTLN;

public final class ActivityQm2025OttlnBinding implements ViewBinding {
  /**
   * Root view; bind casts to ConstraintLayout, so the layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button captureButton;

  /**
   * The view under id cornerSquaresOverlay must be a CornerSquaresOverlayQM2025OTTLN or a
   * subclass; any other type throws ClassCastException in bind.
   */
  @NonNull
  public final CornerSquaresOverlayQM2025OTTLN cornerSquaresOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout squaresOverlayContainer;

  @NonNull
  public final TextView tvWaiting;

  /**
   * Declared as plain View, so any view type under id v_flash is accepted; vFlash1, from id
   * v_flash1, must be an ImageView.
   */
  @NonNull
  public final View vFlash;

  @NonNull
  public final ImageView vFlash1;

  /**
   * CameraX preview surface; bind only checks that it exists and is a PreviewView.
   */
  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private so instances exist only after bind has found all ten views; the argument order matches
   * the call at the end of bind.
   */
  private ActivityQm2025OttlnBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull LinearLayout buttonPanel,
      @NonNull Button captureButton,
      @NonNull CornerSquaresOverlayQM2025OTTLN cornerSquaresOverlay,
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
    return rootView;
  }

  @NonNull
  public static ActivityQm2025OttlnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQm2025OttlnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false; a given parent only supplies layout params, and the attach below is
    // separate. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_qm2025_ottln, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQm2025OttlnBinding bind(@NonNull View rootView) {
    // The first view not found breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookup order decides what is reported: with both progressBar and viewFinder missing, the
      // message names progressBar, which is checked earlier.
      id = R.id.btnClose;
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
      CornerSquaresOverlayQM2025OTTLN cornerSquaresOverlay = ViewBindings.findChildViewById(rootView, id);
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

      // Resource ids v_flash and v_flash1 are snake case while their fields are camel case;
      // renaming either id in the layout changes the R.id constant used here.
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

      // Throws ClassCastException if rootView is not a ConstraintLayout, even when all ten
      // children were found.
      return new ActivityQm2025OttlnBinding((ConstraintLayout) rootView, btnClose, buttonPanel,
          captureButton, cornerSquaresOverlay, progressBar, squaresOverlayContainer, tvWaiting,
          vFlash, vFlash1, viewFinder);
    }
    // getResourceName returns package:type/entry, e.g. a missing viewFinder gives "Missing
    // required view with ID: com.example.chamtn2025cs:id/viewFinder".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
