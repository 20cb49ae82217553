/*
 * Binds the activity_active_account layout, whose root is a ScrollView, to typed fields for six
 * required child views. inflate creates the tree and passes its root to bind. bind looks up each
 * view in a fixed order and throws on the first missing one, naming its resource ID. Through the
 * private constructor, every instance comes from bind with all six views non-null.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.chamtn2025cs.R;

public final class ActivityActiveAccountBinding implements ViewBinding {
  /**
   * The view getRoot returns. bind casts it to ScrollView only after every child lookup passes, so
   * a different root type fails with ClassCastException there.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView activeAccText;

  /**
   * Typed as TextView, so the layout's view with this ID needs only to be a TextView, and only
   * TextView methods are reachable through this field.
   */
  @NonNull
  public final TextView btnMoreInfo;

  @NonNull
  public final Button btnProUpgrade;

  @NonNull
  public final Button btnVipUpgrade;

  @NonNull
  public final TextView proDescription;

  @NonNull
  public final TextView teamAccInfo;

  private ActivityActiveAccountBinding(@NonNull ScrollView rootView,
      @NonNull TextView activeAccText, @NonNull TextView btnMoreInfo, @NonNull Button btnProUpgrade,
      @NonNull Button btnVipUpgrade, @NonNull TextView proDescription,
      @NonNull TextView teamAccInfo) {
    this.rootView = rootView;
    this.activeAccText = activeAccText;
    this.btnMoreInfo = btnMoreInfo;
    this.btnProUpgrade = btnProUpgrade;
    this.btnVipUpgrade = btnVipUpgrade;
    this.proDescription = proDescription;
    this.teamAccInfo = teamAccInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActiveAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActiveAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only. Attaching is done below so bind receives this
    // layout's root, not parent.
    View root = inflater.inflate(R.layout.activity_active_account, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActiveAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it holds the ID of the first view, in this
    // order, that was not found.
    missingId: {
      id = R.id.active_acc_text;
      TextView activeAccText = ViewBindings.findChildViewById(rootView, id);
      if (activeAccText == null) {
        break missingId;
      }

      id = R.id.btn_more_info;
      TextView btnMoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreInfo == null) {
        break missingId;
      }

      id = R.id.btn_pro_upgrade;
      Button btnProUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnProUpgrade == null) {
        break missingId;
      }

      id = R.id.btn_vip_upgrade;
      Button btnVipUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnVipUpgrade == null) {
        break missingId;
      }

      id = R.id.pro_description;
      TextView proDescription = ViewBindings.findChildViewById(rootView, id);
      if (proDescription == null) {
        break missingId;
      }

      id = R.id.team_acc_info;
      TextView teamAccInfo = ViewBindings.findChildViewById(rootView, id);
      if (teamAccInfo == null) {
        break missingId;
      }

      // Reached only when all six views were found. The cast here is the only type check on the
      // root.
      return new ActivityActiveAccountBinding((ScrollView) rootView, activeAccText, btnMoreInfo,
          btnProUpgrade, btnVipUpgrade, proDescription, teamAccInfo);
    }
    // For example, if btn_pro_upgrade is absent, the message ends with its full resource name, and
    // the pro_description and team_acc_info lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
