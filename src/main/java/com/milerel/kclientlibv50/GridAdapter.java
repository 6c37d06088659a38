package com.milerel.kclientlibv50;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a GridControl for its grid view: each cell shows its row's item view at the
 * grid's cell size, or at the row's own width or height where one is set.
 */
public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final GridControl owner;

    public GridAdapter(GridControl owner) {
        this.owner = owner;
    }

    @Override
    public int getItemCount() {
        return owner.insertedCount.get();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FrameLayout cell = (FrameLayout) holder.itemView;
        int mode = owner.dialog.modeIndex;
        int width = owner.columnWidths != null && owner.columnWidths[position] >= 0 ? owner.columnWidths[position] : owner.sizes[mode].width;
        int height = owner.rowHeights != null && owner.rowHeights[position] >= 0 ? owner.rowHeights[position] : owner.sizes[mode].height;
        ItemContainer view = owner.items[position].getItemView(cell.getContext());
        view.width = owner.dialog.toPixels(width, 1);
        view.height = owner.dialog.toPixels(height, 2);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        cell.removeAllViews();
        cell.addView(view, new FrameLayout.LayoutParams(view.width, view.height));
        cell.setLayoutParams(new RecyclerView.LayoutParams(view.width, view.height));
    }

    /** Every row changed. */
    void rowsChanged() {
        notifyDataSetChanged();
    }

    /** A row changed. */
    void rowChanged(int position) {
        notifyItemChanged(position);
    }

    /** count rows came in at start; with no rows, the row at start is shown again. */
    void rowsInserted(int start, int count) {
        if (count > 0) {
            notifyItemRangeInserted(start, count);
        } else if (start >= 0) {
            notifyItemChanged(start);
        }
    }

    /** A row went. */
    void rowRemoved(int position) {
        notifyItemRemoved(position);
    }
}
