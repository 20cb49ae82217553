/*
 * Wraps the account screen's view tree and holds a typed, non-null reference to each of its
 * sixteen required child views plus the ConstraintLayout root. Instances come only through inflate
 * or bind. inflate builds the tree from the activity_account layout and hands it to bind. bind
 * looks up every required ID and either constructs the object or throws. All fields are final and
 * set once in the private constructor, so a returned binding never holds a missing view.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ActivityAccountBinding implements ViewBinding {
  /**
   * The view getRoot returns. bind casts its argument to ConstraintLayout only after all child
   * lookups succeed, so a layout with a different root type throws ClassCastException at that
   * point.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDeleteAccount;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAccountType;

  @NonNull
  public final TextView tvAccountTypeValue;

  @NonNull
  public final TextView tvDateCreate;

  @NonNull
  public final TextView tvDateCreateValue;

  @NonNull
  public final TextView tvDateExpire;

  @NonNull
  public final TextView tvDateExpireValue;

  @NonNull
  public final TextView tvUser;

  @NonNull
  public final TextView tvVersionApp;

  @NonNull
  public final View v0;

  @NonNull
  public final View v1;

  @NonNull
  public final View v2;

  @NonNull
  public final View v3;

  /**
   * Private, so every instance comes from bind, which passes only views it has already checked for
   * null.
   */
  private ActivityAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnDeleteAccount, @NonNull Button btnLogout, @NonNull Button btnRegister,
      @NonNull TextView tvAccount, @NonNull TextView tvAccountType,
      @NonNull TextView tvAccountTypeValue, @NonNull TextView tvDateCreate,
      @NonNull TextView tvDateCreateValue, @NonNull TextView tvDateExpire,
      @NonNull TextView tvDateExpireValue, @NonNull TextView tvUser, @NonNull TextView tvVersionApp,
      @NonNull View v0, @NonNull View v1, @NonNull View v2, @NonNull View v3) {
    this.rootView = rootView;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLogout = btnLogout;
    this.btnRegister = btnRegister;
    this.tvAccount = tvAccount;
    this.tvAccountType = tvAccountType;
    this.tvAccountTypeValue = tvAccountTypeValue;
    this.tvDateCreate = tvDateCreate;
    this.tvDateCreateValue = tvDateCreateValue;
    this.tvDateExpire = tvDateExpire;
    this.tvDateExpireValue = tvDateExpireValue;
    this.tvUser = tvUser;
    this.tvVersionApp = tvVersionApp;
    this.v0 = v0;
    this.v1 = v1;
    this.v2 = v2;
    this.v3 = v3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is left
    // detached for the caller to attach through getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use parent to build the root's
    // layout parameters without adding it. Attaching is done separately below so that bind always
    // receives this layout's own root rather than the parent, which inflate would return if it
    // attached.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching. On the first null result, the break leaves
    // id naming exactly the view that was not found. Lookups run in field order, and the ones
    // after a failure are skipped.
    missingId: {
      id = R.id.btnDeleteAccount;
      Button btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.tv_account;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_account_type;
      TextView tvAccountType = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountType == null) {
        break missingId;
      }

      id = R.id.tv_account_type_value;
      TextView tvAccountTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountTypeValue == null) {
        break missingId;
      }

      id = R.id.tv_date_create;
      TextView tvDateCreate = ViewBindings.findChildViewById(rootView, id);
      if (tvDateCreate == null) {
        break missingId;
      }

      id = R.id.tv_date_create_value;
      TextView tvDateCreateValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDateCreateValue == null) {
        break missingId;
      }

      id = R.id.tv_date_expire;
      TextView tvDateExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvDateExpire == null) {
        break missingId;
      }

      id = R.id.tv_date_expire_value;
      TextView tvDateExpireValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDateExpireValue == null) {
        break missingId;
      }

      id = R.id.tv_user;
      TextView tvUser = ViewBindings.findChildViewById(rootView, id);
      if (tvUser == null) {
        break missingId;
      }

      id = R.id.tv_version_app;
      TextView tvVersionApp = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionApp == null) {
        break missingId;
      }

      id = R.id.v0;
      View v0 = ViewBindings.findChildViewById(rootView, id);
      if (v0 == null) {
        break missingId;
      }

      id = R.id.v1;
      View v1 = ViewBindings.findChildViewById(rootView, id);
      if (v1 == null) {
        break missingId;
      }

      id = R.id.v2;
      View v2 = ViewBindings.findChildViewById(rootView, id);
      if (v2 == null) {
        break missingId;
      }

      id = R.id.v3;
      View v3 = ViewBindings.findChildViewById(rootView, id);
      if (v3 == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups return a view. The root is cast only here, so a
      // missing child ID is reported before a wrong root type would be.
      return new ActivityAccountBinding((ConstraintLayout) rootView, btnDeleteAccount, btnLogout,
          btnRegister, tvAccount, tvAccountType, tvAccountTypeValue, tvDateCreate,
          tvDateCreateValue, tvDateExpire, tvDateExpireValue, tvUser, tvVersionApp, v0, v1, v2, v3);
    }
    // Turns the numeric ID into its full resource name in package:id/entry form. For example, if
    // btnDeleteAccount is found but btn_logout is not, the message names btn_logout.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so neither bind nor inflate declares it. A layout missing any
    // required view fails here, at binding time, instead of later when a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
