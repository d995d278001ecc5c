/*
 * Order detail screen that shows `currentOrder`, starts navigation or a call to the customer, and
 * reports the order as delivered. Another screen sets the static `currentOrder` through
 * `setOrderModel` before opening this activity. `onResume` then redraws everything with `repaint`,
 * or returns to `TracesActivity` when no order is set. The navigate button stores the customer's
 * phone in `FloatButtonService` so `BaseActivity.onUserLeaveHint` can offer the call while
 * navigation runs. `setDelivered` confirms with the user, POSTs the stored login, hashed password
 * and order id to `<apiUrl>/<userId>/deliveredOrder`, and on success updates the order and the
 * shared trace. When the server reports the trace finished, it offers to navigate back to the
 * restaurant.
 */
package com.lorrivio.kuryr;

import android.Manifest;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrivio.kuryr.Adapters.OrdersItemsAdapter;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Model.OrderItemModel;
import com.lorrivio.kuryr.Model.OrderModel;
import com.lorrivio.kuryr.Services.FloatButtonService;
import com.lorrivio.kuryr.Tools.Actions;
import com.lorrivio.kuryr.Tools.CallNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORDERACTIVITY
 * Shows details of the selected order with its items.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Currently shown order, set by other activities.
   */
  static OrderModel currentOrder;
  /**
   * Identifies this permission request in the result callback; the value only needs to be unique
   * within this activity.
   */
  private static final int REQUEST_POST_NOTIFICATIONS = 42;

  /**
   * Android 13+ requires POST_NOTIFICATIONS at runtime, which the
   * call notification needs.
   */
  private void maybeRequestNotificationPermission() {
    // Before Android 13 notifications need no runtime grant, so there is nothing to ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    // The request is asynchronous, and navigation continues without waiting for the user's answer.
    ActivityCompat.requestPermissions(
        this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
  }

  /** Set Order Object
   *  @param order
   */
  public static void setOrderModel(OrderModel order) {
    // Static, so the order stays set after this activity finishes and is read by every later
    // instance until replaced.
    currentOrder = order;
  }

  /**
   * Rebuilds every view from `currentOrder`, so it can run both on each resume and after a
   * successful delivery without leaving stale rows or states.
   */
  private void repaint() {
    String paymentText = "";
    Button actionDelivered = findViewById(R.id.btnDoruceno);
    TextView textDelivered = findViewById(R.id.txtDoruceno);
    // A delivered order shows the text label in place of the button, so it cannot be reported
    // twice from this screen.
    if (currentOrder.getStatus().equals("DELIVERED")) {
      actionDelivered.setVisibility(View.GONE);
      textDelivered.setVisibility(View.VISIBLE);
    } else {
      actionDelivered.setVisibility(View.VISIBLE);
      textDelivered.setVisibility(View.GONE);
    }

    TextView textAddress = findViewById(R.id.addrVal);
    TextView textPhone = findViewById(R.id.telVal);
    TextView textClient = findViewById(R.id.clientVal);
    TextView textPrice = findViewById(R.id.priceVal);
    Button actionCall = findViewById(R.id.btnCall);

    //Set up info variables
    textAddress.setText(currentOrder.getAddress());
    textPhone.setText(currentOrder.getPhone());
    textClient.setText(currentOrder.getClientName());
    // The inner parentheses add the two prices before any text is joined. For integer values, a
    // price of 250 and delivery of 39 gives "289 Kč (vč. 39 Kč rozvoz)".
    String paymentAll = (currentOrder.getPrice() + currentOrder.getPrice_delivery()) + " Kč"
        + " (vč. " + currentOrder.getPrice_delivery().toString() + " Kč rozvoz)";
    textPrice.setText(paymentAll);

    //if phone number is shorter than 4 disable calling button
    if (currentOrder.getPhone().length() > 3) {
      actionCall.setVisibility(View.VISIBLE);
    } else {
      actionCall.setVisibility(View.GONE);
    }

    // Any payment type not listed falls back to cash.
    switch (currentOrder.getPaymentType()) {
      case "CASH":
        paymentText = "HOTOVĚ";
        break;
      case "CREDIT_CARD":
        paymentText = "PLACENO ONLINE";
        break;
      case "ENTERPRISE_ACCOUNT":
        paymentText = "NA ÚČET PODNIKU";
        break;
      case "TICKET":
        paymentText = "STRAVENKY";
        break;
      default:
        paymentText = "HOTOVĚ";
    }

    //Set up display title
    setTitle("Detail objednávky #" + currentOrder.getNiceNumber());

    TextView textPayment = findViewById(R.id.paymVal);
    textPayment.setText(paymentText);

    //Info
    TextView textDescription = findViewById(R.id.textPoznamka);
    LinearLayout detailPoznamka = findViewById(R.id.detailPoznamka);
    // The note views start hidden. When the description is empty the container becomes GONE rather
    // than INVISIBLE, so it leaves no gap.
    textDescription.setVisibility(View.INVISIBLE);
    detailPoznamka.setVisibility(View.INVISIBLE);
    if (currentOrder.getDescription().length() > 0) {
      textDescription.setText("POZNÁMKA: " + currentOrder.getDescription());
      detailPoznamka.setVisibility(View.VISIBLE);
      textDescription.setVisibility(View.VISIBLE);
    } else {
      textDescription.setVisibility(View.INVISIBLE);
      detailPoznamka.setVisibility(View.GONE);
    }

    //Prepare all items
    final ArrayList<OrderItemModel> items = currentOrder.getItems();
    LinearLayout itemsContainer = findViewById(R.id.orderItemsContainer);
    // Old rows are removed first, because `repaint` runs on every resume and would otherwise
    // append duplicates.
    itemsContainer.removeAllViews();

    //Prepare adapter
    OrdersItemsAdapter adapter = new OrdersItemsAdapter(this, R.layout.single_trace_list_item, items);

    // 6dp margin between item cards
    int cardMarginPx = Math.round(6 * getResources().getDisplayMetrics().density);

    for (int i = 0; i < adapter.getCount(); i++) {
      // Passing null as the recycled view makes the adapter inflate a fresh row for each item.
      View row = adapter.getView(i, null, itemsContainer);

      LinearLayout.LayoutParams lpx = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      lpx.setMargins(cardMarginPx, 0, cardMarginPx, cardMarginPx);
      row.setLayoutParams(lpx);

      // Copies the loop index into a final local so the anonymous listener can capture it.
      final int position = i;
      // The selection flag is stored on the order's item model, not on the view, so it belongs to
      // `currentOrder`.
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Toggle the item's selection flag and switch the card background
          items.get(position).setSelected(!items.get(position).getSelected());
          view.setBackgroundResource(items.get(position).getSelected()
              ? R.drawable.order_card_selected
              : R.drawable.order_card);
        }
      });

      itemsContainer.addView(row);
    }

  }

  /**
   * @param savedInstanceState
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order);
    setTitle("Detail objednávky");
    try {
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
      }
    } catch (NullPointerException ne) {
      // Any null pointer while setting up the action bar is only logged, so the screen still
      // opens.
      Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
    }

    //Prepare listeners
    Button actionCall = findViewById(R.id.btnCall);
    // All three buttons share this activity's `onClick`, which dispatches on the view id.
    actionCall.setOnClickListener(this);
    Button actionNavigate = findViewById(R.id.btnNavigate);
    actionNavigate.setOnClickListener(this);
    Button actionDelivered = findViewById(R.id.btnDoruceno);
    actionDelivered.setOnClickListener(this);
  }

  /**
   * OnClick exec
   *
   * @param v
   */
  @Override
  public void onClick(View v) {
    Integer id = v.getId();
    if (id == R.id.btnNavigate) {
      // Arm the floating call button with the customer's number so it
      // appears (or the notification falls back) once we leave the app
      // for navigation.
      if (currentOrder.getPhone().length() > 4) {
        // Only numbers longer than four characters are armed. Otherwise the number is cleared so a
        // stale number from the previous order is not offered.
        FloatButtonService.setPhoneNumber(currentOrder.getPhone());
        if (!Settings.canDrawOverlays(this)) {
          // Without the overlay permission the call is offered as a
          // notification, so make sure notifications are allowed.
          maybeRequestNotificationPermission();
        }
      } else {
        // Make sure we don't arm the button with a stale number from
        // the previous order if this one has no phone.
        FloatButtonService.setPhoneNumber(null);
      }
      // Coordinates of exactly 0,0 are treated as unknown, so navigation falls back to the address
      // text. Any other pair is used as latitude and longitude.
      if (currentOrder.getGeoLat() == 0f && currentOrder.getGeoLng() == 0f) {
        Actions.navigateTo(this, currentOrder.getAddress());
      } else {
        Actions.navigateTo(this, currentOrder.getGeoLat(), currentOrder.getGeoLng());
      }
    } else if (id == R.id.btnCall) {
      Actions.callTo(this, currentOrder.getPhone());
    } else if (id == R.id.btnDoruceno) {
      setDelivered();
    }
  }

  /**
   * Show the order, or go back to the traces list when none is set
   */
  @Override
  public void onResume() {
    super.onResume();
    // The static order can be null, for instance after the process was recreated and static fields
    // were reset.
    if(currentOrder == null){
      //Redirect back if something went wrong
      TracesActivity.tracesLoaded = false;
      Intent i = new Intent(this, TracesActivity.class);
      // `FLAG_ACTIVITY_CLEAR_TOP` removes the activities above an existing `TracesActivity`
      // instead of stacking a new one, and `finish` removes this screen.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
    }else{
      repaint();
    }
  }

  /**
   * Ask for confirmation and report the order as delivered to the API
   */
  private void setDelivered() {
    // Nothing is sent until the user confirms with "Ano".
    AlertDialog.Builder ldb = new AlertDialog.Builder(this);
    ldb.setMessage("Opravdu je objednávka doručená?");
    ldb.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        //Show dialog
        ProgressDialog progress = new ProgressDialog(OrderActivity.this);
        // The progress dialog stays up until the success, error or exception path dismisses it.
        progress.setMessage("Zpracovávám...");
        progress.show();

        //Send API request with the record
        //Get basic params first
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing preferences fall back to empty strings and user id 0. User 7 gives the URL
        // `apiUrl()` followed by "/7/deliveredOrder".
        String p_login = sharedPreferences.getString(Config.USER_LOGIN_STRING, "");
        String p_pass = sharedPreferences.getString(Config.USER_PASS_HASHED_STRING, "");
        Integer user_id = sharedPreferences.getInt(Config.USER_ID, 0);

        try {
          //creating a request queue
          RequestQueue requestQueue = Volley.newRequestQueue(OrderActivity.this);

          //Creating request to API
          String request_url = Config.apiUrl() + "/" + user_id + "/deliveredOrder";
          StringRequest stringRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              // Each confirmation builds its own queue, which is stopped once the reply arrives.
              requestQueue.stop();
              try {
                //get json
                JSONObject jsonObject = new JSONObject(response);
                Log.d("RES", response);
                if (jsonObject.getBoolean("status")) {
                  // The status is updated locally and the screen redrawn without fetching the
                  // order again.
                  currentOrder.setStatus("DELIVERED");
                  repaint();
                  // Delivery done — hide the floating call button and its
                  // notification.
                  FloatButtonService.setPhoneNumber(null);
                  FloatButtonService.hide();
                  CallNotifier.cancel(OrderActivity.this);
                  Toast.makeText(OrderActivity.this, "Objednávka byla označená jako doručená", Toast.LENGTH_SHORT).show();
                  //Check whether the whole trace is finished
                  if (jsonObject.getJSONObject("data").getBoolean("trace_finalized")) {
                    //Create alert
                    AlertDialog.Builder ldb = new AlertDialog.Builder(OrderActivity.this);
                    // Reached only when `data.trace_finalized` is true. A missing `data` or flag
                    // goes to the `JSONException` path and its error toast, after the order has
                    // already been marked delivered locally.
                    ldb.setMessage("Trasa je kompletní, chcete spustit navigaci zpět do provozovny?");

                    //Mark all orders of the trace as delivered
                    for (int i = 0; i < TraceActivity.trace.getOrders().size(); i++) {
                      // Marks every order of the shared `TraceActivity.trace` as delivered, so
                      // screens reading that trace see it finished without reloading.
                      TraceActivity.trace.getOrders().get(i).setStatus("DELIVERED");
                    }

                    //Setup buttons
                    ldb.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(OrderActivity.this, TracesActivity.class);
                        TracesActivity.tracesLoaded = false;
                        // Choosing "Ano" also sets `navigateOnResume`, which `TracesActivity`
                        // reads when it resumes. Both choices clear `tracesLoaded` and close this
                        // screen.
                        TracesActivity.navigateOnResume = true;
                        startActivity(intent);
                        finish();
                      }
                    });
                    ldb.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(OrderActivity.this, TracesActivity.class);
                        TracesActivity.tracesLoaded = false;
                        startActivity(intent);
                        //Destroy current activity
                        finish();
                      }
                    });
                    // The chosen button handler opens `TracesActivity` and finishes this activity.
                    ldb.create().show();
                  } else {
                    //Return to traces activity
                    finish();
                  }
                } else {
                  //If the server response is not success
                  //Displaying an error message on toast
                  Toast.makeText(OrderActivity.this, "Neplatné přihlašovací údaje", Toast.LENGTH_LONG).show();
                }
              } catch (JSONException e) {
                //If an error occurs
                progress.dismiss();
                Toast.makeText(OrderActivity.this, "Chyba při přihlašování", Toast.LENGTH_LONG).show();
              }
              // Runs after every reply, whether accepted, rejected or unparseable.
              progress.dismiss();
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              requestQueue.stop();
              Log.e("VOLLEY", error.toString());
              // Network or HTTP failures leave the order unchanged and the screen open, so the
              // user can try again.
              Toast.makeText(OrderActivity.this, "Chyba komunikace se serverem", Toast.LENGTH_LONG).show();
              progress.dismiss();
            }
          }) {
            @Override
            protected Map<String, String> getParams() {
              //Creating parameters
              Map<String, String> params = new HashMap<>();

              //Adding parameters
              params.put("LOGIN", p_login);
              // The stored password is already hashed
              params.put("PASS", p_pass);
              // The order is identified by its id, taken from `currentOrder` when Volley builds
              // the request body.
              params.put("ORDER_ID", currentOrder.getOrderId().toString());

              //returning parameters
              Log.d("APP", params.keySet().toString());
              return params;
            }
          };

          // We want always fresh responses:
          stringRequest.setShouldCache(false);

          //Adding the string request to the queue
          requestQueue.add(stringRequest);
        } catch (Exception e) {
          e.printStackTrace();
          // If building the request fails, the progress dialog is closed so the screen does not
          // stay blocked.
          progress.dismiss();
        }
      }
    });
    // "Ne" only closes the dialog; nothing is sent.
    ldb.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    ldb.create().show();

  }

}
