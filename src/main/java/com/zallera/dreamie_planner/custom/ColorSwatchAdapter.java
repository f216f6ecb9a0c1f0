/*
 * Binds a RecyclerView of tinted circles, one per colour resource, and reports taps through a
 * DialogCallback. Each row reuses the symbol list layout. Binding sets the circle drawable, tints
 * it with the resolved colour and labels it for accessibility. The holder's click listener looks
 * the colour and name up again by adapter position.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.DialogCallback;

/**
 * Grid of colour swatches: a circle tinted with each colour. colorIds and names are parallel
 * arrays, and a tap reports the entries at the same index through onColorSelect.
 */
public class ColorSwatchAdapter extends RecyclerView.Adapter<ColorSwatchAdapter.SwatchViewHolder> {
    private final Context context;
    /**
     * Colour resource ids, not colour values; ContextCompat.getColor resolves them against context
     * at bind time.
     */
    private final int[] colorIds;
    private final String[] names;
    private final DialogCallback listener;

    public ColorSwatchAdapter(Context context, int[] colorIds, String[] names, DialogCallback listener) {
        this.context = context;
        this.colorIds = colorIds;
        this.names = names;
        this.listener = listener;
    }

    @Override
    public SwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SwatchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.symbol_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SwatchViewHolder holder, int position) {
        holder.swatch.setImageResource(R.drawable.ic_circle);
        // SRC_ATOP keeps the circle's shape and replaces its colour with the swatch colour.
        holder.swatch.setColorFilter(ContextCompat.getColor(context, colorIds[position]), PorterDuff.Mode.SRC_ATOP);
        holder.swatch.setContentDescription(names[position]);
    }

    @Override
    public int getItemCount() {
        // The count comes from names, so colorIds must be at least as long or binding the last
        // rows throws.
        return names.length;
    }

    class SwatchViewHolder extends RecyclerView.ViewHolder {
        final ImageButton swatch;

        SwatchViewHolder(android.view.View view) {
            super(view);
            swatch = view.findViewById(R.id.img_symbol_list_item);
            // The listener is set once per holder and reads the position at tap time, so it
            // follows the row through recycling.
            swatch.setOnClickListener(v -> {
                int position = getAdapterPosition();
                listener.onColorSelect(colorIds[position], names[position]);
            });
        }
    }
}
