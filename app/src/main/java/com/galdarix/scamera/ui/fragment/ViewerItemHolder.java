package com.galdarix.scamera.ui.fragment;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.ui.fragment.item.BaseItem;

/**
 * A device-list row built from layoutRes.
 */
public abstract class ViewerItemHolder extends RecyclerView.ViewHolder {
    protected final ViewerItemBuilder itemBuilder;

    public ViewerItemHolder(ViewerItemBuilder itemBuilder, int layoutRes, ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        this.itemBuilder = itemBuilder;
    }

    public abstract void updateFromItem(BaseItem item);

    /**
     * DeviceInfoItemAdHolder overrides it; the list itself rebinds whole rows through updateFromItem.
     */
    public void updateState(BaseItem item) {
    }
}
