/*
 * Shows a list of Contact items for a ContactListFragment, one row per item, and opens a
 * ContactDetailFragment through the host when a row is tapped. bindItem sets the name and shows a
 * badge with the header text only for items that have a header. It also installs a click handler
 * that ignores taps arriving within a second of the last accepted one. The list must hold Contact
 * objects, since each access casts to Contact.
 */
package app.ui;

import app.model.Contact;

import app.contact.ContactDetailFragment;
import app.contact.ContactListFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendador.cablemobile.dial3.R;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter
{

    Context context;
    ArrayList items;
    ContactListFragment host;

    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds. It is shared by every row, so
     * rapid taps on different rows are also suppressed.
     */
    private long lastClickTime=0;

    public ItemListAdapter(Context context, ContactListFragment host, ArrayList items)
    {
        this.context = context;
        this.host = host;
        this.items = items;
    }

    public int getItemCount()
    {
        // A null list shows as empty rather than failing.
        if(this.items != null)
        {
            return this.items.size();
        }
        return 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        this.bindItem((ItemHolder) viewHolder, position);
    }

    public void bindItem(final ItemHolder holder, final int position)
    {
        holder.root.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // An accepted tap at 5000 ms blocks taps until 6000 ms: a tap at 5600 returns
                // here, while one at 6100 goes through.
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Fragment fragment = new ContactDetailFragment();
                Bundle bundle = new Bundle();
                // The host learns the selected position before the detail fragment is shown; the
                // fragment receives the contact's id and name as the "id" and "name" arguments.
                host.setSelectedPosition(position);
                bundle.putInt("id", ((Contact)items.get(position)).getId());
                bundle.putString("name", ((Contact)items.get(position)).getName());
                fragment.setArguments(bundle);
                host.showFragment(fragment);
            }
        });

        holder.nameText.setText(((Contact)this.items.get(position)).getName());
        if(((Contact)this.items.get(position)).hasHeader())
        {
            holder.badge.setVisibility(View.VISIBLE);
            // Clears any click listener on the badge so it does not react to taps.
            holder.badge.setOnClickListener(null);
            holder.detailText.setText(((Contact)this.items.get(position)).getHeader());
        }
        else
        {
            holder.badge.setVisibility(View.GONE);
        }
    }

    /**
     * One layout serves every row, whatever the view type.
     */
    public ItemHolder onCreateViewHolder(ViewGroup viewgroup, int viewType)
    {
        // Inflated against the RecyclerView without attaching, so the row's layout parameters come
        // from its parent.
        return new ItemHolder(LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.item_contact, viewgroup, false));
    }

    public class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView detailText;
        LinearLayout root;
        TextView nameText;
        RelativeLayout badge;
        View spacer;

        public ItemHolder(View view)
        {
            super(view);
            this.root = (LinearLayout)view.findViewById( R.id.contact_outer_layout);
            this.badge = (RelativeLayout)view.findViewById( R.id.contact_info_layout);
            // Both text views are looked up under root, so they must sit inside
            // contact_outer_layout.
            this.detailText = (TextView)this.root.findViewById(R.id.detail_text);
            this.nameText = (TextView)this.root.findViewById(R.id.name_text);
            this.spacer = this.root.findViewById( R.id.contact_number_spacer);
        }


    }
}
