/*
 * Lets a user pick their name from the user list stored in preferences and log in locally by
 * typing the matching PIN, with no server call. loadUsers parses the stored JSON into UserModel
 * objects and fills the spinner. The spinner's selection callback keeps the chosen id and PIN in
 * fields that onClick compares with the typed PIN. On a match it stores the logged-in flag and
 * user id and opens LoginActivity.
 */
package com.lorrivio.kuryr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.lorrivio.kuryr.Adapters.UsersAdapter;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Model.UserModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSelectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 means no user has been chosen yet, and onClick refuses to continue while it stays 0.
     */
    Integer selectedUserId = 0;
    String selectedPin = "";
    ArrayList<UserModel> users = new ArrayList<>();

    /**
     * A JSON error on any entry ends the loop, and the spinner then never gets an adapter, because
     * that code sits inside the same try. The "[]" default yields an empty spinner.
     */
    private void loadUsers(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String usersList = sharedPref.getString(Config.REST_USERS_LIST_JSON_STRING, "[]");
        try {
            JSONArray jsonArray = new JSONArray(usersList);
            // Only the number of users is logged, the list contains PINs
            Log.d("USERS", String.valueOf(jsonArray.length()));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject single = jsonArray.getJSONObject(i);
                UserModel user = new UserModel(single.getInt("user_id"), single.getString("name"), single.getString("pin"));
                users.add(user);
            }
            Spinner usersSpinner = findViewById(R.id.users_login_spinner);
            UsersAdapter spinnerUsersAdapter = new UsersAdapter(this, R.layout.single_spinner_users_login_item, users);
            usersSpinner.setAdapter(spinnerUsersAdapter);
            usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes users directly, because the adapter was built on this
                    // same list.
                    UserModel user = users.get(position);
                    setUserSelectedIdAndPin(user.getId(), user.getPin());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    showToast("Nebyl zvolen uživatel");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserSelectedIdAndPin(Integer id, String pin){
        selectedUserId = id;
        selectedPin = pin;
    }

    @Override
    public void onClick(View v) {
        Integer resId = v.getId();
        // This check runs before the view id is examined, so it guards every click routed here.
        if (selectedUserId == 0 || selectedPin.isEmpty()){
            showToast("Zvolte uživatele");
            return;
        }
        if (resId == R.id.buttonLogin) {
                EditText pin_input = findViewById(R.id.users_login_input_pin);
                // The comparison is exact, with no trimming, so a stray space makes the PIN fail.
                if (selectedPin.equals(pin_input.getText().toString())){
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(Config.IS_LOGGED_BOOL, true);
                    editor.putInt(Config.USER_ID, selectedUserId);
                    editor.apply();// Apply changes

                    // Clears the PIN field so that it is empty when the user comes back to this
                    // screen.
                    pin_input.setText("");
                    Intent intent = new Intent(UserSelectActivity.this, LoginActivity.class);
                    startActivity(intent);

                }else{
                    showToast("Nesprávný pin: " + pin_input.getText().toString());
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select);
        loadUsers();
        AppCompatButton loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showToast(String toastMsg){
        // Every message gets the same fixed prefix before it is shown.
        Toast.makeText(UserSelectActivity.this, "Toast: " + toastMsg, Toast.LENGTH_LONG).show();
    }
}
