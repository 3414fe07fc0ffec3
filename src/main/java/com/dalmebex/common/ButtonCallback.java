/*
 * Single-method callback that receives the selected item as an Object.
 */
package com.dalmebex.common;

public interface ButtonCallback {
    public void onSelected(Object selectedItem);
}
