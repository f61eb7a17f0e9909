/*
 * Holds typed references to the views of the folders screen layout, so callers reach each widget
 * without repeated ID lookups. The inflate overloads build R.layout.activity_folders and pass its
 * root to bind. bind looks up every required child by ID and either builds the binding or throws,
 * naming the first ID it could not find. The root must be a LinearLayout because bind casts it.
 * The binding only stores references and never reads or changes view state.
 */
package com.norretra.celpcbackup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.norretra.celpcbackup.R;

public final class ActivityFoldersBinding implements ViewBinding {
  /**
   * Returned by getRoot; typed as LinearLayout because bind casts the inflated root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddFolder;

  @NonNull
  public final MaterialButton btnAllFiles;

  @NonNull
  public final MaterialButton btnDeleteOld;

  @NonNull
  public final MaterialButton btnSaveFolders;

  @NonNull
  public final MaterialCheckBox cbAllFiles;

  @NonNull
  public final MaterialCheckBox cbDocs;

  @NonNull
  public final MaterialCheckBox cbPhotos;

  @NonNull
  public final MaterialCheckBox cbVideos;

  @NonNull
  public final TextInputEditText etDeleteDays;

  /**
   * A LinearLayout child of the root, separate from the root itself.
   */
  @NonNull
  public final LinearLayout foldersContainer;

  @NonNull
  public final TextView tvAllFilesHint;

  @NonNull
  public final TextView tvFoldersHint;

  private ActivityFoldersBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddFolder, @NonNull MaterialButton btnAllFiles,
      @NonNull MaterialButton btnDeleteOld, @NonNull MaterialButton btnSaveFolders,
      @NonNull MaterialCheckBox cbAllFiles, @NonNull MaterialCheckBox cbDocs,
      @NonNull MaterialCheckBox cbPhotos, @NonNull MaterialCheckBox cbVideos,
      @NonNull TextInputEditText etDeleteDays, @NonNull LinearLayout foldersContainer,
      @NonNull TextView tvAllFilesHint, @NonNull TextView tvFoldersHint) {
    this.rootView = rootView;
    this.btnAddFolder = btnAddFolder;
    this.btnAllFiles = btnAllFiles;
    this.btnDeleteOld = btnDeleteOld;
    this.btnSaveFolders = btnSaveFolders;
    this.cbAllFiles = cbAllFiles;
    this.cbDocs = cbDocs;
    this.cbPhotos = cbPhotos;
    this.cbVideos = cbVideos;
    this.etDeleteDays = etDeleteDays;
    this.foldersContainer = foldersContainer;
    this.tvAllFilesHint = tvAllFilesHint;
    this.tvFoldersHint = tvFoldersHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFoldersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root layout parameters are not resolved against any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFoldersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attachment happens by hand below, so parent
    // here only supplies layout parameters; attachToParent true needs a non-null parent because
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_folders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so the returned binding points at the same view objects the
    // parent now holds.
    return bind(root);
  }

  @NonNull
  public static ActivityFoldersBinding bind(@NonNull View rootView) {
    // id holds the first view ID that could not be found, for the error message.
    int id;
    // Each step sets id before its lookup, so breaking out of this block leaves id naming the view
    // that failed; for example, if cbDocs is absent, id is R.id.cbDocs, the later lookups are
    // skipped and the error names that resource.
    missingId: {
      id = R.id.btnAddFolder;
      // findChildViewById searches the views under rootView; a missing ID yields null rather than
      // an exception.
      MaterialButton btnAddFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFolder == null) {
        break missingId;
      }

      id = R.id.btnAllFiles;
      MaterialButton btnAllFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnAllFiles == null) {
        break missingId;
      }

      id = R.id.btnDeleteOld;
      MaterialButton btnDeleteOld = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteOld == null) {
        break missingId;
      }

      id = R.id.btnSaveFolders;
      MaterialButton btnSaveFolders = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveFolders == null) {
        break missingId;
      }

      id = R.id.cbAllFiles;
      MaterialCheckBox cbAllFiles = ViewBindings.findChildViewById(rootView, id);
      if (cbAllFiles == null) {
        break missingId;
      }

      id = R.id.cbDocs;
      MaterialCheckBox cbDocs = ViewBindings.findChildViewById(rootView, id);
      if (cbDocs == null) {
        break missingId;
      }

      id = R.id.cbPhotos;
      MaterialCheckBox cbPhotos = ViewBindings.findChildViewById(rootView, id);
      if (cbPhotos == null) {
        break missingId;
      }

      id = R.id.cbVideos;
      MaterialCheckBox cbVideos = ViewBindings.findChildViewById(rootView, id);
      if (cbVideos == null) {
        break missingId;
      }

      id = R.id.etDeleteDays;
      TextInputEditText etDeleteDays = ViewBindings.findChildViewById(rootView, id);
      if (etDeleteDays == null) {
        break missingId;
      }

      id = R.id.foldersContainer;
      LinearLayout foldersContainer = ViewBindings.findChildViewById(rootView, id);
      if (foldersContainer == null) {
        break missingId;
      }

      id = R.id.tvAllFilesHint;
      TextView tvAllFilesHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAllFilesHint == null) {
        break missingId;
      }

      id = R.id.tvFoldersHint;
      TextView tvFoldersHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFoldersHint == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast fails with ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityFoldersBinding((LinearLayout) rootView, btnAddFolder, btnAllFiles,
          btnDeleteOld, btnSaveFolders, cbAllFiles, cbDocs, cbPhotos, cbVideos, etDeleteDays,
          foldersContainer, tvAllFilesHint, tvFoldersHint);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message shows a
    // readable ID instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
