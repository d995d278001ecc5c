/*
 * Shows the orders of a single trace and lets the courier call or navigate to the restaurant, open
 * an order, or mark every order as delivered. The trace is not passed in the Intent; it is held in
 * a static field that the caller must fill through setTraceModel before starting this activity.
 * onResume sends the user back to the traces list when that field is empty, and otherwise draws
 * the list. Marking all orders delivered goes through a confirmation dialog and then sends one
 * POST per order on a shared Volley queue. Each successful answer updates the shared order model
 * and redraws the list.
 */
package com.lorrivio.kuryr;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrivio.kuryr.Adapters.OrdersAdapter;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Model.TraceModel;
import com.lorrivio.kuryr.Tools.Actions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceActivity extends BaseActivity {

    // state
    static TraceModel trace;
    /**
     * This static flag is set to true in onCreate and to false in onResume when there is no trace
     * to show.
     */
    static Boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_trace);

        setTitle("Detail trasy");

        active = true;

        // toolbar
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

    }

    /**
     * isAllDelivered is true for a trace with no orders, so an empty trace only shows the toast
     * and never sends requests.
     */
    private void allDelivered() {

        if (isAllDelivered())
            Toast.makeText(getApplicationContext(), "Všechny objednávky v této trase jsou doručeny", Toast.LENGTH_SHORT).show();
        else {
            setAllDelivered();
        }
    }

    private void setAllDelivered() {
        // dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Opravdu chcete označit všechny objednávky jako doručené?");
        builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // open progress dialog
                final ProgressDialog pd = new ProgressDialog(TraceActivity.this);
                pd.setMessage("Zpracovávám...");
                pd.show();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // credentials
                final String login = prefs.getString(Config.USER_LOGIN_STRING, "");
                final String pass = prefs.getString(Config.USER_PASS_HASHED_STRING, "");
                // A missing user id defaults to 0 and becomes part of the URL path.
                final Integer user_id = prefs.getInt(Config.USER_ID, 0);

                // request a responce with VOLLEY http lib
                // one queue for all orders, stopped with the progress dialog once each has its answer
                final RequestQueue queue = Volley.newRequestQueue(TraceActivity.this);
                // The count is held in a one-element array so that the anonymous listeners can
                // decrement it. For example, with 3 orders, any mix of 3 successes or errors
                // brings it to 0, which then stops the queue and closes the progress dialog.
                final int[] unanswered = {trace.getOrders().size()};

                // loop all orders
                // delivered
                for (int i = 0; i < trace.getOrders().size(); i++) {
                    // This is final so that the listeners and getParams below can refer to the
                    // order that matches their request.
                    final OrderModel order = trace.getOrders().get(i);

                    // request to delivered
                    try {
                        String url = Config.apiUrl() + "/" + user_id + "/deliveredOrder";

                        // Request a string response from the provided URL.
                        StringRequest postrequest = new StringRequest(Request.Method.POST,
                                url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The counter is decremented before the response is
                                        // parsed, so an answer that is not valid JSON still counts
                                        // toward closing the dialog.
                                        if (--unanswered[0] == 0) { queue.stop(); pd.dismiss(); }
                                        // check JSON responce
                                        boolean status;
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);

                                            Log.d("RES", response);

                                            status = jsonObject.getBoolean("status");
                                            if (status) {
                                                // This changes the order object inside the static
                                                // trace, so repaint and isAllDelivered see the new
                                                // status.
                                                order.setStatus("DELIVERED");
                                                repaint();
                                            } else {
                                                Toast.makeText(TraceActivity.this,
                                                        "Neplatné přihlašovací údaje", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(TraceActivity.this,
                                                    "Chyba při přihlašování", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (--unanswered[0] == 0) { queue.stop(); pd.dismiss(); }
                                        Log.e("VOLLEY", error.toString());
                                        Toast.makeText(TraceActivity.this,
                                                "Chyba komunikace se serverem", Toast.LENGTH_LONG).show();
                                    }
                                }
                        ) {

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                // http params
                                params.put("LOGIN", login);
                                params.put("PASS", pass);
                                params.put("ORDER_ID", order.getOrderId().toString());

                                // credentials are left out of the log
                                Log.d("APP", "ORDER_ID=" + order.getOrderId().toString());
                                return params;
                            }

                        };
                        // Caching is turned off so that each delivery POST reaches the server.
                        postrequest.setShouldCache(false);
                        queue.add(postrequest);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                }

                // repaint; the progress dialog closes with the last answer
                repaint();
            }
        });
        builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void setTraceModel(TraceModel t) {
        trace = t;
    }

    /**
     * Any status other than exactly "DELIVERED" counts as not delivered. An empty order list
     * returns true.
     */
    public Boolean isAllDelivered() {
        for (int i = 0; i < trace.getOrders().size(); i++) {

            if (!trace.getOrders().get(i).getStatus().equals("DELIVERED")) {
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_trace, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // These preferences supply the restaurant phone number and location. Missing values fall
        // back to an empty string and to 0,0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //noinspection SimplifiableIfStatement
        if (id == R.id.allDelivered) {
            allDelivered();
        } else if (id == R.id.menuCallRestaurant) {
            Actions.callTo(TraceActivity.this, prefs.getString(Config.REST_PHONE_STRING, ""));
        } else if (id == R.id.navigateToRestaurant) {
            Actions.navigateTo(TraceActivity.this, prefs.getFloat(Config.REST_GEO_LAT_FLOAT, 0), prefs.getFloat(Config.REST_GEO_LNG_FLOAT, 0));
        } else if (id == R.id.menuSettings){
            startActivity(new Intent(TraceActivity.this, SettingsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    // resume
    @Override
    public void onResume() {
        super.onResume();

        // The static trace can be null, for example when the process was restarted. In that case
        // the activity clears the flag and returns to the traces list.
        if (trace == null) {
            active = false;
            Intent intent = new Intent(TraceActivity.this, TracesActivity.class);
            // CLEAR_TOP reuses an existing TracesActivity and removes the activities above it,
            // instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // paint orders
            repaint();
        }

    }

    // repaint
    public void repaint() {

        // paint orders
        ListView orders = findViewById(R.id.singleTraceOrders);
        // A new adapter is created on every call, built from the current order list of the static
        // trace.
        orders.setAdapter(new OrdersAdapter(TraceActivity.this, R.layout.single_trace_list_item, trace.getOrders()));
        orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // selected order
                OrderModel selectedOrder = (OrderModel) parent.getItemAtPosition(position);

                // open order detail
                Intent orderDetail = new Intent(TraceActivity.this, OrderActivity.class);
                // The order is handed over through a static setter before the start, so
                // OrderActivity finds it when it is created.
                OrderActivity.setOrderModel(selectedOrder);
                startActivity(orderDetail);

            }
        });
    }

}
