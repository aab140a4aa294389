/*
 * Supplies the view factory for widget collections, building a RemoteViewAdapter from the
 * application context and the incoming intent.
 */
package change.com.puddl;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class RemoteService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewAdapter(getApplicationContext(), intent);
    }
}
