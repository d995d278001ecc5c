/*
 * Caches an order row's four TextViews so recycled rows skip lookups.
 */
package com.lorrivio.kuryr.Adapters;

import android.widget.TextView;

class ViewHolderOrders {
    TextView orderNumberView, firstLineView, secondLineView, statusView;
}
