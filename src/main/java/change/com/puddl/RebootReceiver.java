/*
 * Starts NotifService with the "Reboot" action whenever this receiver gets a broadcast, so
 * reminders are rescheduled for tasks that are not completed.
 */
package change.com.puddl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, NotifService.class);
		serviceIntent.setAction("Reboot");
		context.startService(serviceIntent);
	}
}
