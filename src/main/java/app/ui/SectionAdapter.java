/*
 * Renders section header rows for a list of Contact items, one header per item, showing each
 * item's section label. Items without a label collapse their header, and every header except the
 * last shows a separator. getSectionIndex maps a position to the header position stored on that
 * contact.
 */
package app.ui;

import app.model.Contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.cablemobile.dial3.R;

import java.util.ArrayList;

public class SectionAdapter extends RecyclerView.Adapter {
    private final ArrayList items;

    public SectionAdapter(ArrayList items) {
        this.items = items;
    }

    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHeader((HeaderHolder) viewHolder, position);
    }

    public int getSectionIndex(int position) {
        // Reads the stored header position directly; the position must lie within the list.
        return ((Contact)this.items.get(position)).getHeaderPosition();
    }

    public void bindHeader(HeaderHolder holder, int position) {
        String title = ((Contact)this.items.get(position)).getSectionLabel();
        // A null or empty label hides the whole header with GONE, including the separator inside
        // it.
        if (title == null || title.equals("")) {
            holder.root.setVisibility(View.GONE);
        } else {
            holder.root.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
        }
        // Only the final position hides its separator: with 5 items, position 4 has none and
        // positions 0 to 3 each show one.
        if (position == this.items.size() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    public HeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_section_header, parent, false));
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView separator;
        final LinearLayout root;
        final TextView titleText;

        private HeaderHolder(View view) {
            super(view);
            this.root = (LinearLayout) view.findViewById( R.id.contact_section_header_layout);
            this.titleText = (TextView) this.root.findViewById(R.id.title_text);
            this.separator = (TextView) this.root.findViewById(R.id.separator_text);
        }
    }
}
