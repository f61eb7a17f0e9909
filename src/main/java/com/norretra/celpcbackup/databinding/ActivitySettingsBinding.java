/*
 * Gives typed, non-null references to the settings screen's views: the frequency dropdown,
 * buttons, text inputs with their layouts, switches and status texts. The inflate overloads
 * inflate R.layout.activity_settings and hand the root to bind. bind finds each of 19 children by
 * ID in order and throws on the first one that is absent. Otherwise it builds the instance through
 * the private constructor, whose fields are final and set once.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norretra.celpcbackup.R;

/**
 * A binding only exists after bind has found every required view, because the constructor is
 * private.
 */
public final class ActivitySettingsBinding implements ViewBinding {
@NonNull
private final ScrollView rootView;

@NonNull
public final MaterialAutoCompleteTextView acFreq;

@NonNull
public final MaterialButton btnChangePin;

@NonNull
public final MaterialButton btnFeedback;

@NonNull
public final MaterialButton btnRescan;

@NonNull
public final MaterialButton btnSaveHost;

@NonNull
public final MaterialButton btnSaveWeb;

@NonNull
public final MaterialButton btnTestPc;

@NonNull
public final TextInputEditText etManualHost;

@NonNull
public final TextInputEditText etRelayToken;

@NonNull
public final TextInputEditText etRelayUrl;

@NonNull
public final MaterialSwitch switchAuto;

@NonNull
public final MaterialSwitch switchWeb;

@NonNull
public final MaterialSwitch switchWifiOnly;

@NonNull
public final TextInputLayout tilFreq;

@NonNull
public final TextInputLayout tilManualHost;

@NonNull
public final TextInputLayout tilRelayToken;

@NonNull
public final TextInputLayout tilRelayUrl;

@NonNull
public final TextView tvHostMsg;

@NonNull
public final TextView tvWebStatus;

/**
 * Stores its arguments without checks, trusting bind to pass only views it has already found.
 */
private ActivitySettingsBinding(@NonNull ScrollView rootView,
    @NonNull MaterialAutoCompleteTextView acFreq, @NonNull MaterialButton btnChangePin,
    @NonNull MaterialButton btnFeedback, @NonNull MaterialButton btnRescan,
    @NonNull MaterialButton btnSaveHost, @NonNull MaterialButton btnSaveWeb,
    @NonNull MaterialButton btnTestPc, @NonNull TextInputEditText etManualHost,
    @NonNull TextInputEditText etRelayToken, @NonNull TextInputEditText etRelayUrl,
    @NonNull MaterialSwitch switchAuto, @NonNull MaterialSwitch switchWeb,
    @NonNull MaterialSwitch switchWifiOnly, @NonNull TextInputLayout tilFreq,
    @NonNull TextInputLayout tilManualHost, @NonNull TextInputLayout tilRelayToken,
    @NonNull TextInputLayout tilRelayUrl, @NonNull TextView tvHostMsg,
    @NonNull TextView tvWebStatus) {
  this.rootView = rootView;
  this.acFreq = acFreq;
  this.btnChangePin = btnChangePin;
  this.btnFeedback = btnFeedback;
  this.btnRescan = btnRescan;
  this.btnSaveHost = btnSaveHost;
  this.btnSaveWeb = btnSaveWeb;
  this.btnTestPc = btnTestPc;
  this.etManualHost = etManualHost;
  this.etRelayToken = etRelayToken;
  this.etRelayUrl = etRelayUrl;
  this.switchAuto = switchAuto;
  this.switchWeb = switchWeb;
  this.switchWifiOnly = switchWifiOnly;
  this.tilFreq = tilFreq;
  this.tilManualHost = tilManualHost;
  this.tilRelayToken = tilRelayToken;
  this.tilRelayUrl = tilRelayUrl;
  this.tvHostMsg = tvHostMsg;
  this.tvWebStatus = tvWebStatus;
}

@Override
@NonNull
public ScrollView getRoot() {
  return rootView;
}

@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
  // With a null parent and false, the root is neither attached nor given parent layout parameters.
  return inflate(inflater, null, false);
}

@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // False here makes inflate return the layout's root rather than the parent; attaching, if
  // requested, happens next.
  View root = inflater.inflate(R.layout.activity_settings, parent, false);
  if (attachToParent) {
    // parent must not be null when attachToParent is true, since this call dereferences it.
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ActivitySettingsBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  // id is updated before each lookup, so breaking out leaves it naming the first absent view. If
  // tilFreq is missing, for example, the 13 lookups before it succeed and the error names tilFreq.
  missingId: {
    id = R.id.acFreq;
    // Null means no view with this ID exists below rootView; a view of another class under this ID
    // throws ClassCastException on assignment instead.
    MaterialAutoCompleteTextView acFreq = ViewBindings.findChildViewById(rootView, id);
    if (acFreq == null) {
      break missingId;
    }

    id = R.id.btnChangePin;
    MaterialButton btnChangePin = ViewBindings.findChildViewById(rootView, id);
    if (btnChangePin == null) {
      break missingId;
    }

    id = R.id.btnFeedback;
    MaterialButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
    if (btnFeedback == null) {
      break missingId;
    }

    id = R.id.btnRescan;
    MaterialButton btnRescan = ViewBindings.findChildViewById(rootView, id);
    if (btnRescan == null) {
      break missingId;
    }

    id = R.id.btnSaveHost;
    MaterialButton btnSaveHost = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveHost == null) {
      break missingId;
    }

    id = R.id.btnSaveWeb;
    MaterialButton btnSaveWeb = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveWeb == null) {
      break missingId;
    }

    id = R.id.btnTestPc;
    MaterialButton btnTestPc = ViewBindings.findChildViewById(rootView, id);
    if (btnTestPc == null) {
      break missingId;
    }

    id = R.id.etManualHost;
    TextInputEditText etManualHost = ViewBindings.findChildViewById(rootView, id);
    if (etManualHost == null) {
      break missingId;
    }

    id = R.id.etRelayToken;
    TextInputEditText etRelayToken = ViewBindings.findChildViewById(rootView, id);
    if (etRelayToken == null) {
      break missingId;
    }

    id = R.id.etRelayUrl;
    TextInputEditText etRelayUrl = ViewBindings.findChildViewById(rootView, id);
    if (etRelayUrl == null) {
      break missingId;
    }

    id = R.id.switchAuto;
    MaterialSwitch switchAuto = ViewBindings.findChildViewById(rootView, id);
    if (switchAuto == null) {
      break missingId;
    }

    id = R.id.switchWeb;
    MaterialSwitch switchWeb = ViewBindings.findChildViewById(rootView, id);
    if (switchWeb == null) {
      break missingId;
    }

    id = R.id.switchWifiOnly;
    MaterialSwitch switchWifiOnly = ViewBindings.findChildViewById(rootView, id);
    if (switchWifiOnly == null) {
      break missingId;
    }

    id = R.id.tilFreq;
    TextInputLayout tilFreq = ViewBindings.findChildViewById(rootView, id);
    if (tilFreq == null) {
      break missingId;
    }

    id = R.id.tilManualHost;
    TextInputLayout tilManualHost = ViewBindings.findChildViewById(rootView, id);
    if (tilManualHost == null) {
      break missingId;
    }

    id = R.id.tilRelayToken;
    TextInputLayout tilRelayToken = ViewBindings.findChildViewById(rootView, id);
    if (tilRelayToken == null) {
      break missingId;
    }

    id = R.id.tilRelayUrl;
    TextInputLayout tilRelayUrl = ViewBindings.findChildViewById(rootView, id);
    if (tilRelayUrl == null) {
      break missingId;
    }

    id = R.id.tvHostMsg;
    TextView tvHostMsg = ViewBindings.findChildViewById(rootView, id);
    if (tvHostMsg == null) {
      break missingId;
    }

    id = R.id.tvWebStatus;
    TextView tvWebStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvWebStatus == null) {
      break missingId;
    }

    // Runs only after all 19 lookups returned views.
    return new ActivitySettingsBinding((ScrollView) rootView, acFreq, btnChangePin, btnFeedback,
        btnRescan, btnSaveHost, btnSaveWeb, btnTestPc, etManualHost, etRelayToken, etRelayUrl,
        switchAuto, switchWeb, switchWifiOnly, tilFreq, tilManualHost, tilRelayToken, tilRelayUrl,
        tvHostMsg, tvWebStatus);
  }
  // getResourceName converts the integer ID to its package:id/entry form for a readable message.
  String missingId = rootView.getResources().getResourceName(id);
  // Failing here, rather than storing a null, keeps every public field non-null as annotated.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
