/*
 * Saves Parse objects according to network state. When a network is connected, the save runs in
 * the background right away. Otherwise the object is pinned locally and a saveEventually is queued
 * so it syncs later.
 */
package change.com.puddl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class MyUtils {
    private Context c;

    public MyUtils(Context con) {
        c = con;
    }

    public void saveObject(ParseObject po) {
        if (isConnected()) po.saveInBackground();
        else {
            // A ParseUser is never pinned here. It only gets the queued saveEventually.
            if (!(po instanceof ParseUser)) po.pinInBackground();
            po.saveEventually();
        }
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            return true;
        else
            return false;
    }
}
