/*
 * Main menu screen: it checks for a login, loads the courselet and structure definitions, fills a
 * grid of translated menu buttons and sends each tap to a target screen chosen by the button's
 * tag. On creation it starts a sync, wires the continue button and listens for the local
 * "structure-loaded" broadcast. Once the structure is not loading, either at once or when that
 * broadcast arrives, it may offer a one-time download of the first section. That download queues
 * the first section's unit courselets plus the help, info and badge courselets with the
 * CourseletLoader.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.adapter.MenuButtonContent;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the main menu
 *
 */
public class CourseletMenuActivity extends FunctionOverviewActivity
{
	/**
	 * Start or continue label; updateTranslations sets its text, so it must be found before
	 * updateTranslations runs.
	 */
	TextView continueButton;
	/**
	 * Recreated on every updateTranslations call, which reads the last courselet id from it.
	 */
	SavedData savedData;
	
	@Override
	public void setButtons()
	{
		// Starts an empty list; updateTranslations clears and fills it, so that method relies on
		// it existing.
		buttonList = new ArrayList<MenuButtonContent>();
		
		//check if user is logged in
		if (LoginStore.getInstance(CourseletMenuActivity.this).getCurrentLogin() == null)	
        {
            // Without a current login the definitions are not loaded and the app is restarted
            // instead.
            restartApp();
        }
        else
        {
            //load courselet and structure definitions
            CourseletJsonReader.getInstance().loadDefinition();
            StructureLoader.getInstance().loadDefinition();
        }
	
		
		
	}
	
	@Override
	public void updateTranslations()
	{
		super.updateTranslations();
		
		savedData = new SavedData(this);
		
        // An empty last courselet id means nothing was started yet, so the label says start.
        // Because equals is called on the literal, a null id does not throw and shows the continue
        // label.
        if("".equals(savedData.getLastCourseletId())){
            continueButton.setText(Translator.getTranslation("activity_courseletsection_start"));
        }else{
         	continueButton.setText(Translator.getTranslation("activity_courseletsection_continue"));
        }
        
        // Clearing first keeps repeated calls from piling up copies of the six entries.
        buttonList.clear();
        // The third argument becomes the tag that onClick switches on, so it must match one of its
        // cases.
        buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_LEKTIONEN"), R.drawable.mm_lektionen, "lektionen"));
        buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_EXERCISE"), R.drawable.mm_lernweg, "exercise"));
        buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_TUTOR"), R.drawable.mm_tutor, "tutor"));
        buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_MAIL"), R.drawable.mm_nachrichten, "mail"));
        buttonList.add(new MenuButtonContent(Translator.getTranslation("TITLE_BROWSER"), R.drawable.mm_browser, "browser"));
        buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_HELP"), R.drawable.mm_hilfe, "help"));
         
        
        // The adapter gets the refilled list and is told to redraw, so labels follow the current
        // language.
        menuImageAdapter.setButtonList(buttonList);
        menuImageAdapter.notifyDataSetChanged();
		
	}


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		updateAppCompat();
		
        CourseletLoader.getInstance(this).syncIfNeeded();
        
        continueButton = (TextView) findViewById(R.id.textContinue);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				continueLearning();
			}
		});
		
		// Runs only after continueButton is assigned, because it sets that view's text.
		updateTranslations();

        
        // Registered before the loading flag is checked, so a load that finishes right after the
        // check still reaches the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStructureLoadedReceiver, new IntentFilter("structure-loaded"));
        
        // While the structure loads, a spinner shows and the prompt waits for the broadcast;
        // otherwise the prompt is offered at once.
        if(StructureLoader.getInstance().isLoadingUpdate()){
        	Log.i("StructureLoader","isLoading");
        	showSpinner();
        }
        else {
        	Log.i("StructureLoader","is not loading");
        	askForDownload();
        }
        
    }
    
    @Override
	protected void onDestroy() {
    	// Removes the receiver registered in onCreate, so later broadcasts no longer reach this
    	// activity.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mStructureLoadedReceiver);
    	super.onDestroy();
	}
    
	/**
	 * Handles "structure-loaded": hides the spinner shown in onCreate, then offers the
	 * first-section download.
	 */
	BroadcastReceiver mStructureLoadedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
        	hideSpinner();
        	askForDownload();
        }
    };
    
    /**
     * Shows the download prompt at most once, tracked by a flag in the WebWeaver_Data preferences.
     */
    public void askForDownload() {
    	Log.i("MenuActivity","askForDownload");
    	SharedPreferences prefs = getSharedPreferences("WebWeaver_Data", MODE_PRIVATE);
    	if(!prefs.getBoolean("hasAskedForDownloadFirstSection", false)){
    		// The flag is stored before the dialog shows, so cancelling it also counts as asked.
    		prefs.edit().putBoolean("hasAskedForDownloadFirstSection", true).apply();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(Translator.getTranslation("download_first_section_on_first_start"))
	        	   .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
		      				// start download of first section
	        			   	downloadFirstSection();
	        		   }
	               })
	               .setNegativeButton(Translator.getTranslation("alert_cancel"), null) 
	               .create()
	               .show();
    	}
    }
    
    public void downloadFirstSection() {
    	// Only the first section is used. With a null or empty list a toast is shown and nothing
    	// is queued.
    	final List<CourseletSection> sectionArray = StructureLoader.getInstance().getSections();
    	if(sectionArray==null || sectionArray.size()==0){
    		Toast.makeText(this, Translator.getTranslation("download_not_possible"), Toast.LENGTH_LONG).show();
    		return;
    	}
        // Without Wi-Fi the user must confirm before the download starts; with Wi-Fi it starts
        // directly.
        if(checkWifiOnAndConnected()==false){
        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(Translator.getTranslation("download_section_without_wifi"))
	        	   .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
		      				// start download of first section
	        			   	performDownloadFirstSection(sectionArray.get(0));
	        		   }
	               })
	               .setNegativeButton(Translator.getTranslation("alert_cancel"), null) 
	               .create()
	               .show();
        }
        else{
        	performDownloadFirstSection(sectionArray.get(0));
        }
    }
    
    /**
     * Marks the section as loading, then queues courselets in order: unit courselets, help, info,
     * then each badge's courselets.
     */
    public void performDownloadFirstSection(CourseletSection section) {
        section.setLoading(true);
        final StructureLoader structureLoader = StructureLoader.getInstance();
        // The null test sits in the loop condition, so a null unit list, or a null courselet list,
        // just ends that loop.
        for(int i=0; section.getUnits()!=null && i<section.getUnits().size(); i++){
        	CourseletUnit unit = section.getUnits().get(i);
        	for(int j=0; unit.getCourselets()!=null && j<unit.getCourselets().size(); j++){
        		// Unit entries are looked up by id, so the StructureLoader's own Courselet object
        		// is queued.
        		Courselet courselet= structureLoader.getCourselet(unit.getCourselets().get(j).getId());
        		CourseletLoader.getInstance(this).addCourselet(courselet);
        	}
        	
        }
        if(StructureLoader.getInstance().getHelp()!=null) {
        	for(int i=0; i<StructureLoader.getInstance().getHelp().size(); i++){
        		Courselet courselet= StructureLoader.getInstance().getHelp().get(i);
        		CourseletLoader.getInstance(this).addCourselet(courselet);
        	}
        }
        if(StructureLoader.getInstance().getInfo()!=null) {
        	for(int i=0; i<StructureLoader.getInstance().getInfo().size(); i++){
        		Courselet courselet= StructureLoader.getInstance().getInfo().get(i);
        		CourseletLoader.getInstance(this).addCourselet(courselet);
        	}
        }
        // Unlike help and info, badges have no null check here: getBadges and each badge's
        // courselet list must be non-null.
        for(int i=0; i<StructureLoader.getInstance().getBadges().size(); i++){
        	Badge badge = StructureLoader.getInstance().getBadges().get(i);
        	for(int j=0; j<badge.getCourselets().size(); j++) {
        		CourseletLoader.getInstance(this).addCourselet(badge.getCourselets().get(j));
        	}
        }
        
    }

    /**
     * open the waiting screen to continue learning
     */
    public void continueLearning()
    {
        Intent intent = new Intent(this, WaitingActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        menu.findItem(R.id.action_bookmark).setTitle(Translator.getTranslation("action_bookmark"));
        fillMenuContent(menu);
        ActionbarUtility.setMenu(popupMenu);
        tintMainMenu(menu, false);

        return true;
    }

	/**
	 * Picks a target activity from the view's String tag. The browser tag starts an auto-login URL
	 * request instead; an unknown tag does nothing. A null tag makes the switch throw a
	 * NullPointerException.
	 */
	@Override
    public void onClick(View view)
    {
        Class newClass = null;
        String tag = (String)view.getTag();

        switch (tag)
        {
            case "lektionen":
                newClass = CourseletListActivity.class;
                break;

            case "exercise":
                newClass = CourseletStatusActivity.class;
                break;

            case "tutor":
                newClass = TutorActivity.class;
                break;

            case "mail":
                newClass = EmailActivity.class;
                break;

            case "browser":
                // The request is started with this activity as context; no activity is opened
                // here.
                UserRequest request = UserRequest.getUrlForAutologinRequest("", false);
                request.start(this);
                break;

            case "help":
                newClass = HelpActivity.class;
                break;

            case "settings":
                newClass = CourseletSettingsActivity.class;
                break;

            case "vocab":
                newClass = VocabularyActivity.class;
                break;

            case "lauttabelle":
                newClass = SoundTableActivity.class;
                break;

            case "phrase":
                newClass = PhrasebookActivity.class;
                break;

            default:
                break;
        }

        if (newClass != null)
        {
            Intent intent = new Intent(this, newClass);
            // With CLEAR_TOP, if the target already runs in the task, the activities above it are
            // closed rather than stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
