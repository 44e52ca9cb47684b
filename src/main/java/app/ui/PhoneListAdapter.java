/*
 * Lists a contact's phone numbers and places a call when a row is tapped, either directly or
 * through a confirmation dialog depending on the call_dialog preference. Each row shows an entry's
 * label and number, and entries that are null or have an empty number are bound as hidden rows.
 * The label given to the constructor is shared by all rows and is passed to the confirmation
 * dialog as the display name.
 */
package app.ui;

import app.model.PhoneEntry;

import app.phone.PhoneNumberFormatter;
import app.phone.Preferences;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PhoneListAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final String label;
    private final ArrayList items;

    public PhoneListAdapter(Activity activity, ArrayList<PhoneEntry> items, String label) {
        this.activity = activity;
        this.items = items;
        this.label = label;
    }

    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindNumber((NumberHolder) viewHolder, position);
    }

    public void bindNumber(NumberHolder holder, final int position) {
        // Null entries and entries with an empty number collapse their row with GONE and return
        // before any listener is set.
        if (this.items.get(position) == null || ((PhoneEntry) this.items.get(position)).getNumber().equals("")) {
            holder.root.setVisibility(View.GONE);
            return;
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dashes are removed before formatting, so "090-1234-5678" becomes "09012345678".
                // The number then passes through stripCountryPrefix and formatWithLocalPrefix.
                String number = PhoneNumberFormatter.formatWithLocalPrefix(PhoneNumberFormatter.stripCountryPrefix(((PhoneEntry) PhoneListAdapter.this.items.get(position)).getNumber().replace("-", "")), true);
                // Uri.encode escapes characters such as '#' or '+' so they stay part of the number
                // in the tel: URI.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Preferences.getBoolean("call_dialog")) {
                    BasePermissionActivity.showStationConfirmDialog(PhoneListAdapter.this.activity, intent, number, PhoneListAdapter.this.label);
                } else if (BasePermissionActivity.hasPhonePermission()) {
                    PhoneListAdapter.this.activity.startActivity(intent);
                } else {
                    // Without phone permission nothing is dialed; a permission request with code 1
                    // is made instead.
                    BasePermissionActivity.requestAllPermissions(1);
                }
            }
        });
        holder.labelText.setText(((PhoneEntry) this.items.get(position)).getLabel());
        holder.numberText.setText(((PhoneEntry) this.items.get(position)).getNumber());
        // Restores visibility, because a recycled holder may have been hidden by an earlier empty
        // entry.
        holder.root.setVisibility(View.VISIBLE);
    }

    public NumberHolder onCreateViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_phone_entry, parent, false);
        return new NumberHolder(itemView);
    }

    public class NumberHolder extends RecyclerView.ViewHolder {
        final LinearLayout root;
        final TextView labelText;
        final TextView numberText;

        private NumberHolder(View view) {
            super(view);
            this.root = (LinearLayout) view.findViewById( R.id.contact_phone_entry_layout);
            this.labelText = (TextView) this.root.findViewById(R.id.label_text);
            this.numberText = (TextView) this.root.findViewById(R.id.number_text);
        }
    }
}
