/*
 * Caches a trace row's two text lines and icon view for reuse.
 */
package com.lorrivio.kuryr.Adapters;

import android.widget.TextView;

class ViewHolderTraces {
    TextView firstLineView, secondLineView, iconView;
}
