/*
 * Shows promo items as rows inflated from a caller-chosen layout resource, filling an app_icon
 * image and an app_name text when that layout has them. Each ViewHolder registers its click
 * handler once, when it is created, and sends taps to the single listener set on the adapter. The
 * position is read when the tap happens, not when the row was bound.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Promo items in the given item layout: icon and title; a tap on an item is passed on with its
 * position.
 */
public class KPCrossHItemAdapter extends RecyclerView.Adapter<KPCrossHItemAdapter.ViewHolder> {
    /**
     * Held by reference, not copied. Changes made by the caller appear only after the adapter is
     * notified.
     */
    private final List<KPPromoItem> items;
    private final Context context;
    /**
     * Any layout resource works, because the holder accepts a layout that lacks the icon or the
     * title view.
     */
    private final int itemLayout;
    private OnItemClickListener onItemClickListener;

    public KPCrossHItemAdapter(List<KPPromoItem> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView adds the view itself, while the parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        KPPromoItem item = items.get(position);
        // findViewById returns null when the layout has no app_name view, so both views are
        // checked before use.
        if (holder.title != null) {
            holder.title.setText(item.getTitledialog());
        }
        if (holder.icon != null) {
            // getDrawableFor falls back to the launcher icon when imglink names no drawable.
            holder.icon.setImageResource(KPCrossUtils.getDrawableFor(item.getImglink()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;

        ViewHolder(final View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            title = itemView.findViewById(R.id.app_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while a row is being removed or before
                    // layout, and such taps are dropped. The listener is read at tap time, so one
                    // set after binding still takes effect.
                    if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }
}
