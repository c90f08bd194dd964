/*
 * Hosts the messenger. The contacts fragment is added to contentFrame on first creation, and
 * choosing a contact adds a conversation fragment on top of it on the back stack. activeUser marks
 * the open conversation: it sets the toolbar title and the delete action, survives recreation
 * through its id, and goBack clears it. Upload results come back through the UploadHelperInterface
 * callbacks, which build the outgoing Message and pass it to the conversation fragment.
 * Attachments are opened by copying them into the public Downloads folder and handing a
 * FileProvider URI to a viewer, and API broadcasts refresh both fragments.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.fragments.FragmentMessengerContacts;
import de.renvino.webweaver.fragments.FragmentMessengerMessages;
import de.renvino.webweaver.interfaces.UploadHelperInterface;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class MessengerActivity extends MasterActivity implements UploadHelperInterface {

    FragmentMessengerContacts fragmentMessengerContacts;

    FragmentMessengerMessages fragmentMessengerMessages;
    /**
     * The one exported attachment copy in Downloads; it is deleted on back, on destroy and before
     * the next copy.
     */
    private File lastFile = null;
    public Message selectedMessage;
    /**
     * The last outgoing message, looked up again in onApiFailed to mark a failed send.
     */
    public Message sendMessage;
    private User activeUser = null;
    private UploadHelper uploadHelper;
    private View closeKeyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (closeActivityIfCourseletApp()) {
            return;
        }

        setContentView(R.layout.activity_messenger);
        // Its window token is used in goBack to hide the keyboard.
        closeKeyboardView = findViewById(R.id.contentFrame);
        updateBackActivity();
        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        // A recreated activity gets its fragments back from the saved state; onResume hands the
        // restored conversation its partner again.
        if (savedInstanceState == null) {
            fragmentMessengerContacts = new FragmentMessengerContacts();
            getFragmentManager().beginTransaction()
                    .add(R.id.contentFrame, fragmentMessengerContacts, getString(R.string.activity_messenger_contacts))
                    .commit();
        } else {
            fragmentMessengerContacts = (FragmentMessengerContacts) getFragmentManager().findFragmentByTag(getString(R.string.activity_messenger_contacts));
            if (getFragmentManager().findFragmentById(R.id.contentFrame) instanceof FragmentMessengerMessages) {
                fragmentMessengerMessages = (FragmentMessengerMessages) getFragmentManager().findFragmentById(R.id.contentFrame);
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Opens a conversation from a "message" id in the launching intent, not again when
        // recreated from a saved state. It also clears all notifications.
        showMessage(savedInstanceState);

        // Restored after showMessage, so a saved conversation partner wins over one picked during
        // restore.
        if (savedInstanceState != null && savedInstanceState.containsKey("activeUserId")) {
            activeUser = User.getInstance(savedInstanceState.getLong("activeUserId"));
        }

        if(MessengerDataLoader.isImporting()) {
            Log.i("Messenger", "importiert noch");
            Toast.makeText(this,"Historie wird noch geladen", Toast.LENGTH_LONG).show();
        }

        // The loader's actions start after the layout and fragments exist.
        MessengerDataLoader.startActions(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (activeUser != null) {
            // Only the id is saved; onCreate rebuilds the user with User.getInstance.
            bundle.putLong("activeUserId", activeUser.getId());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_design, menu);

        MenuItem action_delete = menu.findItem(R.id.action_delete);

        // Called again after invalidateOptionsMenu in selectContact and goBack, so the title and
        // delete action follow the open conversation.
        if (activeUser != null) {
            toolbarTitle.setText(activeUser.getName());
            action_delete.setVisible(true);
        } else {
            toolbarTitle.setText(R.string.TITLE_MESSENGER);
            action_delete.setVisible(false);
        }

        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_new).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case UploadHelper.FILE_CHOSEN:
                // The result is ignored until setUploadHelper has supplied a helper.
                if (resultCode == RESULT_OK && uploadHelper != null) {
                    uploadHelper.startToSendFileWithIntent(intent);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void uploadHelperFileUploaded(File file, Uri path, boolean doMove) {
        // Keeps only letters, digits, underscore and dot, then prefixes seconds since the epoch:
        // "my photo(1).jpg" at 1234 s becomes "1234_myphoto1.jpg", which keeps names unique per
        // second.
        String newFilename = file.getName().replaceAll("[^0-9a-zA-Z_.]", "");
        Long timestamp = System.currentTimeMillis() / 1000;
        newFilename = timestamp + "_" + newFilename;

        File newFile = FileRequest.createMessagePath(this, newFilename);
        newFile.getParentFile().mkdirs();

        try {
            File fileTmp = new File(path.getPath());
            // A plain file path is read directly. Otherwise the URI goes through the content
            // resolver, which throws FileNotFoundException when it cannot be opened.
            InputStream inputStream = fileTmp.exists() ? new FileInputStream(fileTmp) : new BufferedInputStream(getContentResolver().openInputStream(path));

            long size = FileUtility.copyFile(inputStream, newFile);
            sendMessage = new Message();
            sendMessage.setPartner(activeUser);
            // The shown name stays the original, while the local URL holds the sanitized copy's
            // name under the message path.
            sendMessage.setFileName(file.getName());
            sendMessage.setFileSize(size);
            sendMessage.setLocalFileUrl(newFilename);
            // Without an open conversation the file is copied but no message is sent.
            if (fragmentMessengerMessages != null) {
                sendMessage.setText(fragmentMessengerMessages.getMessageText());
                fragmentMessengerMessages.sendMessage(sendMessage, uploadHelper.getSendFile().getServerId());
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.messenger_uploadfile_not_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void uploadHelperFileFailed(File file) {
        Toast.makeText(this, getString(R.string.message_upload_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void uploadHelperAborted() {
    }

    public void setUploadHelper(UploadHelper uploadHelper) {
        this.uploadHelper = uploadHelper;
    }

    @Override
    public void uploadHelperExportIdReceived(ApiFile apiFile) {

        sendMessage = new Message();
        sendMessage.setPartner(activeUser);
        sendMessage.setFileId(apiFile.getServerId());
        sendMessage.setFileSize(apiFile.getSize());
        // The Message is filled from the server file, and a download of the attachment is started
        // so a local copy follows.
        sendMessage.setFlags("1");
        sendMessage.setFileName(apiFile.getName());
        sendMessage.setImportSessionFile(apiFile.getDownloadUrl());
        FileRequest fileRequest = FileRequest.downloadMessengerAttachment(sendMessage);
        fileRequest.start(this);

        if (fragmentMessengerMessages != null) {
            sendMessage.setText(fragmentMessengerMessages.getMessageText());
            fragmentMessengerMessages.sendMessage(sendMessage, apiFile.getServerId());
        }
    }

    public void selectContact(User user) {

        //if activity destroyed is in progress abort showing new fragment and do not update anything
        if (this.isDestroyed()) {
            return;
        }

        activeUser = user;
        toolbarTitle.setText(activeUser.getName());
        fragmentMessengerMessages = new FragmentMessengerMessages();
        fragmentMessengerMessages.setSelectedContact(user);
        // The back stack entry lets onBackPressed see a count above zero and return through
        // goBack.
        getFragmentManager().beginTransaction().add(R.id.contentFrame, fragmentMessengerMessages).addToBackStack(null).setCustomAnimations(R.animator.slide_in, R.animator.slide_out).commit();
        invalidateOptionsMenu();
    }

    public void onAttachmentSelected(Message message) {

        // A message without a file name, with size 0 or less, or with no local copy under the
        // message path opens nothing.
        boolean fileErrors = message.getFileName() == null || message.getFileName().isEmpty() || message.getFileSize() <= 0;

        if (fileErrors || !FileRequest.createMessagePath(this, message.getLocalFileUrl()).exists()) {
            return;
        }

        try {
            if (lastFile != null && lastFile.exists()) {
                // Removes the previous export, so at most one copy stays in Downloads.
                lastFile.delete();
            }

            lastFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), message.getLocalFileUrl());
            selectedMessage = message;
            showFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFile() {

        // Copies the private attachment into lastFile, which onAttachmentSelected must set first,
        // because viewers get read access only through the FileProvider URI below.
        File externalFile = new File(getFilesDir() + "/messages/" + selectedMessage.getLocalFileUrl());
        FileUtility.copyFile(externalFile, lastFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(MessengerActivity.this, "de.renvino.webweavervhscloud.provider", lastFile);
        intent.setDataAndType(uri, getMimeType(lastFile.toString()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MessengerActivity.this, getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (lastFile != null) {
            lastFile.delete();
            lastFile = null;
        }

        // An open conversation is on the back stack, so back closes it. Otherwise the app goes to
        // the function overview in a new task and finishes.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            goBack();
        } else {
            this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            Intent intent = new Intent(getApplicationContext(), FunctionOverviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public void goBack() {
        activeUser = null;
        // Popped at once so the contacts fragment is showing again before its list is refreshed.
        getFragmentManager().popBackStackImmediate();
        fragmentMessengerMessages = null;
        fragmentMessengerContacts.updateUserList();
        toolbarTitle.setText(R.string.TITLE_MESSENGER);

        // Reruns onCreateOptionsMenu, which hides the delete action now that no partner is set.
        invalidateOptionsMenu();

        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(closeKeyboardView.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        // A restored conversation fragment needs its partner again, and the contacts list is
        // refreshed with it.
        if (activeUser != null) {
            if (fragmentMessengerMessages != null)
                fragmentMessengerMessages.setSelectedContact(activeUser);
            if (fragmentMessengerContacts != null)
                fragmentMessengerContacts.updateUserList();
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored first so later getIntent calls see the new intent rather than the launching one.
        setIntent(intent);
        if (intent != null) {
            showMessage(intent.getExtras());
        }
    }

    private void showMessage(Bundle bundle) {
        // The id from the bundle wins. The intent extras are used only when there is no bundle. An
        // id of 0 or less opens nothing.
        Integer messageId = 0;

        if (bundle != null && bundle.containsKey("message"))
            messageId = bundle.getInt("message");

        // A fresh start passes a null bundle, so the launching intent's extras are read. A
        // restored state has a bundle without "message", which leaves the id at 0.
        if (messageId == 0 && bundle == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("message"))
                messageId = extras.getInt("message");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if (messageId > 0) {
            Message message = Message.getInstance(messageId.intValue());
            // An id above 0 is taken to mean the message was found. The conversation opens only
            // when a user with the message's partner login is known.
            if (message.getId() > 0) {
                User messageUser = MessengerDataLoader.getUserWithLogin(message.getPartnerLogin());
                if (messageUser != null) {
                    selectContact(messageUser);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lastFile != null) {
            lastFile.delete();
            lastFile = null;
        }
    }

    public static String getMimeType(String url) {
        return UploadHelper.getMimeType(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            if (activeUser != null)
                askConfirmationToDelete();

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void askConfirmationToDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.activity_messenger_deletedialog_question)
                .setTitle(R.string.activity_messenger_deletedialog_title)
                .setPositiveButton(R.string.activity_messenger_deletedialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MessengerDataLoader.deleteAllMessages(activeUser);
                        // Users who are neither in the contacts nor a group are removed with their
                        // messages; the others stay in the list.
                        if (!activeUser.getInContacts() && !activeUser.isGroup()) {
                            DataSource.delete(activeUser);
                        }
                        goBack();
                    }
                })
                .setNegativeButton(R.string.activity_messenger_deletedialog_cancel, null)
                .create().show();
    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_SEND_QUICK_MESSAGE");
        intentFilter.addAction("ACTION_READ_QUICK_MESSAGES");
        intentFilter.addAction("ACTION_GET_MESSENGER_USERS");
        intentFilter.addAction("ACTION_GET_MESSENGER_HISTORY");
        intentFilter.addAction("ACTION_DOWNLOAD_FILE");
        return intentFilter;
    }

    @Override
    public void onAnyApiResult(Intent intent) {
        super.onAnyApiResult(intent);
        // Defaults to 0, so a result without the extra refreshes nothing unless one of the rules
        // below sets it.
        long importedEntries = intent.getLongExtra("EXTRA_LONG_VAR", 0);

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Send results always refresh, whatever the extra holds; download results only when the
        // download succeeded, since the refresh starts the downloads of missing files again.
        if (action.equals("ACTION_SEND_QUICK_MESSAGE")) {
            // Only send results hide the spinner here.
            hideSpinner();
            importedEntries = 1;
        }
        if (action.equals("ACTION_DOWNLOAD_FILE") && ApiHandler.RETURN_RESULT_OK.equals(intent.getStringExtra("EXTRA_RESULT"))) {
            importedEntries = 1;
        }


        if (importedEntries > 0) {
            if (fragmentMessengerMessages != null)
                fragmentMessengerMessages.updateMessageList();
            if (fragmentMessengerContacts != null)
                fragmentMessengerContacts.updateUserList();
        }
    }

    @Override
    public void onApiFailed(Intent intent) {
        super.onApiFailed(intent);
        String action = intent.getAction();

        if ("ACTION_SEND_QUICK_MESSAGE".equals(action)) {
            if (sendMessage != null) {
                // Reloaded by id so the error text is written to the stored message. An existing
                // error text is kept.
                sendMessage = Message.getInstance(sendMessage.getId());
                if (sendMessage != null && (sendMessage.getErrorText() == null || sendMessage.getErrorText().equals(""))) {
                    sendMessage.setErrorText(getString(R.string.messenger_message_error));
                    sendMessage.save();
                }
            }
        }
    }
}
