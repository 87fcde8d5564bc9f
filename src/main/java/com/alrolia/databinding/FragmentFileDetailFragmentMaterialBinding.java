/*
 * Declares typed fields for the views of the fragment_file_detail_fragment_material layout and
 * holds the FileVO variable. It does not find views or push data itself. The protected constructor
 * receives all 25 views already located and stores them. setFile is abstract, so the subclass
 * decides how a FileVO reaches the views and is expected to store it in mFile for getFile. The
 * static inflate and bind overloads pass the layout id to DataBindingUtil or to ViewDataBinding's
 * bind, and cast the binding they return to this type.
 */
package com.alrolia.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrolia.model.vo.FileVO;

import me.gujun.android.taggroup.TagGroup;

public abstract class FragmentFileDetailFragmentMaterialBinding extends ViewDataBinding {
    @NonNull
    public final ImageView addContactBtn;
    @NonNull
    public final ImageView boxcloudLogoView;
    @NonNull
    public final RelativeLayout boxcloudSplit;
    @NonNull
    public final TextView boxcloudSplitPercent;
    /**
     * btnView, icons and innerView are the only views marked nullable, so callers must null-check
     * them before use. All the other views are expected to exist.
     */
    @Nullable
    public final ImageView btnView;
    @NonNull
    public final ImageView buttonView;
    @NonNull
    public final LinearLayout cloudSplitContainer;
    @NonNull
    public final LinearLayout cloudSplitView;
    /**
     * TagGroup comes from the me.gujun taggroup library.
     */
    @NonNull
    public final TagGroup collaborators;
    @NonNull
    public final View detailContainer;
    @NonNull
    public final TextView detailTitleLine;
    @NonNull
    public final RelativeLayout dropboxSplit;
    @NonNull
    public final TextView dropboxSplitPercent;
    @NonNull
    public final TextView gdSplitPercent;
    @NonNull
    public final RelativeLayout googleDriveSplitView;
    @Nullable
    public final LinearLayout icons;
    @NonNull
    public final ImageView imageView3;
    @NonNull
    public final ImageView imageView4;
    @Nullable
    public final RelativeLayout innerView;
    @NonNull
    public final ImageView onedriveLogoView;
    @NonNull
    public final RelativeLayout onedriveSplit;
    @NonNull
    public final TextView onedriveSplitPercent;
    @NonNull
    public final ProgressBar progressBarView;
    @NonNull
    public final TextView secondLine;
    @NonNull
    public final TextView sharedWith;

    /**
     * This returns whatever setFile last stored. Before any setFile call it is null.
     */
    @Nullable
    public FileVO getFile() {
        return mFile;
    }

    /**
     * The field is protected so that a subclass's setFile can assign it.
     */
    protected FileVO mFile;

    protected FragmentFileDetailFragmentMaterialBinding(@Nullable DataBindingComponent _bindingComponent, @Nullable View _root, int _localFieldCount
        , @NonNull ImageView addContactBtn
        , @NonNull ImageView boxcloudLogoView
        , @NonNull RelativeLayout boxcloudSplit
        , @NonNull TextView boxcloudSplitPercent
        , @Nullable ImageView btnView
        , @NonNull ImageView buttonView
        , @NonNull LinearLayout cloudSplitContainer
        , @NonNull LinearLayout cloudSplitView
        , @NonNull TagGroup collaborators
        , @NonNull View detailContainer
        , @NonNull TextView detailTitleLine
        , @NonNull RelativeLayout dropboxSplit
        , @NonNull TextView dropboxSplitPercent
        , @NonNull TextView gdSplitPercent
        , @NonNull RelativeLayout googleDriveSplitView
        , @Nullable LinearLayout icons
        , @NonNull ImageView imageView3
        , @NonNull ImageView imageView4
        , @Nullable RelativeLayout innerView
        , @NonNull ImageView onedriveLogoView
        , @NonNull RelativeLayout onedriveSplit
        , @NonNull TextView onedriveSplitPercent
        , @NonNull ProgressBar progressBarView
        , @NonNull TextView secondLine
        , @NonNull TextView sharedWith
    ) {
        // _localFieldCount is passed to ViewDataBinding unchanged. It is the number of observable
        // fields the concrete binding will track.
        super(_bindingComponent, _root, _localFieldCount);
        this.addContactBtn = addContactBtn;
        this.boxcloudLogoView = boxcloudLogoView;
        this.boxcloudSplit = boxcloudSplit;
        this.boxcloudSplitPercent = boxcloudSplitPercent;
        this.btnView = btnView;
        this.buttonView = buttonView;
        this.cloudSplitContainer = cloudSplitContainer;
        this.cloudSplitView = cloudSplitView;
        this.collaborators = collaborators;
        this.detailContainer = detailContainer;
        this.detailTitleLine = detailTitleLine;
        this.dropboxSplit = dropboxSplit;
        this.dropboxSplitPercent = dropboxSplitPercent;
        this.gdSplitPercent = gdSplitPercent;
        this.googleDriveSplitView = googleDriveSplitView;
        this.icons = icons;
        this.imageView3 = imageView3;
        this.imageView4 = imageView4;
        this.innerView = innerView;
        this.onedriveLogoView = onedriveLogoView;
        this.onedriveSplit = onedriveSplit;
        this.onedriveSplitPercent = onedriveSplitPercent;
        this.progressBarView = progressBarView;
        this.secondLine = secondLine;
        this.sharedWith = sharedWith;
    }
    /**
     * Implementations must accept null, as the annotation allows.
     */
    public abstract void setFile(@Nullable FileVO file);

    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // When attachToRoot is true, the inflated view is added to root. The library picks the
        // binding for this layout id.
        return (FragmentFileDetailFragmentMaterialBinding) DataBindingUtil.<FragmentFileDetailFragmentMaterialBinding>inflate(inflater, com.alrolia.R.layout.fragment_file_detail_fragment_material, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // This overload calls DataBindingUtil.inflate directly with a null parent and no attach,
        // rather than inflating first and then calling bind.
        return (FragmentFileDetailFragmentMaterialBinding)DataBindingUtil.<FragmentFileDetailFragmentMaterialBinding>inflate(inflater, com.alrolia.R.layout.fragment_file_detail_fragment_material, null, false, bindingComponent);
    }
    @NonNull
    public static FragmentFileDetailFragmentMaterialBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // No tag check is made here. ViewDataBinding's static bind looks up the binding for this
        // layout id and passes the view and component through.
        return (FragmentFileDetailFragmentMaterialBinding)bind(bindingComponent, view, com.alrolia.R.layout.fragment_file_detail_fragment_material);
    }
}
