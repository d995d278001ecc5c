/*
 * Renders each OrderItemModel as a row with count, name and unit price on the first line and a
 * line total on the second. Rows are reused through a ViewHolderOrderItem kept in the row tag, and
 * getItemId returns the item id.
 */
package com.lorrivio.kuryr.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrivio.kuryr.Model.OrderItemModel;
import com.lorrivio.kuryr.R;

import java.util.ArrayList;

public class OrdersItemsAdapter extends ArrayAdapter<OrderItemModel> {
    private Activity context;
    private ArrayList<OrderItemModel> data;

    public OrdersItemsAdapter(Activity context, int layoutResourceId, ArrayList<OrderItemModel> data) {
        super(context, layoutResourceId, data);

        this.context = context;
        this.data = data;
    }

    public long getItemId(int index) {
        OrderItemModel item = data.get(index);
        return item.getId();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderOrderItem itemHolder = null;

        if (convertView == null) {
            itemHolder = new ViewHolderOrderItem();

            convertView = context.getLayoutInflater().inflate(R.layout.single_order_item_list_item, null);
            itemHolder.firstLineView = convertView.findViewById(R.id.firstLine);
            itemHolder.priceView = convertView.findViewById(R.id.price);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolderOrderItem)convertView.getTag();
        }

        OrderItemModel orderItem = data.get(position);

        // For count 2, name Pizza and price 150, this reads "2x Pizza (150 Kč)".
        itemHolder.firstLineView.setText(orderItem.getCount().toString() + "x " + orderItem.getName() + " (" + orderItem.getPrice().toString() + " Kč)");
        // The line total is (price - price_down + package_price) * count, so price 150, price_down
        // 20, package_price 10 and count 2 give 280; a null field throws on unboxing.
        Integer priceTotal = (orderItem.getPrice() - orderItem.getPrice_down() + orderItem.getPackage_price()) * orderItem.getCount();
        itemHolder.priceView.setText(priceTotal.toString() + " Kč");

        return convertView;
    }


}
