/*
 * Binds the help screen layout, whose ScrollView root holds one required button. inflate builds
 * R.layout.activity_help and passes the root to bind. bind finds btnHelpOk or throws with its
 * resource name, then casts the root to ScrollView.
 */
package com.norretra.celpcbackup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.norretra.celpcbackup.R;

public final class ActivityHelpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnHelpOk;

  private ActivityHelpBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnHelpOk) {
    this.rootView = rootView;
    this.btnHelpOk = btnHelpOk;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    int id = R.id.btnHelpOk;
    MaterialButton btnHelpOk = ViewBindings.findChildViewById(rootView, id);
    // With only one required view, a direct check replaces the labeled block the larger bindings
    // use.
    if (btnHelpOk == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast fails if the layout root is not a ScrollView.
    return new ActivityHelpBinding((ScrollView) rootView, btnHelpOk);
  }
}
