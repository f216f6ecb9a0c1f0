/*
 * Shows a list of icon buttons built from two parallel arrays, one icon resource id and one
 * description per position. A tapped button reports its pair to the DialogCallback.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.DialogCallback;
import com.zallera.dreamie_planner.data.Utils;

public class SymbolAdapter extends RecyclerView.Adapter<SymbolAdapter.SymbolViewHolder> {
    private final Context context;
    /**
     * iconIds and descriptions are read at the same index, and getItemCount uses
     * descriptions.length, so iconIds must be at least as long.
     */
    private final int[] iconIds;
    private final String[] descriptions;
    private final DialogCallback listener;

    public SymbolAdapter(Context context, int[] iconIds, String[] descriptions, DialogCallback listener) {
        this.context = context;
        this.iconIds = iconIds;
        this.descriptions = descriptions;
        this.listener = listener;
    }

    private int getIcon(int position) {
        return iconIds[position];
    }

    private String getDescription(int position) {
        return descriptions[position];
    }

    @Override
    public void onBindViewHolder(SymbolViewHolder holder, int position) {
        // A drawable lookup that throws is logged and binding continues, so the content
        // description is still set.
        try {
            Drawable icon = ContextCompat.getDrawable(context, iconIds[position]);
            holder.iconButton.setImageDrawable(icon);
        } catch (Exception e) {
            Utils.logError(e.getMessage());
        }
        holder.iconButton.setContentDescription(descriptions[position]);
    }

    @Override
    public SymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SymbolViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public int getItemCount() {
        return descriptions.length;
    }


    class SymbolViewHolder extends RecyclerView.ViewHolder {
        final ImageButton iconButton;

        SymbolViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.symbol_list_item, parent, false));

            iconButton = itemView.findViewById(R.id.img_symbol_list_item);
            // The listener is attached once per holder and reads the position at tap time, so it
            // stays correct after the holder is rebound to another item.
            iconButton.setOnClickListener(iconButton ->
                    onItemClick(iconButton));

        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // listener is called without a null check, so the constructor must be given a non-null
            // one.
            listener.onSelect(getIcon(position), getDescription(position));
        }
    }


}
