/*
 * Gives typed, non-null references to every view the main screen's layout needs, found once from
 * an inflated view tree instead of one lookup per use. Both inflate overloads inflate
 * R.layout.activity_main and pass the resulting root to bind. bind looks up each child by ID in a
 * fixed order and stops at the first one that is absent. When every lookup succeeds, it builds the
 * instance through the private constructor. getRoot returns the ScrollView at the top of that
 * tree, and all fields are final and set once.
 */
package com.norretra.celpcbackup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norretra.celpcbackup.R;

/**
 * Instances can only come from bind, since the constructor is private, so a binding that exists
 * has already passed every null check there.
 */
public final class ActivityMainBinding implements ViewBinding {
@NonNull
private final ScrollView rootView;

@NonNull
public final LinearProgressIndicator barProgress;

@NonNull
public final MaterialButton btnAvisoAccion;

@NonNull
public final MaterialButton btnAvisoCerrar;

@NonNull
public final MaterialButton btnClearLog;

@NonNull
public final MaterialButton btnGrant;

@NonNull
public final MaterialButton btnHelp;

@NonNull
public final MaterialButton btnShareLog;

@NonNull
public final MaterialButton btnStatusFix;

@NonNull
public final MaterialButton btnSyncNow;

@NonNull
public final MaterialCardView cardAviso;

@NonNull
public final MaterialCardView cardFolders;

@NonNull
public final MaterialCardView cardName;

@NonNull
public final MaterialCardView cardPair;

@NonNull
public final MaterialCardView cardSettings;

@NonNull
public final MaterialCardView cardStatus;

@NonNull
public final ImageView imgBot;

@NonNull
public final TextView tvAvisoTexto;

@NonNull
public final TextView tvAvisoTitulo;

@NonNull
public final TextView tvDeviceName;

@NonNull
public final TextView tvFoldersSub;

@NonNull
public final TextView tvFooter;

@NonNull
public final TextView tvLog;

@NonNull
public final TextView tvPcStatus;

@NonNull
public final TextView tvProgress;

@NonNull
public final TextView tvProgressSub;

@NonNull
public final TextView tvSettingsSub;

@NonNull
public final TextView tvStatCopied;

@NonNull
public final TextView tvStatCopiedSub;

@NonNull
public final TextView tvStatFreed;

@NonNull
public final TextView tvStatFreedSub;

@NonNull
public final TextView tvStatusIcon;

@NonNull
public final TextView tvStatusSub;

@NonNull
public final TextView tvStatusTitle;

/**
 * Only stores its arguments and checks nothing; it relies on bind having confirmed that each view
 * exists before calling it.
 */
private ActivityMainBinding(@NonNull ScrollView rootView,
    @NonNull LinearProgressIndicator barProgress, @NonNull MaterialButton btnAvisoAccion,
    @NonNull MaterialButton btnAvisoCerrar, @NonNull MaterialButton btnClearLog,
    @NonNull MaterialButton btnGrant, @NonNull MaterialButton btnHelp,
    @NonNull MaterialButton btnShareLog, @NonNull MaterialButton btnStatusFix,
    @NonNull MaterialButton btnSyncNow, @NonNull MaterialCardView cardAviso,
    @NonNull MaterialCardView cardFolders, @NonNull MaterialCardView cardName,
    @NonNull MaterialCardView cardPair, @NonNull MaterialCardView cardSettings,
    @NonNull MaterialCardView cardStatus, @NonNull ImageView imgBot, @NonNull TextView tvAvisoTexto,
    @NonNull TextView tvAvisoTitulo, @NonNull TextView tvDeviceName,
    @NonNull TextView tvFoldersSub, @NonNull TextView tvFooter, @NonNull TextView tvLog,
    @NonNull TextView tvPcStatus, @NonNull TextView tvProgress, @NonNull TextView tvProgressSub,
    @NonNull TextView tvSettingsSub, @NonNull TextView tvStatCopied,
    @NonNull TextView tvStatCopiedSub, @NonNull TextView tvStatFreed,
    @NonNull TextView tvStatFreedSub, @NonNull TextView tvStatusIcon, @NonNull TextView tvStatusSub,
    @NonNull TextView tvStatusTitle) {
  this.rootView = rootView;
  this.barProgress = barProgress;
  this.btnAvisoAccion = btnAvisoAccion;
  this.btnAvisoCerrar = btnAvisoCerrar;
  this.btnClearLog = btnClearLog;
  this.btnGrant = btnGrant;
  this.btnHelp = btnHelp;
  this.btnShareLog = btnShareLog;
  this.btnStatusFix = btnStatusFix;
  this.btnSyncNow = btnSyncNow;
  this.cardAviso = cardAviso;
  this.cardFolders = cardFolders;
  this.cardName = cardName;
  this.cardPair = cardPair;
  this.cardSettings = cardSettings;
  this.cardStatus = cardStatus;
  this.imgBot = imgBot;
  this.tvAvisoTexto = tvAvisoTexto;
  this.tvAvisoTitulo = tvAvisoTitulo;
  this.tvDeviceName = tvDeviceName;
  this.tvFoldersSub = tvFoldersSub;
  this.tvFooter = tvFooter;
  this.tvLog = tvLog;
  this.tvPcStatus = tvPcStatus;
  this.tvProgress = tvProgress;
  this.tvProgressSub = tvProgressSub;
  this.tvSettingsSub = tvSettingsSub;
  this.tvStatCopied = tvStatCopied;
  this.tvStatCopiedSub = tvStatCopiedSub;
  this.tvStatFreed = tvStatFreed;
  this.tvStatFreedSub = tvStatFreedSub;
  this.tvStatusIcon = tvStatusIcon;
  this.tvStatusSub = tvStatusSub;
  this.tvStatusTitle = tvStatusTitle;
}

@Override
@NonNull
public ScrollView getRoot() {
  return rootView;
}

@NonNull
public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
  // Passes a null parent and false, so the inflated root has no parent and gets no layout
  // parameters from one; the caller is responsible for placing it on screen.
  return inflate(inflater, null, false);
}

@NonNull
public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Always passes false as the attach flag, so LayoutInflater returns the layout's own root rather
  // than the parent; the parent still supplies layout parameters, and attaching is done separately
  // below.
  View root = inflater.inflate(R.layout.activity_main, parent, false);
  if (attachToParent) {
    // Precondition: parent must be non-null whenever attachToParent is true, because this call
    // dereferences it.
    parent.addView(root);
  }
  // Binding runs after the optional attach, but it searches only below root, so the result is the
  // same whether or not the root was attached.
  return bind(root);
}

@NonNull
public static ActivityMainBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  // Each step sets id before its lookup, so a break out of this labeled block leaves id holding
  // the first missing view's ID. For example, if btnHelp is absent, the first five lookups
  // succeed, id becomes R.id.btnHelp, and the message after the block names that resource.
  missingId: {
    id = R.id.barProgress;
    // Returns the view with this ID found below rootView, or null when none is found. The
    // variable's declared type fixes what the generic result is cast to, so a view of a different
    // class under this ID throws ClassCastException instead of returning null.
    LinearProgressIndicator barProgress = ViewBindings.findChildViewById(rootView, id);
    if (barProgress == null) {
      break missingId;
    }

    id = R.id.btnAvisoAccion;
    MaterialButton btnAvisoAccion = ViewBindings.findChildViewById(rootView, id);
    if (btnAvisoAccion == null) {
      break missingId;
    }

    id = R.id.btnAvisoCerrar;
    MaterialButton btnAvisoCerrar = ViewBindings.findChildViewById(rootView, id);
    if (btnAvisoCerrar == null) {
      break missingId;
    }

    id = R.id.btnClearLog;
    MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
    if (btnClearLog == null) {
      break missingId;
    }

    id = R.id.btnGrant;
    MaterialButton btnGrant = ViewBindings.findChildViewById(rootView, id);
    if (btnGrant == null) {
      break missingId;
    }

    id = R.id.btnHelp;
    MaterialButton btnHelp = ViewBindings.findChildViewById(rootView, id);
    if (btnHelp == null) {
      break missingId;
    }

    id = R.id.btnShareLog;
    MaterialButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
    if (btnShareLog == null) {
      break missingId;
    }

    id = R.id.btnStatusFix;
    MaterialButton btnStatusFix = ViewBindings.findChildViewById(rootView, id);
    if (btnStatusFix == null) {
      break missingId;
    }

    id = R.id.btnSyncNow;
    MaterialButton btnSyncNow = ViewBindings.findChildViewById(rootView, id);
    if (btnSyncNow == null) {
      break missingId;
    }

    id = R.id.cardAviso;
    MaterialCardView cardAviso = ViewBindings.findChildViewById(rootView, id);
    if (cardAviso == null) {
      break missingId;
    }

    id = R.id.cardFolders;
    MaterialCardView cardFolders = ViewBindings.findChildViewById(rootView, id);
    if (cardFolders == null) {
      break missingId;
    }

    id = R.id.cardName;
    MaterialCardView cardName = ViewBindings.findChildViewById(rootView, id);
    if (cardName == null) {
      break missingId;
    }

    id = R.id.cardPair;
    MaterialCardView cardPair = ViewBindings.findChildViewById(rootView, id);
    if (cardPair == null) {
      break missingId;
    }

    id = R.id.cardSettings;
    MaterialCardView cardSettings = ViewBindings.findChildViewById(rootView, id);
    if (cardSettings == null) {
      break missingId;
    }

    id = R.id.cardStatus;
    MaterialCardView cardStatus = ViewBindings.findChildViewById(rootView, id);
    if (cardStatus == null) {
      break missingId;
    }

    id = R.id.imgBot;
    ImageView imgBot = ViewBindings.findChildViewById(rootView, id);
    if (imgBot == null) {
      break missingId;
    }

    id = R.id.tvAvisoTexto;
    TextView tvAvisoTexto = ViewBindings.findChildViewById(rootView, id);
    if (tvAvisoTexto == null) {
      break missingId;
    }

    id = R.id.tvAvisoTitulo;
    TextView tvAvisoTitulo = ViewBindings.findChildViewById(rootView, id);
    if (tvAvisoTitulo == null) {
      break missingId;
    }

    id = R.id.tvDeviceName;
    TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
    if (tvDeviceName == null) {
      break missingId;
    }

    id = R.id.tvFoldersSub;
    TextView tvFoldersSub = ViewBindings.findChildViewById(rootView, id);
    if (tvFoldersSub == null) {
      break missingId;
    }

    id = R.id.tvFooter;
    TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
    if (tvFooter == null) {
      break missingId;
    }

    id = R.id.tvLog;
    TextView tvLog = ViewBindings.findChildViewById(rootView, id);
    if (tvLog == null) {
      break missingId;
    }

    id = R.id.tvPcStatus;
    TextView tvPcStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvPcStatus == null) {
      break missingId;
    }

    id = R.id.tvProgress;
    TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
    if (tvProgress == null) {
      break missingId;
    }

    id = R.id.tvProgressSub;
    TextView tvProgressSub = ViewBindings.findChildViewById(rootView, id);
    if (tvProgressSub == null) {
      break missingId;
    }

    id = R.id.tvSettingsSub;
    TextView tvSettingsSub = ViewBindings.findChildViewById(rootView, id);
    if (tvSettingsSub == null) {
      break missingId;
    }

    id = R.id.tvStatCopied;
    TextView tvStatCopied = ViewBindings.findChildViewById(rootView, id);
    if (tvStatCopied == null) {
      break missingId;
    }

    id = R.id.tvStatCopiedSub;
    TextView tvStatCopiedSub = ViewBindings.findChildViewById(rootView, id);
    if (tvStatCopiedSub == null) {
      break missingId;
    }

    id = R.id.tvStatFreed;
    TextView tvStatFreed = ViewBindings.findChildViewById(rootView, id);
    if (tvStatFreed == null) {
      break missingId;
    }

    id = R.id.tvStatFreedSub;
    TextView tvStatFreedSub = ViewBindings.findChildViewById(rootView, id);
    if (tvStatFreedSub == null) {
      break missingId;
    }

    id = R.id.tvStatusIcon;
    TextView tvStatusIcon = ViewBindings.findChildViewById(rootView, id);
    if (tvStatusIcon == null) {
      break missingId;
    }

    id = R.id.tvStatusSub;
    TextView tvStatusSub = ViewBindings.findChildViewById(rootView, id);
    if (tvStatusSub == null) {
      break missingId;
    }

    id = R.id.tvStatusTitle;
    TextView tvStatusTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvStatusTitle == null) {
      break missingId;
    }

    // Reached only when all 33 child lookups found a view; the later lookups run only because each
    // earlier one succeeded, so their order decides which missing ID gets reported first.
    return new ActivityMainBinding((ScrollView) rootView, barProgress, btnAvisoAccion,
        btnAvisoCerrar, btnClearLog, btnGrant, btnHelp, btnShareLog, btnStatusFix, btnSyncNow,
        cardAviso, cardFolders, cardName, cardPair, cardSettings, cardStatus, imgBot,
        tvAvisoTexto, tvAvisoTitulo, tvDeviceName, tvFoldersSub, tvFooter, tvLog, tvPcStatus,
        tvProgress, tvProgressSub, tvSettingsSub, tvStatCopied, tvStatCopiedSub, tvStatFreed,
        tvStatFreedSub, tvStatusIcon, tvStatusSub, tvStatusTitle);
  }
  // Turns the numeric ID into its full resource name, in the form package:id/entry, so the message
  // reads like "Missing required view with ID: …:id/btnHelp" rather than a bare integer.
  String missingId = rootView.getResources().getResourceName(id);
  // Throws instead of returning a partly filled binding, which keeps the non-null promise on every
  // public field.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
