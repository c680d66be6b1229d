/*
 * Shows contacts in a RecyclerView, each row with a name, a phone number and a selection checkbox.
 * Each row is built by createContactHolder and filled by bindContactHolder. Ticking a box writes
 * the selected flag straight onto the UserContacts object in the list given to the constructor, so
 * the caller reads selections from that same list.
 */
package com.dralelor.chatapp.chatapplication.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.model.UserContacts;

import java.util.ArrayList;

public class ContactListAdapter extends RecyclerView.Adapter {

    private ArrayList<UserContacts> contactList;
    Activity activity;

    public ContactListAdapter(ArrayList<UserContacts> contactList, Activity act) {
        this.contactList = contactList;

        activity = act;

    }



    @Override
    public int getItemCount() {
        return contactList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContactHolder((ContactViewHolder) holder, position);
    }

    public void bindContactHolder(final ContactViewHolder holder, final int position) {

        UserContacts contact = contactList.get(position);
        holder.nameText.setText(contact.getUser_name());
        holder.phoneText.setText(contact.getPhonenumber());
        // Rows are recycled, so the checkbox state is reset from the model on every bind;
        // otherwise a reused row would show the previous contact's tick.
        holder.selectedBox.setChecked(contactList.get(position).isSelected());
        holder.selectedBox.setTag(contactList.get(position));

        // A new listener replaces the old one on each bind, so a recycled row writes to the
        // contact it now shows, using the position captured at bind time.
        holder.selectedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click arrives after the checkbox toggles, so isChecked() is already the new
                // state.
                if (((CheckBox) v).isChecked()) {
                    UserContacts contact = contactList.get(position);
                    contact.setSelected(true);

                } else {
                    UserContacts contact = contactList.get(position);
                    contact.setSelected(false);

                }
            }
        });

    }

    public ContactViewHolder createContactHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list, parent, false);
        return new ContactViewHolder(v);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView phoneText;
        CheckBox selectedBox;

        public ContactViewHolder(View itemView) {
            super(itemView);


            nameText = (TextView) itemView.findViewById(R.id.user_name);
            phoneText = (TextView) itemView.findViewById(R.id.user_phone);
            selectedBox = (CheckBox) itemView.findViewById(R.id.chkSelected);
        }


    }
}
