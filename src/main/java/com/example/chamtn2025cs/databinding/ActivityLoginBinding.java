/*
 * Holds typed references to the login layout's root LinearLayout and seven of its child views, so
 * callers read fields instead of repeating lookups. Both inflate overloads build the
 * activity_login layout and pass its root to bind. bind looks up each required child by id in a
 * fixed order and constructs the binding only when every one is found. A missing view stops the
 * lookup and throws a NullPointerException naming that id, so a layout edit that drops or renames
 * one of these ids fails as soon as the layout is bound rather than at first use.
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

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the view it is given to
   * LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView contactTextView;

  @NonNull
  public final Button googleLoginButton;

  @NonNull
  public final Button guestButton;

  @NonNull
  public final TextView guideTextView;

  @NonNull
  public final TextView headerDes;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final TextView textViewTerms;

  /**
   * Private so instances come only from bind, after each view has been checked non-null; the
   * public fields therefore never hold null.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView contactTextView,
      @NonNull Button googleLoginButton, @NonNull Button guestButton,
      @NonNull TextView guideTextView, @NonNull TextView headerDes,
      @NonNull TextView headerTextView, @NonNull TextView textViewTerms) {
    this.rootView = rootView;
    this.contactTextView = contactTextView;
    this.googleLoginButton = googleLoginButton;
    this.guestButton = guestButton;
    this.guideTextView = guideTextView;
    this.headerDes = headerDes;
    this.headerTextView = headerTextView;
    this.textViewTerms = textViewTerms;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is attached nowhere; the
    // caller places it, for example with setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies layout params for the root;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first view not found breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.contactTextView;
      TextView contactTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactTextView == null) {
        break missingId;
      }

      id = R.id.googleLoginButton;
      Button googleLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginButton == null) {
        break missingId;
      }

      id = R.id.guestButton;
      Button guestButton = ViewBindings.findChildViewById(rootView, id);
      if (guestButton == null) {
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

      id = R.id.textViewTerms;
      TextView textViewTerms = ViewBindings.findChildViewById(rootView, id);
      if (textViewTerms == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout, even when all seven children
      // exist.
      return new ActivityLoginBinding((LinearLayout) rootView, contactTextView, googleLoginButton,
          guestButton, guideTextView, headerDes, headerTextView, textViewTerms);
    }
    // getResourceName returns the package:type/entry form, so a missing guestButton gives "Missing
    // required view with ID: com.example.chamtn2025cs:id/guestButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
