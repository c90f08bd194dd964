/*
 * Statistics screen: it shows the status fragment, asks for a progress sync on creation, and
 * handles notification intents that can also open the results or the marked courses list. On
 * creation it clears all of this app's notifications. The spinner is hidden when the local
 * "BROADCAST_DELETE_FINISHED" broadcast arrives, and that receiver is removed in onDestroy. On
 * back navigation the toolbar title is set from the back stack depth.
 */
package de.renvino.webweaver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.fragments.FragmentCourseletMarkedList;
import de.renvino.webweaver.fragments.FragmentCourseletResults;
import de.renvino.webweaver.fragments.FragmentCourseletStatus;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;
import de.renvino.webweaver.utility.Translator;

/**
 * Dieses Activity zeigt die Statistik an
 *
 */
public class CourseletStatusActivity extends CourseletMasterActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courseletstatus);
        updateBackActivity();

        // A recreated screen gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.frameContent, new FragmentCourseletStatus(), "Status")
                    .commit();
        }
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeleteFinishedReceiver, new IntentFilter("BROADCAST_DELETE_FINISHED"));

		CourseletLoader.getInstance(this).syncProgress();

        // The launching intent may come from a notification; a recreated screen has handled it.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, including the one that may have opened
		// this screen.
		notificationManager.cancelAll();
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
        super.onNewIntent(intent);
        // Intents delivered to a running instance are handled the same way as the one that
        // launched it.
        handleIntent(intent);
	}

    /**
     * handle incoming intents (from notifications)
     */
    public void handleIntent(Intent intent)
    {
		// A missing extra, or a value of zero or less, does nothing. The three known actions each
		// request a progress sync, and two of them also open a list.
		if(intent.hasExtra("EXTRA_NOTIFICATION_ACTION") ){
			int action = intent.getIntExtra("EXTRA_NOTIFICATION_ACTION",0);
			if ( action> 0 ) {
				showSpinner();
				switch (action) {
					case MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_REFRESH:
						CourseletLoader.getInstance(CourseletStatusActivity.this).syncProgress();
						break;
					case MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_RESULTS:
						CourseletLoader.getInstance(CourseletStatusActivity.this).syncProgress();
						openResults();
						break;
					case MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_MY_COURSES:
						CourseletLoader.getInstance(CourseletStatusActivity.this).syncProgress();
						openMyCourses();
						break;
				}
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        setToolbarTitleKey("MENU_EXERCISE");

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed()
    {
        // The title is chosen from the depth before popping: under two entries the status title,
        // otherwise the my courses title.
        if (getFragmentManager().getBackStackEntryCount() < 2)
        {
            setToolbarTitleKey("MENU_EXERCISE");
        }
        else
        {
            setToolbarTitleKey("title_my_courses");
        }

        super.onBackPressed();
    }


    /**
     * open result list
     */
    public void openResults()
    {
        String title = Translator.getTranslation("title_my_results");
        setToolbarTitle(title);

        // Added on top of the status fragment with a back stack entry, so back returns to it; both
        // lists use the tag "Results".
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, new FragmentCourseletResults(), "Results")
                .addToBackStack(null)
                .commit();
    }
    
    /**
     * open list of marked courses
     */
    public void openMyCourses()
    {
        String title = Translator.getTranslation("title_my_courses");
        setToolbarTitle(title);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, new FragmentCourseletMarkedList(), "Results")
                .addToBackStack(null)
                .commit();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeleteFinishedReceiver);
    }
    
    /**
     * Hides the spinner when the delete-finished broadcast arrives.
     */
    BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            hideSpinner();
        }
    };
}
