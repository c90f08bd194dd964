/*
 * Handles clicks on the app's action bar and menu items, and prepares those menus for the current
 * user and language. startIntentById dispatches on the clicked item id. Some items start an
 * activity that is brought to the front through NEW_TASK and CLEAR_TOP; others check the network
 * and start an autologin UserRequest for a portal page, open a browser, log out, or toggle the UI
 * language. It stores the passed context in a field that showNoNetworkAlert and toggleLanguage
 * then use, so those two need a prior startIntentById call on the same instance. The static
 * setMenu, setContextMenu and setCourseletMenu work on an inflated menu view, hiding items the
 * user's groups or rights don't allow and setting translated titles.
 */
package de.renvino.webweaver.utility;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.CourseletInfoActivity;
import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.CourseletSettingsActivity;
import de.renvino.webweaver.CourseletStatusActivity;
import de.renvino.webweaver.DataStorageActivity;
import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.ForumActivity;
import de.renvino.webweaver.HelpActivity;
import de.renvino.webweaver.InformationActivity;
import de.renvino.webweaver.MessagesActivity;
import de.renvino.webweaver.MessengerActivity;
import de.renvino.webweaver.NewsActivity;
import de.renvino.webweaver.NotesActivity;
import de.renvino.webweaver.PhrasebookActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.SettingsActivity;
import de.renvino.webweaver.SoundTableActivity;
import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.StartBaseActivity;
import de.renvino.webweaver.TutorActivity;
import de.renvino.webweaver.VocabularyActivity;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.view.CustomMenuItem;

/**
 * ActionBarUtility class
 * <p/>
 * This class allows to start a new Activity with an Intent when a special
 * menu item from the actionbar was clicked.
 * <p/>
 * If the new Activity is already running it will be brought to the front.
 */
public class ActionbarUtility {

    /**
     * Assigned only by startIntentById, and read by showNoNetworkAlert and toggleLanguage.
     */
    private Context context;

    /**
     * This function creates a Intent to start a new Activity when a special menu
     * item was clicked.
     *
     * @param menuItemId The ID from the menu item, which was clicked.
     * @param context    The current context
     */
    public boolean startIntentById(int menuItemId, Context context) {
        // Stored first so that showNoNetworkAlert and toggleLanguage, called from the branches
        // below, use this caller's context.
        this.context = context;
        // Set by the simpler cases and started once after the switch, with NEW_TASK and CLEAR_TOP
        // but without the calledFromLoginScreen extra.
        Class<?> intentClass = null;

        // Returns true when an activity was started here, either directly or through intentClass.
        // It also returns true for news and data protection, even when no browser was found or the
        // network was down. It returns false for the portal request items, the debug share, the
        // language toggle, a logout without a session and unknown ids.
        switch (menuItemId) {
            case R.id.action_wall:
                // Portal pages need a connection; without one the user sees an alert instead of
                // the autologin request. Either way this case returns false.
                if (NetworkUtility.checkNetwork(context)) {
                    // Wall
                    UserRequest.getUrlForAutologinRequest("55.php", false).start(context);
                } else
                    showNoNetworkAlert();
                break;
            case R.id.action_messages: {
                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application context. CLEAR_TOP finishes the activities above an existing
                // instance, so that instance comes to the front instead of a new one being
                // stacked.
                Intent intent = new Intent(context, MessagesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This extra is set for messages, notes, forum, messenger, data storage, news and
                // settings, but not for the information item or the intentClass targets.
                intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(intent);
                return true;
            }
            case R.id.action_tasks:
                if (NetworkUtility.checkNetwork(context)) {
                    // Tasks
                    UserRequest.getUrlForAutologinRequest("/wws/105500.php", false).start(context);
                    break;
                } else
                    showNoNetworkAlert();
                break;
            case R.id.action_materials:
                if (NetworkUtility.checkNetwork(context)) {
                    // Materials
                    UserRequest.getUrlForAutologinRequest("/wws/materials.php", false).start(context);
                } else {
                    showNoNetworkAlert();
                }
                break;
            case R.id.action_notes: {
                Intent intent = new Intent(context, NotesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(intent);
                return true;
            }
            case R.id.action_forum: {
                Intent intent = new Intent(context, ForumActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(intent);
                return true;
            }
            case R.id.action_messenger: {
                Intent intent = new Intent(context, MessengerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(intent);
                return true;
            }
            case R.id.action_datastorage: {
                Intent intent = new Intent(context, DataStorageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(intent);
                return true;
            }
            case R.id.action_lektionen:
                intentClass = CourseletListActivity.class;
                break;
            case R.id.action_browser:
                if (NetworkUtility.checkNetwork(context)) {
                    UserRequest.getUrlForAutologinRequest("", false).start(context);
                } else {
                    showNoNetworkAlert();
                }
                break;
            case R.id.action_vocab:
                intentClass = VocabularyActivity.class;
                break;
            case R.id.action_phrase:
                intentClass = PhrasebookActivity.class;
                break;
            case R.id.action_mail:
                intentClass = EmailActivity.class;
                break;
            case R.id.action_lernweg:
                intentClass = CourseletStatusActivity.class;
                break;
            case R.id.action_tutor:
                intentClass = TutorActivity.class;
                break;
            case R.id.action_sound_table:
                intentClass = SoundTableActivity.class;
                break;
            case R.id.action_confirmation:
                if (NetworkUtility.checkNetwork(context)) {
                    UserRequest.getUrlForAutologinRequest("bestaetigung-app.php", true).start(context);
                } else {
                    showNoNetworkAlert();
                }
                break;
            case R.id.action_help:
                intentClass = HelpActivity.class;
                break;
            case R.id.action_logout:
                // A logout request is sent only while the stored session id is non-empty;
                // otherwise the case breaks and the method returns false.
                if (!LoginStore.getInstance(context).getSessionId().equals("")) {
                    UserRequest.logoutRequest().start(context);
                    return true;
                }
                break;
            case R.id.action_news:
                // The static flag chooses between viewing the news URL in an external app and
                // opening the in-app NewsActivity.
                if (StartAppActivity.OPEN_INFO_EXTERNALLY) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.news_url)));
                    try {
                        // If no installed app can handle the VIEW intent, the exception is
                        // swallowed and the click has no visible effect.
                        context.startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex) {
                    }
                } else {
                    Intent intent = new Intent(context, NewsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                    context.startActivity(intent);
                }
                return true;
            case R.id.action_debug_send_data:
                DebugHelper.getInstance().shareData(context);
                break;
            case R.id.action_information:
                Intent intent = new Intent(context, InformationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(context, SettingsActivity.class);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                settingsIntent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);
                context.startActivity(settingsIntent);
                return true;
            case R.id.action_info_courselets:
                intentClass = CourseletInfoActivity.class;
                break;
            case R.id.action_settings_courselets:
                intentClass = CourseletSettingsActivity.class;
                break;
            case R.id.action_deutsch:
                // Returns false after switching, so the caller treats the click as not handled.
                toggleLanguage();
                return false;
            case R.id.action_datenschutz:
                if (NetworkUtility.checkNetwork(context)) { // only open the data protection page when there is a connection
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_dataprotect_info)));
                    try {
                        context.startActivity(browser);
                    } catch (ActivityNotFoundException ex) {

                    }
                } else {
                    showNoNetworkAlert();
                }
                return true;
        }

        if (intentClass != null) {
            Intent intent = new Intent(context, intentClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public void showNoNetworkAlert() {
        // The message and button text use a translation when one exists and the bundled string
        // resource otherwise. The dialog is built on the context stored by the last
        // startIntentById call.
        new AlertDialog.Builder(context).setMessage(Translator.getOptionalTranslation("network_error", context.getString(R.string.NETWORK_Error))).setPositiveButton(Translator.getOptionalTranslation("alert_ok", context.getString(R.string.alert_ok)), null).create().show();

    }

    /**
     * Toggle the language of an activity and send an broadcast to notify other
     * activities
     */
    public void toggleLanguage() {
        SavedData sd = new SavedData(WebWeaverApplication.getContext());
        // Switches between German and the user's selected language. If "de" is active, it moves to
        // Translator.selectedLanguage (for example "en") and stores false; from any other language
        // it moves to "de" and stores true.
        String selectedLanguage = Translator.getCurrentLanguage();
        if (selectedLanguage.equals("de")) {
            selectedLanguage = Translator.selectedLanguage;
            sd.setSelectedDeutsch(false);
        } else {
            selectedLanguage = "de";
            sd.setSelectedDeutsch(true);
        }

        Translator.setCurrentLanguage(selectedLanguage);

        Intent localBroadcast = new Intent("language-changed");
        // Sent through LocalBroadcastManager, so only receivers registered with it inside this app
        // get the notice. It uses the context field, which startIntentById must have set.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localBroadcast);
    }

    private static boolean isFunctionAvailable(String function) {
        // True when the current user belongs to at least one group that offers the given function
        // name, such as files or forum.
        return !LoginStore.getInstance(null).getCurrentUser().getGroupListByFunction(function).isEmpty();
    }

    /**
     * Setup the global menu of the page
     *
     * @param view
     */
    public static void setMenu(View view) {

        // A null view leaves the menu untouched.
        if (view == null) {
            return;
        }
        View action_datastorage = view.findViewById(R.id.action_datastorage);

        // check if a user has group for the files
        if (!isFunctionAvailable("files")) {
            // Items here are only ever hidden, except tasks, which is made visible again when the
            // user has the tasks right. Other items keep whatever visibility the layout or an
            // earlier call gave them.
            action_datastorage.setVisibility(View.GONE);
        }

        View action_messenger = view.findViewById(R.id.action_messenger);
        if (!isFunctionAvailable("messenger")) {
            action_messenger.setVisibility(View.GONE);
        }

        View action_forum = view.findViewById(R.id.action_forum);
        // Forum, and messages below, are also hidden whenever the static
        // isBoardAndMessagesDisabled switch is set, regardless of the user's groups.
        if (!isFunctionAvailable("forum") || StartBaseActivity.isBoardAndMessagesDisabled) {
            action_forum.setVisibility(View.GONE);
        }

        View action_tasks = view.findViewById(R.id.action_tasks);
        if (!LoginStore.getInstance(null).getCurrentUser().hasUserRight("tasks")) {
            action_tasks.setVisibility(View.GONE);
        } else {
            action_tasks.setVisibility(View.VISIBLE);
        }

        View action_wall = view.findViewById(R.id.action_wall);
        if (!isFunctionAvailable("wall")) {
            action_wall.setVisibility(View.GONE);
        }

        View action_messages = view.findViewById(R.id.action_messages);
        if (!isFunctionAvailable("board") || StartBaseActivity.isBoardAndMessagesDisabled) {
            action_messages.setVisibility(View.GONE);
        }

        View action_notes = view.findViewById(R.id.action_notes);
        if (!isFunctionAvailable("notes")) {
            action_notes.setVisibility(View.GONE);
        }

        View action_news = view.findViewById(R.id.action_news);

        // The materials item is hidden for every user.
        view.findViewById(R.id.action_materials).setVisibility(View.GONE);

        View action_portal_browser = view.findViewById(R.id.action_browser);

        // debug only menu debug send data
        if (DebugHelper.isActive) {
            View debug_send_data = view.findViewById(R.id.action_debug_send_data);
            debug_send_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setup the items in the context menu
     *
     * @param view
     */
    public static void setContextMenu(View view) {

        // Each item is null-checked, so the same method serves layouts that lack any of these
        // entries.
        CustomMenuItem action_sound_table = (CustomMenuItem) view.findViewById(R.id.action_sound_table);
        if (action_sound_table != null)
            action_sound_table.setTitle(Translator.getTranslation("MENU_SOUND_TABLE"));

        CustomMenuItem action_contexthelp = (CustomMenuItem) view.findViewById(R.id.action_context_help);
        if (action_contexthelp != null)
            action_contexthelp.setTitle(Translator.getTranslation("MENU_CONTEXTHELP"));

        CustomMenuItem action_bookmark = (CustomMenuItem) view.findViewById(R.id.action_bookmark);
        if (action_bookmark != null)
            action_bookmark.setTitle(Translator.getTranslation("action_bookmark"));

    }

    public static void setCourseletMenu(View view) {
        CustomMenuItem otherLang = (CustomMenuItem) view.findViewById(R.id.action_deutsch);
        if (otherLang != null) {

            // When German is active, the item offers the other language and is titled in that
            // language; otherwise it offers German. It is made visible only when the selected
            // language is not German itself.
            if (Translator.getCurrentLanguage().equals("de")) {
                otherLang.setTitle(Translator.getTranslation("MENU_OTHER_LANG", Translator.selectedLanguage));
            } else {
                otherLang.setTitle(Translator.getTranslation("MENU_DEUTSCH"));
            }

            otherLang.setVisibility(View.GONE);
            if (!Translator.selectedLanguage.equals("de")) {
                otherLang.setVisibility(View.VISIBLE);
            }

        }

        CustomMenuItem action_sound_table = (CustomMenuItem) view.findViewById(R.id.action_sound_table);
        if (action_sound_table != null)
            action_sound_table.setTitle(Translator.getTranslation("MENU_SOUND_TABLE"));

        CustomMenuItem action_contexthelp = (CustomMenuItem) view.findViewById(R.id.action_context_help);
        if (action_contexthelp != null)
            action_contexthelp.setTitle(Translator.getTranslation("MENU_CONTEXTHELP"));


        CustomMenuItem lessonsItem = (CustomMenuItem) view.findViewById(R.id.action_lektionen);
        // Layouts without the lessons item stop here. Layouts that have it must contain every item
        // used below, because those are dereferenced without checks.
        if (lessonsItem == null) {
            return;
        }
        lessonsItem.setTitle(Translator.getTranslation("MENU_LEKTIONEN"));

        CustomMenuItem action_lernweg = (CustomMenuItem) view.findViewById(R.id.action_lernweg);
        action_lernweg.setTitle(Translator.getTranslation("MENU_EXERCISE"));

        CustomMenuItem action_tutor = (CustomMenuItem) view.findViewById(R.id.action_tutor);
        action_tutor.setTitle(Translator.getTranslation("MENU_TUTOR"));

        CustomMenuItem action_mail = (CustomMenuItem) view.findViewById(R.id.action_mail);
        action_mail.setTitle(Translator.getTranslation("MENU_MAIL"));

        CustomMenuItem action_vocab = (CustomMenuItem) view.findViewById(R.id.action_vocab);
        action_vocab.setTitle(Translator.getTranslation("MENU_VOCAB"));

        CustomMenuItem action_phrase = (CustomMenuItem) view.findViewById(R.id.action_phrase);
        action_phrase.setTitle(Translator.getTranslation("MENU_PHRASE"));

        CustomMenuItem action_portal_browser = (CustomMenuItem) view.findViewById(R.id.action_browser);
        action_portal_browser.setTitle(Translator.getTranslation("TITLE_BROWSER"));

        View action_dummy_phrase = view.findViewById(R.id.action_phrase);
        View action_dummy_vocab = view.findViewById(R.id.action_vocab);
        View action_dummy_sound_table = view.findViewById(R.id.action_sound_table);

        // Phrasebook, vocabulary and sound table receive titles above but are hidden in this menu.
        action_dummy_phrase.setVisibility(View.GONE);
        action_dummy_vocab.setVisibility(View.GONE);
        action_dummy_sound_table.setVisibility(View.GONE);

        if (DebugHelper.isActive) {
            View debug_send_data = view.findViewById(R.id.action_debug_send_data);
            debug_send_data.setVisibility(View.VISIBLE);
        }


        CustomMenuItem action_settings = (CustomMenuItem) view.findViewById(R.id.action_settings_courselets);
        action_settings.setTitle(Translator.getTranslation("MENU_SETTINGS"));

        CustomMenuItem action_help = (CustomMenuItem) view.findViewById(R.id.action_help);
        action_help.setTitle(Translator.getTranslation("MENU_HELP"));

        CustomMenuItem action_confirmation = (CustomMenuItem) view.findViewById(R.id.action_confirmation);
        action_confirmation.setTitle(Translator.getTranslation("MENU_CONFIRMATION_REQUEST"));

        CustomMenuItem action_logout = (CustomMenuItem) view.findViewById(R.id.action_logout);
        action_logout.setTitle(Translator.getTranslation("MENU_LOGOUT"));

        CustomMenuItem action_datenschutz = (CustomMenuItem) view.findViewById(R.id.action_datenschutz);
        // Falls back to the bundled string resource when no TITLE_DATAPROTECT translation exists.
        action_datenschutz.setTitle(Translator.getOptionalTranslation("TITLE_DATAPROTECT", WebWeaverApplication.getContext().getString(R.string.TITLE_DATAPROTECT)));

        view.findViewById(R.id.action_deutsch).setVisibility(View.GONE);

        CustomMenuItem action_info = (CustomMenuItem) view.findViewById(R.id.action_info_courselets);
        action_info.setTitle(Translator.getTranslation("MENU_INFO"));
    }

}
