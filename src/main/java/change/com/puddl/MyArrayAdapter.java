/*
 * Adapts a list of strings into spinner rows inflated from spinner_item. Each row shows only the
 * part of its item before the first "~". A new row view is inflated on every call, and the
 * recycled convertView is ignored.
 */
package change.com.puddl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MyArrayAdapter extends ArrayAdapter<String> {
    Context c;

    public MyArrayAdapter(Context context,
                          int textViewResourceId) {
        super(context, textViewResourceId);
        c=context;

    }
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=inflater.inflate(R.layout.spinner_item, parent, false);
        String item = getItem(position);

        String n = item;
        // For example, "Work~abc" is shown as "Work". An item without "~" is shown whole.
        if(item.contains("~"))
            n = item.substring(0, item.indexOf("~"));

        TextView label=(TextView)row.findViewById(R.id.main_text);
        label.setText(n);
        return row;
    }
}
