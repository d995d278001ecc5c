/*
 * Feeds a spinner of users, showing only each user's name both in the closed spinner and in its
 * drop-down list, using the same row layout.
 */
package com.lorrivio.kuryr.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrivio.kuryr.Model.UserModel;
import com.lorrivio.kuryr.R;

import java.util.ArrayList;

public class UsersAdapter extends ArrayAdapter<UserModel> {
    private Activity context;
    private ArrayList<UserModel> data;

    public UsersAdapter(Activity context, int layoutResourceId, ArrayList<UserModel> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
    }

    /**
     * Uses no holder, so the label is looked up on each call; a null user or a missing label
     * leaves a recycled row's old text in place.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Inflating against the parent without attaching applies the parent's layout
            // parameters to the row.
            convertView = context.getLayoutInflater().inflate(R.layout.single_spinner_users_login_item, parent, false);
        }

        // The local name shadows the field, hence this.data.
        UserModel data = this.data.get(position);

        if(data != null) {
            TextView nameLabel = convertView.findViewById(R.id.users_login_name);
            if(nameLabel != null) {
                nameLabel.setText(data.getName());
            }
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderUsers usersHolder = null;

        if (convertView == null) {
            usersHolder = new ViewHolderUsers();

            convertView = context.getLayoutInflater().inflate(R.layout.single_spinner_users_login_item, null);
            usersHolder.nameView = convertView.findViewById(R.id.users_login_name);

            convertView.setTag(usersHolder);

        } else {
            // getDropDownView sets no tag, so this cast works only for views first built by
            // getView.
            usersHolder = (ViewHolderUsers)convertView.getTag();
        }

        UserModel userListItem = data.get(position);

        usersHolder.nameView.setText(userListItem.getName());

        return convertView;
    }

}
