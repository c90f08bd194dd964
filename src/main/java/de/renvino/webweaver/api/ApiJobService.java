/*
 * Runs one background message check per scheduled job. It listens on a local broadcast for the
 * quick-message result and starts MessengerDataLoader.checkActions. When a result arrives, or when
 * no check was started, it unregisters, finishes the job and has ApiHandler schedule the next one.
 */
package de.renvino.webweaver.api;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.messenger.MessengerDataLoader;

public class ApiJobService extends JobService {

    JobParameters parameters = null;
    /**
     * Only onAnyResult acts: success or failure alike ends the run.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
        }

        @Override
        public void onFailed(Intent intent) {
        }

        @Override
        public void onAnyResult(Intent intent) {
            reportJobFinished();
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {

        parameters = params;

        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mApiReceiver,
                new IntentFilter("ACTION_READ_QUICK_MESSAGES"));

        // A false return ends the job at once, rather than waiting for a broadcast.
        if (!MessengerDataLoader.checkActions(this.getApplicationContext())) {
            reportJobFinished();
        }

        // true keeps the job running until reportJobFinished calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the system not to reschedule a job stopped early.
        return false;
    }

    private void reportJobFinished() {
        // Each run registers its own receiver, so it is released once the run ends.
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .unregisterReceiver(mApiReceiver);
        jobFinished(parameters, false);
        // The flag has to be cleared first, or startMessageService would not schedule the next
        // job.
        ApiHandler.setRunningBackground(false);

        ApiHandler.startMessageService(this.getApplicationContext());
    }

}
