/*
 * Binds a list of OrderModel to rows showing a padded order number, the address, the client name
 * with phone, and a status badge coloured by delivery state. getView reuses rows by keeping their
 * TextViews in a ViewHolderOrders stored in each row's tag. getItemId reports the order id rather
 * than the position.
 */
package com.lorrivio.kuryr.Adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.R;

import java.util.ArrayList;

public class OrdersAdapter extends ArrayAdapter<OrderModel> {
    private Activity context;
    /**
     * The same list is handed to the base class, so positions here index the same items it counts.
     */
    private ArrayList<OrderModel> data;

    public OrdersAdapter(Activity context, int layoutResourceId, ArrayList<OrderModel> data) {
        super(context, layoutResourceId, data);

        this.context = context;
        this.data = data;
    }

    /**
     * Returns the order id instead of the position; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public long getItemId(int index) {
        OrderModel item = data.get(index);
        return item.getOrderId();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderOrders orderHolder = null;

        if (convertView == null) {
            orderHolder = new ViewHolderOrders();

            // Inflating with a null root skips the layout root's own layout parameters.
            convertView = context.getLayoutInflater().inflate(R.layout.single_trace_list_item, null);
            orderHolder.orderNumberView = convertView.findViewById(R.id.orderNumber);
            orderHolder.firstLineView = convertView.findViewById(R.id.firstLine);
            orderHolder.secondLineView = convertView.findViewById(R.id.secondLine);
            orderHolder.statusView = convertView.findViewById(R.id.status);

            convertView.setTag(orderHolder);

        } else {
            // The cast relies on every recycled row having been built in the branch above with its
            // holder tag.
            orderHolder = (ViewHolderOrders)convertView.getTag();
        }

        OrderModel orderListItem = data.get(position);

        orderHolder.orderNumberView.setText(orderListItem.getNiceNumber());
        // Drops the literal ", Česko,", so "Main 1, Česko, 11000" shows as "Main 1 11000"; a null
        // address throws here.
        orderHolder.firstLineView.setText(orderListItem.getAddress().replace(", Česko,", ""));
        orderHolder.secondLineView.setText(orderListItem.getClientName() + " (" + orderListItem.getPhone() + ")");

        int colorWhite = context.getResources().getColor(R.color.colorOnPrimary);

        // Only the exact string DELIVERED counts as delivered, and any other status gets the
        // waiting label. Both branches set text, tint and colour because a recycled row keeps the
        // previous order's state.
        if(orderListItem.getStatus().equals("DELIVERED")) {
            orderHolder.statusView.setText("Doručeno");
            orderHolder.statusView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorDelivered)));
            orderHolder.statusView.setTextColor(colorWhite);
        } else {
            orderHolder.statusView.setText("Čeká");
            orderHolder.statusView.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
            orderHolder.statusView.setTextColor(colorWhite);
        }

        return convertView;
    }
}
