/*
 * Binds the lock screen layout: a ScrollView root holding two PIN fields with their
 * TextInputLayout wrappers, a button and four text views. inflate builds R.layout.activity_lock
 * and passes the root to bind. bind looks up all nine children in a fixed order and throws on the
 * first one missing, naming its ID. Both the first and the second PIN field and wrapper are
 * required, so any layout used here must contain all of them.
 */
package com.norretra.celpcbackup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norretra.celpcbackup.R;

public final class ActivityLockBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLock;

  /**
   * Edit text field for the first PIN, distinct from the TextInputLayout tilPin stored alongside
   * it.
   */
  @NonNull
  public final TextInputEditText etPin;

  @NonNull
  public final TextInputEditText etPin2;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextInputLayout tilPin2;

  @NonNull
  public final TextView tvForgot;

  @NonNull
  public final TextView tvLockError;

  @NonNull
  public final TextView tvLockSub;

  @NonNull
  public final TextView tvLockTitle;

  private ActivityLockBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLock,
      @NonNull TextInputEditText etPin, @NonNull TextInputEditText etPin2,
      @NonNull TextInputLayout tilPin, @NonNull TextInputLayout tilPin2,
      @NonNull TextView tvForgot, @NonNull TextView tvLockError, @NonNull TextView tvLockSub,
      @NonNull TextView tvLockTitle) {
    this.rootView = rootView;
    this.btnLock = btnLock;
    this.etPin = etPin;
    this.etPin2 = etPin2;
    this.tilPin = tilPin;
    this.tilPin2 = tilPin2;
    this.tvForgot = tvForgot;
    this.tvLockError = tvLockError;
    this.tvLockSub = tvLockSub;
    this.tvLockTitle = tvLockTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // id holds the first view ID that could not be found, for the error message.
    int id;
    // id is set before each lookup, so a break leaves it naming the missing view; if tilPin2 is
    // absent, the error names R.id.tilPin2 and the four text view lookups never run.
    missingId: {
      id = R.id.btnLock;
      MaterialButton btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.etPin;
      TextInputEditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.etPin2;
      TextInputEditText etPin2 = ViewBindings.findChildViewById(rootView, id);
      if (etPin2 == null) {
        break missingId;
      }

      id = R.id.tilPin;
      // TextInputLayout wrappers are looked up separately from the edit texts inside them, so both
      // levels must carry their IDs.
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.tilPin2;
      TextInputLayout tilPin2 = ViewBindings.findChildViewById(rootView, id);
      if (tilPin2 == null) {
        break missingId;
      }

      id = R.id.tvForgot;
      TextView tvForgot = ViewBindings.findChildViewById(rootView, id);
      if (tvForgot == null) {
        break missingId;
      }

      id = R.id.tvLockError;
      TextView tvLockError = ViewBindings.findChildViewById(rootView, id);
      if (tvLockError == null) {
        break missingId;
      }

      id = R.id.tvLockSub;
      TextView tvLockSub = ViewBindings.findChildViewById(rootView, id);
      if (tvLockSub == null) {
        break missingId;
      }

      id = R.id.tvLockTitle;
      TextView tvLockTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLockTitle == null) {
        break missingId;
      }

      // Reached only when all nine views were found; the cast throws if the root is not a
      // ScrollView.
      return new ActivityLockBinding((ScrollView) rootView, btnLock, etPin, etPin2, tilPin, tilPin2,
          tvForgot, tvLockError, tvLockSub, tvLockTitle);
    }
    // Converts the failing numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
