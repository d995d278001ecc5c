/*
 * Login screen: sends the typed credentials to the API and, on success, stores the restaurant's
 * data and moves on to user selection. `onClick` calls `login`, which trims both fields and POSTs
 * LOGIN plus the SHA-1 hash of the password as form parameters. The JSON reply is expected as
 * `status` plus `data.restaurant` with `name`, `phone`, `geo.lat`/`geo.lng` and a `users` array.
 * Each login builds its own Volley queue, which both callbacks stop. `onResume` skips straight to
 * `TracesActivity` whenever the logged-in flag in default shared preferences is true.
 */
package com.lorrivio.kuryr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Tools.HASH;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen of the application.
 * Signs the restaurant in and stores its data for user selection.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
  private EditText editTextUser;
  private EditText editTextPassword;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    editTextUser = findViewById(R.id.editTextEmail);
    editTextPassword = findViewById(R.id.editTextPassword);
    AppCompatButton buttonLogin = findViewById(R.id.buttonLogin);
    buttonLogin.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // The flag written by `login` is false, so a successful login on its own does not trigger this
    // redirect.
    if (prefs.getBoolean(Config.IS_LOGGED_BOOL, false)) {
      Intent i = new Intent(this, TracesActivity.class);
      startActivity(i);
    }
  }

  @Override
  public void onClick(View view) {
    login();
  }

  private void login() {
    final String userName = editTextUser.getText().toString().trim();
    final String password = editTextPassword.getText().toString().trim();

    try {

      //creating a request queue
      RequestQueue requestQueue = Volley.newRequestQueue(this);

      //Creating a string request
      StringRequest stringRequest = new StringRequest(Request.Method.POST, Config.apiUrl(), new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // The queue was created for this single request, so it is stopped once the reply arrives
          // to end its worker threads.
          requestQueue.stop();
          try {
            JSONObject jsonObject = new JSONObject(response);
            // A false `status` means rejected credentials. A reply that is not JSON, or lacks any
            // expected key, ends in the `JSONException` branch with the generic error toast
            // instead.
            if (jsonObject.getBoolean("status")) {
              Log.d("RES", response);

              jsonObject = jsonObject.getJSONObject("data")
                  .getJSONObject("restaurant");


              JSONArray users = jsonObject.getJSONArray("users");
              // Computes the same hash that `getParams` sent, so the stored value matches what the
              // server accepted. Later API calls send this stored hash as PASS.
              String hashedPassword = HASH.SHA1(password);

              //Creating a shared preference object
              SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

              //Creating editor to store values to shared preferences
              SharedPreferences.Editor editor = sharedPreferences.edit();

              //Adding values to editor
              editor.putBoolean(Config.IS_LOGGED_BOOL, false);
              editor.putString(Config.USER_LOGIN_STRING, userName);
              editor.putString(Config.USER_PASS_HASHED_STRING, hashedPassword);
              editor.putString(Config.REST_NAME_STRING, jsonObject.getString("name"));
              editor.putString(Config.REST_PHONE_STRING, jsonObject.getString("phone"));
              // Latitude and longitude arrive as strings inside `geo` and are parsed into floats
              // for storage.
              editor.putFloat(Config.REST_GEO_LAT_FLOAT, Float.valueOf(jsonObject.getJSONObject("geo").getString("lat")));
              editor.putFloat(Config.REST_GEO_LNG_FLOAT, Float.valueOf(jsonObject.getJSONObject("geo").getString("lng")));
              // The whole users array is kept as JSON text so the user selection screen can
              // rebuild the list from preferences.
              editor.putString(Config.REST_USERS_LIST_JSON_STRING, users.toString());


              //Saving values to editor
              editor.apply();

              // The form is cleared so that returning to this screen does not show the previous
              // credentials.
              editTextUser.setText("");
              editTextPassword.setText("");

              //Starting Select User Activity
              Intent intent = new Intent(LoginActivity.this, UserSelectActivity.class);
              startActivity(intent);

            } else {
              //If the server response is not success
              //Displaying an error message on toast
              Toast.makeText(LoginActivity.this, "Neplatné přihlašovací údaje", Toast.LENGTH_LONG).show();
            }
          } catch (JSONException e) {
            //If an error occurs
            Toast.makeText(LoginActivity.this, "Chyba při přihlašování", Toast.LENGTH_LONG).show();
          } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A hashing failure here is only printed, so the user sees no message and stays on the
            // login screen.
            e.printStackTrace();
          }
        }
      },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              requestQueue.stop();
              Log.e("VOLLEY", error.toString());
              Toast.makeText(LoginActivity.this, "Chyba komunikace se serverem", Toast.LENGTH_LONG).show();
            }
          }) {
        @Override
        protected Map<String, String> getParams() {
          //Creating parameters
          Map<String, String> params = new HashMap<>();

          //Adding parameters
          params.put("LOGIN", userName);

          try {
            // If hashing throws, PASS is left out and the request goes out with LOGIN only.
            params.put("PASS", HASH.SHA1(password));
          } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          // Logs only the parameter names, keeping the login and hash out of the log.
          Log.d("APP", params.keySet().toString());
          return params;
        }
      };

      // We want always fresh responses:
      stringRequest.setShouldCache(false);

      //Adding the string request to the queue
      requestQueue.add(stringRequest);
    } catch (Exception e) {
      // Catches failures while building the queue or request, which are printed without a user
      // message.
      e.printStackTrace();
    }
  }

}
