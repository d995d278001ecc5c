/*
 * Shows the courier's list of traces. It posts the stored login and hashed password to the traces
 * endpoint for the stored user id, parses the JSON reply into TraceModel objects that hold
 * OrderModel and OrderItemModel lists, and binds them to the list view through a static
 * TracesAdapter. onResume gates everything in order: a logged-out user is sent to LoginActivity,
 * then GPSTrackService is started, then SettingsActivity opens once for onboarding, and only then
 * are traces downloaded on the first visit or repainted from the cached adapter afterwards. The
 * static adapter and flags outlive any single activity instance, and logout resets tracesLoaded so
 * the next login downloads again. Tapping a trace hands its model to TraceActivity through a
 * static setter.
 */
package com.lorrivio.kuryr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrivio.kuryr.Adapters.TracesAdapter;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Model.OrderItemModel;
import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Model.TraceModel;
import com.lorrivio.kuryr.Services.GPSTrackService;
import com.lorrivio.kuryr.Tools.Actions;
import com.lorrivio.kuryr.Tools.Tools;
import com.lorrivio.kuryr.Tools.UpdateChecker;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracesActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Static, so the parsed list survives activity recreation and onResume can repaint it without
     * a new request. It is replaced only when the server returns at least one trace.
     */
    public static TracesAdapter tracesAdapter;
    /**
     * Set as soon as the first download is started, whatever its outcome. After that onResume
     * repaints instead of downloading, until logout clears it.
     */
    static Boolean tracesLoaded = false;
    /**
     * When true, the next onResume that gets past the login and onboarding checks opens navigation
     * to the stored restaurant coordinates and clears the flag.
     */
    static Boolean navigateOnResume = false;
    protected Context application;

    /**
     * Dismisses only a dialog that is still showing. It swallows the IllegalArgumentException that
     * dismiss can throw when the dialog's window is no longer attached, for example after the
     * activity was destroyed while the request was in flight.
     */
    private void dismissDialogSafe(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh Volley queue on each call and stops it in both callbacks, so each refresh is
     * a single POST. Both views are hidden while it loads, and the outcome decides which one
     * reappears. The progress dialog is closed on both the success and the error path.
     */
    private void downloadTraces() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Stahuji trasy...");
        progressDialog.show();
        try{
            RequestQueue queue = Volley.newRequestQueue(this);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final String login = sharedPref.getString(Config.USER_LOGIN_STRING, "");
            final String pass = sharedPref.getString(Config.USER_PASS_HASHED_STRING, "");
            // User id 0 is the value logout writes, so after a logout the URL ends in /traces/0.
            final Integer user_id = sharedPref.getInt(Config.USER_ID, 0);
            ListView tracesListView = findViewById(R.id.tracesListView);
            TextView tracesNoTracesTextView = findViewById(R.id.tracesNoTraces);
            String url = Config.apiUrl() + "/traces/" + user_id.toString();
            tracesListView.setVisibility(View.GONE);
            tracesNoTracesTextView.setVisibility(View.GONE);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The queue serves only this one request, so it is stopped as soon as
                            // any reply arrives.
                            queue.stop();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                Boolean status = jsonObject.getBoolean("status");
                                // A false status is treated as rejected credentials: a toast is
                                // shown and the logout confirmation dialog opens.
                                if (status){
                                    Log.d("RES", response);
                                    // The version may sit at the top level or inside data, and the
                                    // top-level value wins. If neither is present, the optString
                                    // default is still passed on to the update checker.
                                    String appVersion = jsonObject.optString("app_ver", "");
                                    if (appVersion.isEmpty()){
                                        JSONObject dataObject = jsonObject.optJSONObject("data");
                                        if (dataObject != null){
                                            appVersion = dataObject.optString("app_ver", "");
                                        }
                                    }
                                    UpdateChecker.maybeCheckForUpdate(TracesActivity.this, appVersion);
                                    // getJSONObject, getJSONArray, getInt and getString throw
                                    // JSONException on any missing key or wrong type. So one
                                    // malformed trace, order or item aborts the whole parse and
                                    // lands in the catch below.
                                    JSONArray tracesData = jsonObject.getJSONObject("data").getJSONArray("traces");
                                    if (tracesData.length() > 0){
                                        ArrayList<TraceModel> traces = new ArrayList<>();
                                        for (int i = 0; i < tracesData.length(); i++){
                                            JSONObject trace = tracesData.getJSONObject(i);
                                            Integer traceId = trace.getInt("trace_id");
                                            String traceCreated = trace.getString("created");
                                            String traceStatus = trace.getString("status");
                                            JSONArray orders = trace.getJSONArray("orders");
                                            ArrayList<OrderModel> ordersList = new ArrayList<>();
                                            for (int j = 0; j < orders.length(); j++) {
                                                JSONObject order = orders.getJSONObject(j);
                                                Double order_lat = order.getJSONObject("geo").getDouble("lat");
                                                Double order_lng = order.getJSONObject("geo").getDouble("lng");
                                                JSONArray orderItems = order.getJSONArray("items");
                                                ArrayList<OrderItemModel> orderItemsList = new ArrayList<>();
                                                for (int k = 0; k < orderItems.length(); k++) {
                                                    JSONObject orderItem = orderItems.getJSONObject(k);
                                                    Integer item_id = orderItem.getInt("item_id");
                                                    String item_name = orderItem.getString("name");
                                                    Integer price = orderItem.getInt("price");
                                                    Integer package_price = orderItem.getInt("package_price");
                                                    Integer price_down = orderItem.getInt("price_down");
                                                    Integer count = orderItem.getInt("count");
                                                    OrderItemModel orderItemModel = new OrderItemModel(item_id, item_name, price, package_price, price_down, count);
                                                    orderItemsList.add(orderItemModel);
                                                }
                                                Integer orderId = order.getInt("order_id");
                                                Integer orderNumber = order.getInt("number");
                                                String orderStatus = order.getString("status");
                                                String orderAddr = order.getString("addr");
                                                String paymentType = order.getString("payment_type");
                                                String orderPhone = order.getString("phone");
                                                String clientName = order.getString("client_name");
                                                String description = order.getString("description");
                                                Integer orderPrice = order.getInt("price");
                                                Integer orderPriceDelivery = order.getInt("price_delivery");
                                                // OrderModel takes floats, so the doubles are
                                                // narrowed through their string form and precision
                                                // beyond float is lost. For example, 50.0755381
                                                // becomes about 50.07554.
                                                Float order_lat_fl = Float.parseFloat(order_lat.toString());
                                                Float order_lng_fl = Float.parseFloat(order_lng.toString());
                                                OrderModel orderM = new OrderModel(orderId, orderNumber, orderStatus, orderAddr, paymentType, orderPhone, clientName, description, orderPrice, orderPriceDelivery, order_lat_fl, order_lng_fl, orderItemsList);
                                                ordersList.add(orderM);
                                            }
                                            // Tools.parseDate may throw ParseException, which is
                                            // caught together with the JSON errors below.
                                            Date traceDate = Tools.parseDate(traceCreated);
                                            traces.add(new TraceModel(traceId, traceDate, traceStatus, ordersList));
                                        }
                                        // Replaces the shared static adapter; repaintTracesList
                                        // then binds it and makes the list visible.
                                        tracesAdapter = new TracesAdapter(TracesActivity.this, R.layout.single_traces_list_item, traces);
                                        repaintTracesList();
                                    }else{
                                        // An empty traces array shows the no-traces text and
                                        // leaves the previous adapter in place.
                                        tracesListView.setVisibility(View.GONE);
                                        tracesNoTracesTextView.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    Toast.makeText(TracesActivity.this, "Neplatné přihlašovací údaje", Toast.LENGTH_LONG).show();
                                    logout();
                                }
                            } catch (JSONException | ParseException e) {
                                // Any parse failure hides the list, shows the no-traces text and
                                // toasts the exception message. The dialog is still dismissed
                                // after the catch.
                                tracesListView.setVisibility(View.GONE);
                                tracesNoTracesTextView.setVisibility(View.VISIBLE);
                                Toast.makeText(TracesActivity.this, "Chyba zpracování dat " + e.getMessage(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            TracesActivity.this.dismissDialogSafe(progressDialog);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Log.e("VOLLEY", error.toString());
                    // On a network or HTTP error the list view is shown again with whatever
                    // adapter it already had, and the no-traces text is hidden.
                    tracesListView.setVisibility(View.VISIBLE);
                    tracesNoTracesTextView.setVisibility(View.GONE);
                    Toast.makeText(TracesActivity.this, "Chyba komunikace se serverem", Toast.LENGTH_LONG).show();
                    TracesActivity.this.dismissDialogSafe(progressDialog);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("LOGIN", login);
                    params.put("PASS", pass);
                    // Only the parameter names are logged, never the credentials
                    Log.d("APP", params.keySet().toString());
                    return params;
                }
            };
            // Caching is off, so every refresh reaches the server instead of replaying an earlier
            // reply.
            stringRequest.setShouldCache(false);
            queue.add(stringRequest);
        }catch (Exception e){
            // Covers only failures raised while the request is being set up; errors in the reply
            // are handled inside the callbacks.
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before doing anything. On yes it clears the login flag, the stored
     * user list, the user id and the restaurant name, resets tracesLoaded, stops the GPS tracking
     * service and opens LoginActivity.
     */
    private void logout(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Opravdu se chcete odhlásit?");
        dialog.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(Config.IS_LOGGED_BOOL, false);
                editor.putString(Config.REST_USERS_LIST_JSON_STRING, "[]");
                editor.putInt(Config.USER_ID, 0);
                editor.putString(Config.REST_NAME_STRING, "");
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so LoginActivity, started just below, already reads the cleared values.
                editor.apply();// Apply changes
                tracesLoaded = false;

                stopService(new Intent(getApplicationContext(), GPSTrackService.class));
                Intent intent = new Intent(TracesActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Binds whatever the static adapter currently holds, wires taps to TraceActivity, and shows
     * the list instead of the no-traces text.
     */
    private void repaintTracesList(){
        ListView tracesListView = findViewById(R.id.tracesListView);
        TextView tracesNoTracesTextView = findViewById(R.id.tracesNoTraces);
        tracesListView.setAdapter(tracesAdapter);
        tracesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TraceModel selectedModel = (TraceModel) parent.getItemAtPosition(position);
                Intent singleTraceIntent = new Intent(TracesActivity.this, TraceActivity.class);
                // The model travels through a static setter rather than the intent, so it has to
                // be set before startActivity for TraceActivity to find it.
                TraceActivity.setTraceModel(selectedModel);
                startActivity(singleTraceIntent);
            }
        });
        tracesListView.setVisibility(View.VISIBLE);
        tracesNoTracesTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traces);
        this.application = getApplication();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String restName = sharedPref.getString(Config.REST_NAME_STRING, "Neznámá restaurace");
        setTitle(restName);
        Button buttonDownloadTraces = findViewById(R.id.buttonDownloadTraces);
        buttonDownloadTraces.setOnClickListener(this);
        // Loads the icon font from assets so that the fa_refresh glyph in the label renders as an
        // icon. createFromAsset throws if the asset is absent.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fa.ttf");
        buttonDownloadTraces.setTypeface(tf);
        buttonDownloadTraces.setText(getResources().getString(R.string.fa_refresh)+ " Aktualizovat");
        showOverlayPermissionExplainer();
    }

    @Override
    public void onClick(View v) {
        Integer resId = v.getId();
        // The download button is the only view registered with this listener.
        if (resId == R.id.buttonDownloadTraces) {
            downloadTraces();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menuLogout) {
            logout();
        }else if (id == R.id.menuSettings){
            Intent intent = new Intent(TracesActivity.this, SettingsActivity.class);
            startActivity(intent);
        }else{
            // Preferences are needed only by the two restaurant actions. The two ifs are
            // independent, but an item id matches at most one of them.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (id == R.id.menuCallRestaurant) {
                String restPhone = sharedPref.getString(Config.REST_PHONE_STRING, "");
                Actions.callTo(this, restPhone);
            }
            if (id == R.id.navigateToRestaurant){
                // Missing coordinates default to 0.0 and are passed to navigateTo unchanged.
                Float restLocLat = sharedPref.getFloat(Config.REST_GEO_LAT_FLOAT, 0.0f);
                Float restLocLng = sharedPref.getFloat(Config.REST_GEO_LNG_FLOAT, 0.0f);
                Actions.navigateTo(this, restLocLat, restLocLng);
            }
        }

        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean loggedIn = sharedPref.getBoolean(Config.IS_LOGGED_BOOL, false);
        // Returning here skips starting the tracking service and loading traces until a logged-in
        // resume.
        if (!loggedIn){
            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        startService(new Intent(getApplicationContext(), GPSTrackService.class));
        if (!sharedPref.getBoolean(Config.INITIAL_SETUP_DONE, false)){
            // The flag is stored before SettingsActivity starts, so onboarding opens only once.
            // The return defers loading until the user comes back and onResume runs again.
            sharedPref.edit().putBoolean(Config.INITIAL_SETUP_DONE, true).apply();
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(SettingsActivity.EXTRA_ONBOARDING, true);
            startActivity(intent);
            return;
        }

        // The first resume after login downloads the traces; later resumes only rebind the cached
        // adapter.
        if (!TracesActivity.tracesLoaded){
            TracesActivity.tracesLoaded = true;
            downloadTraces();
        }else{
            repaintTracesList();
        }

        if (TracesActivity.navigateOnResume) {
            TracesActivity.navigateOnResume = false;
            Float restLocLat = sharedPref.getFloat(Config.REST_GEO_LAT_FLOAT, 0.0f);
            Float restLocLng = sharedPref.getFloat(Config.REST_GEO_LNG_FLOAT, 0.0f);
            Actions.navigateTo(this, restLocLat, restLocLng);
        }
    }
}
