/*
 * Shows a list of BaseItem rows, using the ad holder for AdItem rows and the device holder for
 * every other row. setItems swaps in a whole new list and redraws every row, and each bind hands
 * the row's item to its holder's updateFromItem.
 */
package com.galdarix.scamera.ui.fragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.ui.fragment.item.AdItem;
import com.galdarix.scamera.ui.fragment.item.BaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera rows and native-ad rows of the device list.
 */
public class ViewerListAdapter extends RecyclerView.Adapter<ViewerItemHolder> {
    /**
     * View type ids returned by getItemViewType and read back in onCreateViewHolder.
     */
    private static final int TYPE_DEVICE = 0, TYPE_AD = 1;
    private final ViewerItemBuilder itemBuilder;
    private List<BaseItem> items = new ArrayList<>();

    public ViewerListAdapter(ViewerItemBuilder itemBuilder) {
        this.itemBuilder = itemBuilder;
    }

    public void setItems(List<BaseItem> items) {
        // Keeps the caller's list object itself rather than a copy, so the caller must not change
        // it afterwards.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not an AdItem, DeviceItem included, gets the device type.
        return items.get(position) instanceof AdItem ? TYPE_AD : TYPE_DEVICE;
    }

    @NonNull
    @Override
    public ViewerItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_AD ? new DeviceInfoItemAdHolder(itemBuilder, parent) : new DeviceInfoItemHolder(itemBuilder, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewerItemHolder holder, int position) {
        // Binding always rebinds the whole row; updateState is not called from here.
        holder.updateFromItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
