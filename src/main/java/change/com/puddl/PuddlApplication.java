package change.com.puddl;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Registers the Task subclass and connects Parse, with its local datastore, to the server named
 * in res/values/parse.xml.
 */
public class PuddlApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(Task.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
