/* Stand-in for MultiChoiceRecyclerView 1.x's MultiChoiceAdapter (not served): keeps the selected positions of a RecyclerView adapter. */
package com.davidecirillo.multichoicerecyclerview;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A long click on an item starts the multi-choice mode and selects the item; while anything is
 * selected a click toggles the item; otherwise a click runs {@link #defaultItemViewClickListener}.
 * Subclasses must call {@code super.onBindViewHolder(holder, position)} and must not set click
 * listeners on {@code holder.itemView} themselves.
 */
public abstract class MultiChoiceAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final TreeSet<Integer> selected = new TreeSet<>();
    private MultiChoiceToolbar multiChoiceToolbar;
    private boolean observing;

    /** Starts following data changes (removed items leave the selection); subclasses call super. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (observing) {
            return;
        }
        observing = true;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                int before = selected.size();
                while (!selected.isEmpty() && selected.last() >= getItemCount()) {
                    selected.remove(selected.last());
                }
                if (selected.size() != before) {
                    selectionChanged();
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                shift(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                int before = selected.size();
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    selected.remove(i);
                }
                shift(positionStart + itemCount, -itemCount);
                if (selected.size() != before) {
                    selectionChanged();
                }
            }
        });
    }

    /** Binds the selection state and the click handling; subclasses call it first. */
    @Override
    public void onBindViewHolder(final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (!selected.isEmpty() || isSelectableInSingleClickMode()) {
                    toggle(pos);
                } else {
                    View.OnClickListener listener = defaultItemViewClickListener(holder, pos);
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return false;
                }
                toggle(pos);
                return true;
            }
        });
        setActive(holder.itemView, selected.contains(position));
    }

    /** Shows whether the item's root view is selected; the default marks it activated and shaded. */
    protected void setActive(View view, boolean state) {
        view.setActivated(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(state ? new ColorDrawable(0x33000000) : null);
        }
    }

    /** The item's normal click action outside the multi-choice mode; null does nothing. */
    protected View.OnClickListener defaultItemViewClickListener(VH holder, int position) {
        return null;
    }

    /** True lets a plain click select an item even when nothing is selected yet. */
    protected boolean isSelectableInSingleClickMode() {
        return false;
    }

    /** Called after every change of the selection (also when it becomes empty). */
    protected void onSelectedItemListChanged() {
    }

    public void setMultiChoiceToolbar(MultiChoiceToolbar multiChoiceToolbar) {
        this.multiChoiceToolbar = multiChoiceToolbar;
        multiChoiceToolbar.update(this, selected.size());
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    /** The selected positions in ascending order (a copy). */
    public List<Integer> getSelectedItemList() {
        return new ArrayList<>(selected);
    }

    public void deselectAll() {
        if (selected.isEmpty()) {
            return;
        }
        List<Integer> old = getSelectedItemList();
        selected.clear();
        for (int position : old) {
            if (position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
        selectionChanged();
    }

    private void toggle(int position) {
        if (!selected.remove(position)) {
            selected.add(position);
        }
        notifyItemChanged(position);
        selectionChanged();
    }

    private void shift(int from, int by) {
        List<Integer> moved = new ArrayList<>(selected.tailSet(from));
        selected.removeAll(moved);
        for (int position : moved) {
            selected.add(position + by);
        }
    }

    private void selectionChanged() {
        if (multiChoiceToolbar != null) {
            multiChoiceToolbar.update(this, selected.size());
        }
        onSelectedItemListChanged();
    }
}
