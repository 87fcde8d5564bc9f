/*
 * Binds the fragment_thumb layout to a FileVO variable and gives typed access to its title
 * TextView, thumbnail ImageView and ScPlayerButton. The constructor asks mapBindings for the view
 * tree as an array indexed by sViewsWithIds, casts each slot to its field, and then marks the
 * binding dirty. The inflate and bind overloads all build on one another; the ones that inflate
 * with no parent go through bind, which first checks the root's layout tag. mDirtyFlags is the
 * state shared by invalidateAll, hasPendingBindings and executeBindings, and every access to it
 * holds this instance's lock.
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

import com.alrolia.R;
import com.alrolia.model.vo.FileVO;

public class FragmentThumbBinding extends ViewDataBinding {

    /**
     * There are no included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns: chat_title goes to 1,
     * thumb to 2 and audio to 3. The constructor reads slot 0 as the root LinearLayout.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.chat_title, 1);
        sViewsWithIds.put(R.id.thumb, 2);
        sViewsWithIds.put(R.id.audio, 3);
    }
    // views
    @NonNull
    public final com.sccomponents.playerbutton.ScPlayerButton audio;
    @NonNull
    public final android.widget.TextView chatTitle;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    public final android.widget.ImageView thumb;
    // variables
    @Nullable
    private FileVO mFile;

    /**
     * Starts at -1, with every bit set, so the binding counts as pending from the moment it is
     * created; the constructor's invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;
    public FragmentThumbBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 4 covers the root plus the three views that have ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.audio = (com.sccomponents.playerbutton.ScPlayerButton) bindings[3];
        this.chatTitle = (android.widget.TextView) bindings[1];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag before setRootTag(root) attaches this binding to it.
        this.mboundView0.setTag(null);
        this.thumb = (android.widget.ImageView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Sets only bit 0x2 while holding the lock, so hasPendingBindings reports true until
        // executeBindings resets the flags to 0.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only variable id 1 is accepted. Any other id returns false, which tells the caller the
        // variable does not belong to this layout.
        boolean variableSet = true;
        if (1 == variableId) {
            setFile((FileVO) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the reference only; it neither sets a dirty bit nor calls requestRebind.
     */
    public void setFile(@Nullable FileVO File) {
        this.mFile = File;
    }

    @Nullable
    public FileVO getFile() {
        return mFile;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and zeroes the flags in a single locked step, so an invalidateAll that arrives
        // afterwards stays pending for the next pass. No view is updated from the copied value.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static FragmentThumbBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The overloads without a component fall back to DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentThumbBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (FragmentThumbBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_thumb, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentThumbBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentThumbBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then validates the result through bind.
        return bind(inflater.inflate(R.layout.fragment_thumb, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentThumbBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentThumbBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Rejects a view from any other layout: the root must carry the tag
        // "layout/fragment_thumb_0", or a RuntimeException is thrown that reports the tag actually
        // found.
        if (!"layout/fragment_thumb_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentThumbBinding(bindingComponent, view);
    }
}
