/*
 * Caches the two TextViews of an order item row between binds.
 */
package com.lorrivio.kuryr.Adapters;

import android.widget.TextView;

class ViewHolderOrderItem {
    TextView firstLineView, priceView;
}
