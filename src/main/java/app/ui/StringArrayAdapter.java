/*
 * Spinner adapter over a list of strings. It uses spinner_header for the closed spinner and
 * spinner_item for drop-down entries, filling both through the spinner_text view. The list starts
 * null and must be supplied through setItems before the adapter is queried.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendador.cablemobile.dial3.R;

import java.util.ArrayList;

public class StringArrayAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList items;

    public StringArrayAdapter(Context context)
    {
        this.context = context;
        this.items = null;
    }

    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    public int getCount()
    {
        // Dereferences items directly, so it needs setItems to have been called first.
        return this.items.size();
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup)
    {
        if(view == null)
        {
            // Reuses a convert view when one is given and inflates only otherwise; items must be
            // CharSequence values, because they are cast for setText.
            view = LayoutInflater.from(this.context).inflate(R.layout.spinner_item, null);
        }
        ((TextView)view.findViewById(R.id.spinner_text)).setText((CharSequence)this.items.get(i));
        return view;
    }

    public Object getItem(int i)
    {
        return this.items.get(i);
    }

    public long getItemId(int i)
    {
        // Every item reports id 0.
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if(view == null)
        {
            // Same reuse rule as the drop-down view, but with the header layout shown while the
            // spinner is closed.
            view = LayoutInflater.from(this.context).inflate(R.layout.spinner_header, null);
        }
        ((TextView)view.findViewById(R.id.spinner_text)).setText((CharSequence)this.items.get(i));
        return view;
    }
}
