/*
 * Wraps the fragment_pager layout, whose top view is a ViewPagerFixed, exposing it both as
 * getRoot() and as viewPager. Every inflate path runs through bind, which looks up no children and
 * only casts the root.
 */
package com.example.chamtn2025cs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.chamtn2025cs.R;
import com.example.chamtn2025cs.fragment.ViewPagerFixed;

public final class FragmentPagerBinding implements ViewBinding {
  @NonNull
  private final ViewPagerFixed rootView;

  @NonNull
  public final ViewPagerFixed viewPager;

  private FragmentPagerBinding(@NonNull ViewPagerFixed rootView,
      @NonNull ViewPagerFixed viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ViewPagerFixed getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout's top view instead of the parent, so bind receives
    // the pager itself. When attachToParent is true the view is added by hand, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a ViewPagerFixed; rootView and viewPager end up
    // holding this same object.
    ViewPagerFixed viewPager = (ViewPagerFixed) rootView;

    return new FragmentPagerBinding((ViewPagerFixed) rootView, viewPager);
  }
}
