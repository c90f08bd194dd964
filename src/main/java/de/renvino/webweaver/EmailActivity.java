/*
 * Shows the signed-in user's mail. The screen has a folder spinner, a list of stored mails for the
 * chosen folder, a display fragment for one mail and a compose fragment for new mails and replies.
 * Requests are started here, and onApiSuccess branches on the intent action of each result. The
 * folder and mail lists are then re-read from DataSource, filtered by the current login. Folder
 * loading drives mail loading: updateFolders selects the inbox, which sets currentFolder and leads
 * to getMails, and getMails falls back to getFolders while no folder is chosen. The floating
 * button, the toolbar title and the two fragment fields track which view is on top, and
 * onBackPressed resets them as fragments are popped.
 */
package de.renvino.webweaver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.renvino.webweaver.adapter.EmailAdapter;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.MailFolder;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.datastorage.DownloadFile;
import de.renvino.webweaver.fragments.FragmentEmailCompose;
import de.renvino.webweaver.fragments.FragmentEmailDisplay;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.interfaces.DownloadFileInterface;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives item clicks from the mail list, selections from both spinners and the completion of
 * file downloads, and overrides the base activity's API callbacks.
 */
public class EmailActivity extends CourseletMasterActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, DownloadFileInterface {

    /**
     * Boolean intent extra; when it is true, onCreate opens the compose view at once and then
     * clears the extra.
     */
    public static String KEY_START_WITH_COMPOSE = "start_with_compose";
    /**
     * Request codes written to action when a folder or mail request starts.
     */
    final private static int ACTION_GET_FOLDERS = 1;
    final private static int ACTION_GET_MAILS = 2;
    final private static int ACTION_SEND_MAIL = 3;
    final private static int ACTION_GET_USERS = 4;
    /**
     * Backing list of contactAdapter. A new compose fragment receives it as its recipient list
     * unless it is a reply.
     */
    List<User> contacts = new ArrayList<>();
    /**
     * Initial list handed to EmailAdapter; updateMails later gives the adapter filteredMails
     * instead.
     */
    List<Email> emails = new ArrayList<>();
    /**
     * Mails of currentFolder as last read from storage, in display order; null until the first
     * updateMails, which openPosition checks.
     */
    List<Email> filteredMails;
    Email currentEmail;
    /**
     * Whether currentEmail was unread before it was opened; onApiFailed uses this to mark it
     * unread again.
     */
    boolean currentEmailUnread;
    /**
     * Folder whose mails are listed, set by the folder spinner or by updateFolders choosing the
     * inbox; nothing here resets it to null.
     */
    MailFolder currentFolder;
    List<MailFolder> folders = new ArrayList<>();
    EmailAdapter emailAdapter;
    /**
     * Non-null while that fragment is on screen; onBackPressed nulls them as they are popped, and
     * composeMail reads them to choose between a reply and a new mail and what the button does.
     */
    FragmentEmailDisplay fragmentEmailDisplay;
    FragmentEmailCompose fragmentEmailCompose;
    ArrayAdapter<MailFolder> folderAdapter;
    ArrayAdapter<User> contactAdapter;
    FloatingActionButton floatingActionButton;
    ListView listEmails;
    SwipeRefreshLayout swipeRefreshLayout;
    Spinner spinnerContact;
    Spinner spinnerFolder;
    TextView textIntro;
    int action = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        updateBackActivity();
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        spinnerContact = findViewById(R.id.spinnerSender);
        spinnerFolder = findViewById(R.id.spinnerFolder);
        listEmails = findViewById(R.id.list_messages);

        spinnerFolder.setOnItemSelectedListener(this);
        spinnerContact.setOnItemSelectedListener(this);

        // Disabled; the list it shows is the single moderator entry built by updateUserList.
        spinnerContact.setEnabled(false);

        // folder adapter
        folderAdapter = new ArrayAdapter<MailFolder>(this, R.layout.spinner_selected_item, new ArrayList<MailFolder>());
        folderAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerFolder.setAdapter(folderAdapter);

        // contact adapter
        contactAdapter = new ArrayAdapter<User>(this, R.layout.spinner_inactive, contacts);
        contactAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerContact.setAdapter(contactAdapter);

        // email adapter
        emailAdapter = new EmailAdapter(this, emails);
        // Clicks reported by the adapter's own views take the same route as ListView clicks in
        // onItemClick.
        emailAdapter.setItemClickInterface(new CourseletItemClickInterface() {
            @Override
            public void onItemClick(final int position) {
                openPosition(position);
            }
        });

        // mail list
        listEmails.setAdapter(emailAdapter);
        listEmails.setOnItemClickListener(this);

        // stored folders, read once the mail list's adapter is set: selecting the stored inbox lists its mails
        updateFolders();

        // floating action button
        floatingActionButton = findViewById(R.id.buttonComposeMail);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                composeMail();
            }
        });

        // listen for refresh events
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMails();
            }
        });

        // prepare to show intro text
        textIntro = findViewById(R.id.textIntro);
        ((ViewManager) textIntro.getParent()).removeView(textIntro);
        // The intro text is moved out of the layout and into the list as a footer, which needs
        // AbsListView.LayoutParams. As a footer its position equals the mail count, which
        // openPosition ignores.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        textIntro.setLayoutParams(layoutParams);
        textIntro.setText(Translator.getTranslation("email_info_text"));
        listEmails.addFooterView(textIntro);

        // load folders and contacts
        getFolders();
        updateUserList();

        // start new email compose?
        boolean startWithCompose = getIntent().getBooleanExtra(KEY_START_WITH_COMPOSE, false);
        if (startWithCompose) {
            composeMail();
            // Clearing the extra keeps a later onCreate with the same intent from opening compose
            // again.
            getIntent().putExtra(KEY_START_WITH_COMPOSE, false);
        }

        // show root layout
        findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);

        // update translations
        updateTranslations();

        //cancel notifications
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications of the app are removed once the mail screen opens.
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        this.translateTextView(R.id.labelSender, "email_filter_from_label");
        this.translateTextView(R.id.labelFolder, "email_filter_folder_label");
        this.translateTextView(R.id.labelSubject, "email_list_subject_label");
        this.translateTextView(R.id.labelDate, "email_list_date_label");
        // Redraws the folder spinner so its item text is rebuilt.
        folderAdapter.notifyDataSetChanged();
        textIntro.setText(Translator.getTranslation("email_info_text"));
    }

    @Override
    public void onBackPressed() {
        // super pops the top fragment. When both fields are set, compose was the top one, so the
        // checks below test compose first.
        super.onBackPressed();

        // restore title and button for the view that is shown again
        if (fragmentEmailCompose != null) {
            fragmentEmailCompose = null;

            if (fragmentEmailDisplay != null) {
                setToolbarTitleKey("email_read");
                floatingActionButton.setImageResource(R.drawable.ic_reply_white_36dp);
            } else {
                floatingActionButton.setImageResource(R.drawable.filestorage_iconedit);
                setToolbarTitleKey("MENU_MAIL");
            }

        } else if (fragmentEmailDisplay != null) {
            fragmentEmailDisplay = null;
            floatingActionButton.setImageResource(R.drawable.filestorage_iconedit);
            setToolbarTitleKey("MENU_MAIL");
        }

        // hide keyboard
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu_courselets, menu);
        this.setToolbarTitleKey("MENU_MAIL");
        return super.onCreateOptionsMenu(menu);
    }

    /* contacts */
    public void updateUserList() {
        // The adapter's own list is cleared and refilled rather than replaced, because a new list
        // would leave contactAdapter showing the old one.
        this.contacts.clear();
        final User contact = new User();
        contact.setName(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));
        contact.setLogin(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN"));
        this.contacts.add(contact);
        contactAdapter.notifyDataSetChanged();
    }
    /* folders */

    public void getFolders() {
        this.showSpinner();
        this.action = ACTION_GET_FOLDERS;
        EmailRequest.getFoldersRequest().start(this);
    }

    public void getMails() {
        this.showSpinner();
        this.action = ACTION_GET_MAILS;
        // Without a folder there is no folder id to ask for, so the folder request is sent
        // instead, and its success handler calls getMails again once a folder is set.
        if (currentFolder == null) {
            getFolders();
            return;
        }

        // Stored mails are shown at once; the response to the request below refreshes them through
        // updateMails.
        updateMails();
        EmailRequest.getEmailsRequest(currentFolder.getFolderId()).start(this);
    }

    public void composeMail() {
        // The network check comes before both sending and opening the compose view.
        if (!NetworkUtility.checkNetwork(this)) {
            Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
            return;
        }
        // While compose is open the button sends the draft instead of opening another fragment; a
        // successful send pops compose in onApiSuccess.
        if (fragmentEmailCompose != null) {
            fragmentEmailCompose.sendMail();
        } else {
            fragmentEmailCompose = new FragmentEmailCompose();
            fragmentEmailCompose.setContacts(this.contacts);
            // Replying from an open mail prefills subject and body and replaces the recipients
            // with the sender alone; otherwise the recipients are the moderator list from
            // updateUserList.
            if (fragmentEmailDisplay != null && fragmentEmailDisplay.getEmail() != null) {

                // pass email content and contact to compose fragment
                fragmentEmailCompose.setAnswerSubject(fragmentEmailDisplay.getEmail().getSubject());
                fragmentEmailCompose.setAnswerText(fragmentEmailDisplay.getEmail().getBody());
                List<User> tempContacts = new ArrayList<>();
                User user = new User();
                user.setLogin(fragmentEmailDisplay.getEmail().getFromAddress());
                user.setName(fragmentEmailDisplay.getEmail().getFromName());
                tempContacts.add(user);
                fragmentEmailCompose.setContacts(tempContacts);
                this.setToolbarTitleKey("email_reply");

            } else {
                this.setToolbarTitleKey("email_compose");

            }
            floatingActionButton.setImageResource(R.drawable.ic_send_white_36dp);
            // The fragment is added over the current view rather than replacing it, and goes on
            // the back stack so Back removes it.
            getFragmentManager().beginTransaction().
                    setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out).
                    add(R.id.frameContent, this.fragmentEmailCompose, "Compose").
                    addToBackStack(null).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.openPosition(position);
    }

    private void openPosition(int position) {
        // Positions past the mails are ignored. With 3 mails, a tap on the footer gives position
        // 3, fails 3 < 3 and does nothing.
        if (filteredMails != null && position < filteredMails.size()) {
            currentEmail = filteredMails.get(position);

            // The unread flag is cleared locally before the server answers; the old value stays in
            // currentEmailUnread for onApiFailed.
            currentEmailUnread = currentEmail.getUnread();
            currentEmail.setUnread(false);
            emailAdapter.notifyDataSetChanged();

            // One display fragment instance is reused across openings, and only its mail is
            // swapped.
            if (fragmentEmailDisplay == null) {
                fragmentEmailDisplay = new FragmentEmailDisplay();
            }
            floatingActionButton.setImageResource(R.drawable.ic_reply_white_36dp);
            fragmentEmailDisplay.setEmail(currentEmail);
            setToolbarTitleKey("email_read");

            getFragmentManager().beginTransaction().
                    setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out).
                    add(R.id.frameContent, fragmentEmailDisplay, "Units").
                    addToBackStack(null).commit();

            // The full mail is fetched only when the stored body is null or empty, the mail was
            // unread or it has attachments, and only while a folder is current, since its id is
            // part of the request.
            if (currentFolder != null && (currentEmail.getBody() == null || currentEmail.getBody().isEmpty() || currentEmailUnread || currentEmail.getHasAttachment())) {
                EmailRequest.readEmailRequest(currentEmail.getId(), currentFolder.getFolderId(), currentEmail.getMessageId()).start(this);
            }
        }
    }

    public void updateMails() {
        if (currentFolder == null) {
            getFolders();
            return;
        }
        // Reads the mails of the selected folder for the current login, newest first. For folder
        // id 7 the clause becomes folderId = '7' AND user = the escaped login, because
        // sqlEscapeString quotes the value. The raw List cast only relabels the element type.
        filteredMails = (List<Email>) (List) DataSource.readList(Email.class.getSimpleName(), "folderId = " + DatabaseUtils.sqlEscapeString(String.valueOf(currentFolder.getFolderId())) + " AND user = '" + LoginStore.getCurrentLoginEscaped() + "' ORDER BY date DESC");
        // This cast needs readList to return an ArrayList; otherwise a ClassCastException is
        // thrown.
        emailAdapter.setEmails((ArrayList<Email>) filteredMails);
        emailAdapter.notifyDataSetChanged();
    }

    /* selection change listeners */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners report here. Only the folder spinner's position is looked up in the
        // folder adapter.
        if (parent == spinnerFolder && position < folderAdapter.getCount()) {
            currentFolder = folderAdapter.getItem(position);
            // Each folder selection shows that folder's stored mails and requests fresh ones.
            getMails();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        // The mail actions are registered on top of the base filter; onApiSuccess branches on
        // these same names.
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_GET_EMAIL_FOLDERS");
        intentFilter.addAction("ACTION_GET_EMAILS");
        intentFilter.addAction("ACTION_READ_EMAIL");
        intentFilter.addAction("ACTION_SEND_EMAIL");
        intentFilter.addAction("ACTION_EXPORT_SESSION_FILE_EMAIL");
        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        super.onApiSuccess(intent);
        this.hideSpinner();
        // Any success stops both the progress spinner and a running pull-to-refresh.
        swipeRefreshLayout.setRefreshing(false);
        // A folder response selects the inbox in updateFolders and then loads that folder's mails.
        // Without a selected folder the list stays empty, as getMails would only ask for the
        // folders again.
        if ("ACTION_GET_EMAIL_FOLDERS".equals(intent.getAction())) {
            updateFolders();
            if (currentFolder != null) {
                this.getMails();
            }
        } else if ("ACTION_GET_EMAILS".equals(intent.getAction())) {
            updateMails();
        } else if ("ACTION_READ_EMAIL".equals(intent.getAction())) {
            // The read response carries the full mail. Only body, attachments and read state are
            // copied into currentEmail, the same object held in filteredMails, so the list and the
            // display show the update.
            Email email = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
            if (currentEmail != null && email != null) {
                currentEmail.setUnread(false);
                currentEmail.setBody(email.getBody());
                currentEmail.setAttachments(email.getAttachments());
                if (fragmentEmailDisplay != null) {
                    fragmentEmailDisplay.setEmail(currentEmail);
                }
            }
        } else if ("ACTION_SEND_EMAIL".equals(intent.getAction())) {
            Toast.makeText(this, Translator.getTranslation("confirm_send_email"), Toast.LENGTH_LONG).show();
            // Going back after sending pops the compose fragment and restores title and button.
            onBackPressed();
        } else if ("ACTION_EXPORT_SESSION_FILE_EMAIL".equals(intent.getAction())) {
            ApiFile apiFile = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
            // An exported attachment is then downloaded and opened.
            this.performDownloadFile(apiFile);
        }
    }

    @Override
    public void onApiFailed(Intent intent) {
        this.hideSpinner();
        swipeRefreshLayout.setRefreshing(false);
        // On any failed request, not only a read, a mail whose unread flag openPosition cleared is
        // marked unread again.
        if (currentEmail != null && currentEmailUnread) {
            currentEmail.setUnread(true);
            emailAdapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.setRefreshing(false);
        super.onApiFailed(intent);
    }

    private void updateFolders() {
        // Loads the folders stored for the current login. The last one flagged as inbox becomes
        // selected and current; with no inbox, currentFolder keeps its earlier value.
        this.folders = (List<MailFolder>) (List) DataSource.readList(MailFolder.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "'");
        // folderAdapter owns a separate list, so it is refilled from folders rather than sharing
        // it.
        folderAdapter.clear();
        folderAdapter.addAll(folders);
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getInbox()) {
                spinnerFolder.setSelection(i);
                currentFolder = folders.get(i);
            }
        }
        folderAdapter.notifyDataSetChanged();
    }

    public void openAttachment(Email item, StorageEntry storageEntry) {
        // Needs currentFolder to be set. The export response arrives as
        // ACTION_EXPORT_SESSION_FILE_EMAIL and goes to performDownloadFile.
        EmailRequest.exportSessionFileRequest(currentFolder.getFolderId(), item.getMessageId(), storageEntry.getServerId()).start(this);
    }

    public void performDownloadFile(ApiFile apiFile) {
        DownloadFile downloadFile = new DownloadFile(this);
        // The callback is set before the download starts, so
        // downloadFileInterfaceDownloadCompleted can hide the spinner shown below.
        downloadFile.downloadFileInterface = this;
        downloadFile.setFileName(apiFile.getName());
        this.showSpinner(true);
        downloadFile.downloadFileAndOpen(this, apiFile.getDownloadUrl());
    }

    @Override
    public void downloadFileInterfaceDownloadCompleted() {
        this.hideSpinner();
    }
}
