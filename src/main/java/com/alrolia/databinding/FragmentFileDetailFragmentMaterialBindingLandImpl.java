/*
 * Binds the landscape file-detail layout to one FileVO variable: the file's name goes into the
 * title line, and its size, formatted as a short readable size, goes into the second line. The
 * constructor maps the layout's views into a 25-slot array, hands them to the base binding and
 * marks everything dirty. setFile and invalidateAll set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under the object lock and writes the two
 * texts; no other view receives data.
 */
package com.alrolia.databinding;
import com.alrolia.R;
import com.alrolia.BR;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
/** Binding of {@code layout-land/fragment_file_detail_fragment_material}, as the data binding compiler writes it. */
@SuppressWarnings("unchecked")
public class FragmentFileDetailFragmentMaterialBindingLandImpl extends FragmentFileDetailFragmentMaterialBinding  {

    /**
     * Always null, because this layout includes no nested binding layouts, so mapBindings has no
     * included views to resolve.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array, covering slots 3 to 24. Slots 0 to
        // 2 are not listed here; they hold the root and the two text views whose tags the
        // constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.detailContainer, 3);
        sViewsWithIds.put(R.id.buttonView, 4);
        sViewsWithIds.put(R.id.progressBarView, 5);
        sViewsWithIds.put(R.id.cloudSplitContainer, 6);
        sViewsWithIds.put(R.id.cloudSplitView, 7);
        sViewsWithIds.put(R.id.googleDriveSplitView, 8);
        sViewsWithIds.put(R.id.imageView3, 9);
        sViewsWithIds.put(R.id.gdSplitPercent, 10);
        sViewsWithIds.put(R.id.dropboxSplit, 11);
        sViewsWithIds.put(R.id.imageView4, 12);
        sViewsWithIds.put(R.id.dropboxSplitPercent, 13);
        sViewsWithIds.put(R.id.onedriveSplit, 14);
        sViewsWithIds.put(R.id.onedriveLogoView, 15);
        sViewsWithIds.put(R.id.onedrive_split_percent, 16);
        sViewsWithIds.put(R.id.boxcloudSplit, 17);
        sViewsWithIds.put(R.id.boxcloudLogoView, 18);
        sViewsWithIds.put(R.id.boxcloud_split_percent, 19);
        sViewsWithIds.put(R.id.icons, 20);
        sViewsWithIds.put(R.id.btnView, 21);
        sViewsWithIds.put(R.id.addContactBtn, 22);
        sViewsWithIds.put(R.id.sharedWith, 23);
        sViewsWithIds.put(R.id.collaborators, 24);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragmentFileDetailFragmentMaterialBindingLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 25 must exceed every slot used in sViewsWithIds, the highest of which is 24.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }
    private FragmentFileDetailFragmentMaterialBindingLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order follows the base class constructor. This landscape layout has no view
        // for the one slot passed null, so that base field is null for this layout.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.TextView) bindings[19]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (me.gujun.android.taggroup.TagGroup) bindings[24]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[12]
            , null
            , (android.widget.ImageView) bindings[15]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.TextView) bindings[16]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[23]
            );
        // Clears the layout tags of the views this class writes to, now that they are held in
        // fields.
        this.detailTitleLine.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.secondLine.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites instead of ORing, which also replaces the all-ones start value. Bit
                // 0x2 alone is enough, since executeBindings tests the mask 0x3 and rewrites both
                // texts on either bit.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than BR.file returns false, telling the caller this layout has no such
        // variable.
        if (BR.file == variableId) {
            setFile((com.alrolia.model.vo.FileVO) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFile(@Nullable com.alrolia.model.vo.FileVO File) {
        this.mFile = File;
        synchronized(this) {
            // Bit 0x1 marks the file as changed. Setting it under the lock keeps it from being
            // lost while executeBindings is swapping the flags.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.file);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change ever asks for a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the flags in one locked step. A setFile that runs during the view
            // updates therefore sets a fresh bit and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String fileFilename = null;
        long fileFilesize = 0;
        com.alrolia.model.vo.FileVO file = mFile;
        java.lang.String androidTextFormatFormatterFormatShortFileSizeContextFileFilesize = null;

        if ((dirtyFlags & 0x3L) != 0) {
                // With a null file the name stays null and the size stays 0, so the title is
                // cleared and the second line shows the formatted size of zero.
                if (file != null) {
                    // read file.filename
                    fileFilename = file.filename;
                    // read file.filesize
                    fileFilesize = file.filesize;
                }
                // read android.text.format.Formatter.formatShortFileSize(context, file.filesize)
                androidTextFormatFormatterFormatShortFileSizeContextFileFilesize = android.text.format.Formatter.formatShortFileSize(getRoot().getContext(), fileFilesize);
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1
            android.databinding.adapters.TextViewBindingAdapter.setText(this.detailTitleLine, fileFilename);
            // The size text is formatted with the root view's context, so its units and digits
            // follow that context's locale.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.secondLine, androidTextFormatFormatterFormatShortFileSizeContextFileFilesize);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): file
        flag 1 (0x2L): null
    flag mapping end*/
    //end
}
