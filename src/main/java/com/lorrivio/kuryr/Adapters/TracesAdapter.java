/*
 * Shows each TraceModel as a row with its creation date, a status icon drawn from an asset font,
 * and a delivery summary. getView reuses rows through a ViewHolderTraces in the row tag, and
 * getItemId returns the trace id.
 */
package com.lorrivio.kuryr.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Model.TraceModel;
import com.lorrivio.kuryr.R;
import com.lorrivio.kuryr.Tools.Tools;

import java.util.ArrayList;

public class TracesAdapter extends ArrayAdapter<TraceModel> {
    private Activity context;
    /**
     * The field is public, but the base class keeps the list passed to the constructor, so a
     * reassigned field and the adapter's count can disagree.
     */
    public ArrayList<TraceModel> data;

    public TracesAdapter(Activity context, int layoutResourceId, ArrayList<TraceModel> data) {
        super(context, layoutResourceId, data);

        this.context = context;
        this.data = data;
    }

    public long getItemId(int index) {
        TraceModel trace = data.get(index);
        return trace.getTid();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderTraces traceHolder = null;

        if (convertView == null) {
            traceHolder = new ViewHolderTraces();

            convertView = context.getLayoutInflater().inflate(R.layout.single_traces_list_item, null);
            traceHolder.firstLineView = convertView.findViewById(R.id.firstLine);
            traceHolder.secondLineView = convertView.findViewById(R.id.secondLine);
            traceHolder.iconView = convertView.findViewById(R.id.icon);

            convertView.setTag(traceHolder);
        } else {
            traceHolder = (ViewHolderTraces)convertView.getTag();
        }

        // Loaded from assets on every getView call, once for each row bound.
        Typeface fontAwesome = Typeface.createFromAsset(context.getAssets(), "fa.ttf");

        TraceModel traceListItem = data.get(position);

        // Tools.formatDate supplies the date text that follows the fixed label.
        traceHolder.firstLineView.setText("Trasa z: " + Tools.formatDate(traceListItem.getCreated()));

        Integer allOrders = traceListItem.getOrders().size();

        traceHolder.iconView.setTypeface(fontAwesome);

        // Status COMPLETE - all orders delivered
        if(traceListItem.getStatus().equals("COMPLETE")) {
            traceHolder.iconView.setText(R.string.fa_check_circle_o);
            // For COMPLETE, the trace status alone is trusted and order statuses are not checked.
            traceHolder.secondLineView.setText("Vše doručeno (" + allOrders.toString() + " celkem)");
        } else {
            traceHolder.iconView.setText(R.string.fa_clock_o);

            // Counts down from the total once for each order whose status is exactly DELIVERED, so
            // 5 orders with 2 delivered show 3 of 5.
            Integer notDelivered = traceListItem.getOrders().size();

            for (int i = 0; i < traceListItem.getOrders().size(); i++) {
                if (traceListItem.getOrders().get(i).getStatus().equals("DELIVERED")) {
                    notDelivered--;
                }
            }

            traceHolder.secondLineView.setText(notDelivered.toString() + " nedoručených z celkem " + allOrders.toString());
        }

        return convertView;
    }


}
