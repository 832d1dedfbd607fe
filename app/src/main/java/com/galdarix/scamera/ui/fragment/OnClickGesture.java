package com.galdarix.scamera.ui.fragment;

/**
 * Click on a list item.
 */
public interface OnClickGesture<T> {
    void onClickItem(T item);
}
