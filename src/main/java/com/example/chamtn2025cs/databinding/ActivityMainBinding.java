/*
 * Holds typed references to the main layout's root LinearLayout and twelve child views, seven
 * Buttons and five TextViews. Either inflate overload inflates activity_main and hands the root to
 * bind, which resolves every child by id in declaration order. Only when all twelve lookups
 * succeed is the binding constructed, so each public field is non-null for the binding's whole
 * life. The first id that cannot be found ends the lookup with a NullPointerException carrying
 * that id's resource name; later ids are not checked, so one missing view is reported per attempt.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; its type is fixed by the cast in bind, so changing the layout's
   * top element to another ViewGroup type breaks bind with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button accountButton;

  @NonNull
  public final Button classroomButton;

  @NonNull
  public final TextView contactTextView;

  @NonNull
  public final TextView guideTextView;

  @NonNull
  public final TextView headerDes;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final Button quizzesButton;

  @NonNull
  public final Button scanNowButton;

  @NonNull
  public final Button settingButton;

  @NonNull
  public final Button sheetDownloadButton;

  /**
   * Bound from the id tv_acc_type; the field name is that id converted to camel case, so renaming
   * the id in the layout changes both the R.id constant and this field.
   */
  @NonNull
  public final TextView tvAccType;

  /**
   * Private so a binding exists only after bind has confirmed all twelve views; the fields are
   * final and set once here.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button accountButton,
      @NonNull Button classroomButton, @NonNull TextView contactTextView,
      @NonNull TextView guideTextView, @NonNull TextView headerDes, @NonNull TextView headerTextView,
      @NonNull Button helpButton, @NonNull Button quizzesButton, @NonNull Button scanNowButton,
      @NonNull Button settingButton, @NonNull Button sheetDownloadButton,
      @NonNull TextView tvAccType) {
    this.rootView = rootView;
    this.accountButton = accountButton;
    this.classroomButton = classroomButton;
    this.contactTextView = contactTextView;
    this.guideTextView = guideTextView;
    this.headerDes = headerDes;
    this.headerTextView = headerTextView;
    this.helpButton = helpButton;
    this.quizzesButton = quizzesButton;
    this.scanNowButton = scanNowButton;
    this.settingButton = settingButton;
    this.sheetDownloadButton = sheetDownloadButton;
    this.tvAccType = tvAccType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is attached nowhere and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; when a parent is given it only supplies layout params,
    // and attaching is done below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first view not found breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in this order and the id variable is overwritten at each step, so when several
      // views are missing the earliest is reported: with helpButton and settingButton both absent,
      // the message names helpButton.
      id = R.id.accountButton;
      // The view found under this id must be a Button or a subclass; another type throws
      // ClassCastException at this assignment instead of reaching the missing-id path.
      Button accountButton = ViewBindings.findChildViewById(rootView, id);
      if (accountButton == null) {
        break missingId;
      }

      id = R.id.classroomButton;
      Button classroomButton = ViewBindings.findChildViewById(rootView, id);
      if (classroomButton == null) {
        break missingId;
      }

      id = R.id.contactTextView;
      TextView contactTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactTextView == null) {
        break missingId;
      }

      id = R.id.guideTextView;
      TextView guideTextView = ViewBindings.findChildViewById(rootView, id);
      if (guideTextView == null) {
        break missingId;
      }

      id = R.id.headerDes;
      TextView headerDes = ViewBindings.findChildViewById(rootView, id);
      if (headerDes == null) {
        break missingId;
      }

      id = R.id.headerTextView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      id = R.id.helpButton;
      Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.quizzesButton;
      Button quizzesButton = ViewBindings.findChildViewById(rootView, id);
      if (quizzesButton == null) {
        break missingId;
      }

      id = R.id.scanNowButton;
      Button scanNowButton = ViewBindings.findChildViewById(rootView, id);
      if (scanNowButton == null) {
        break missingId;
      }

      id = R.id.settingButton;
      Button settingButton = ViewBindings.findChildViewById(rootView, id);
      if (settingButton == null) {
        break missingId;
      }

      id = R.id.sheetDownloadButton;
      Button sheetDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetDownloadButton == null) {
        break missingId;
      }

      id = R.id.tv_acc_type;
      TextView tvAccType = ViewBindings.findChildViewById(rootView, id);
      if (tvAccType == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, accountButton, classroomButton,
          contactTextView, guideTextView, headerDes, headerTextView, helpButton, quizzesButton,
          scanNowButton, settingButton, sheetDownloadButton, tvAccType);
    }
    // Only reached by a break, so id still holds the constant of the view that was not found, e.g.
    // com.example.chamtn2025cs:id/tv_acc_type when tvAccType is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
