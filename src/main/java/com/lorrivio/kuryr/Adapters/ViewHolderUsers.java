/*
 * Caches the name TextView of a user row for reuse.
 */
package com.lorrivio.kuryr.Adapters;

import android.widget.TextView;

class ViewHolderUsers {
    TextView nameView;
}
