/*
 * Declares a row binder and a Provider through which an adapter obtains one, so rows can be filled
 * by a supplied binder.
 */
package com.dorvarel.quranahmedalajmi;

import android.view.View;

/**
 * Fills the views of a row, found by id inside it, from a feed item.
 */
public interface ItemBindingUtils {

    void bind(View row, RssItem item);

    /**
     * Gives the list adapter the binding to use.
     */
    interface Provider {
        ItemBindingUtils getItemBindingUtils();
    }
}
