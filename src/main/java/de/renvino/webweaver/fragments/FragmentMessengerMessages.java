/*
 * Shows the chat history with the selected contact or group in a ListView, with the newest message
 * at the bottom, and lets the user type and send text or start a file upload. setSelectedContact
 * stores the partner, decides whether the input bar is shown and reloads the first page of up to
 * 100 messages from MessengerDataLoader. Scrolling to the top appends the next older page while
 * keeping the visible row in place. Sending saves the message locally, hands it to the host
 * MessengerActivity and starts a quick-message request. The adapter draws sent and received
 * bubbles, attachment links and image thumbnails; missing thumbnails are built by a background
 * task that calls back to refresh the list.
 */
package de.renvino.webweaver.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import de.renvino.webweaver.MessengerActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.interfaces.CreateThumbInterface;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Several methods cast getActivity() to MessengerActivity, so the fragment only works inside that
 * activity. The fragment's own onClick serves the error icon on failed messages, and
 * thumbnailCreated refreshes the list after a thumbnail is written.
 */
public class FragmentMessengerMessages extends Fragment implements CreateThumbInterface,
        View.OnClickListener {
    /**
     * Index 0 is drawn at the bottom of the list view, because the adapter reverses the order.
     * Older pages are appended at the end, so they appear at the top.
     */
    List<Message> messageList= new ArrayList<>();
    private ListView messagesListView;
    private MessagesAdapter messagesAdapter;
    private User activeContact = null;
    private Message lastMessage = null;
    private EditText messageEditText;
    private int startOffset = 0;
    /**
     * Page size for every loader call; hasAll is derived from whether a page came back full.
     */
    private final int numberOfMessagesToLoad = 100;
    /**
     * Once true, loadNextMessages returns at once and the scroll listener stops asking for pages.
     */
    private boolean hasAll = false;
    /**
     * Stays null until onCreateView runs; setSelectedContact uses this to skip view work when
     * called before the view exists.
     */
    private LinearLayout msgLayout = null;

    /**
     * Set when a finger drag starts and cleared after each top-of-list load.
     */
    private boolean userScrolled = false;

    /**
     * Erzeugt und gibt den View des Fragments zurück
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_messenger_messages, container, false);
        // Returning true consumes touch events that reach the root view, so they are not passed on
        // to views beneath the fragment's layout.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        messagesListView = (ListView) rootView.findViewById(R.id.activity_messenger_messages_list);
        messagesAdapter = new MessagesAdapter();
        messagesListView.setAdapter(messagesAdapter);
        messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Row 0 holds the oldest loaded message, so reaching it requests the next older
                // page. After the load, the restored selection moves row 0 out of view, which
                // keeps this from firing again until the user scrolls back up.
                if (!hasAll && firstVisibleItem == 0) {
                    loadNextMessages();
                    userScrolled = false;
                }
            }
        });
        messageEditText = (EditText) rootView.findViewById(R.id.activity_messenger_message_edit_text);
        // Text shared into the app is put into the input field once, then cleared so a later
        // re-creation of the view does not insert it again.
        if (SharedData.isDataReceived()) {
            if (!SharedData.getTextReceived().equals("")) {
                messageEditText.setText(SharedData.getTextReceived());
                SharedData.setTextReceived("");
            }
        }
        ImageView addFileButton = (ImageView) rootView.findViewById(R.id.activity_messenger_message_add_file_btn);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFileClicked();
            }
        });
        ImageView sendButton = (ImageView) rootView.findViewById(R.id.activity_messenger_message_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = messageEditText.getText().toString();
                // Only a fully empty field is rejected; text of spaces only is sent.
                if (text.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.activity_messenger_missing_message), Toast.LENGTH_LONG).show();
                } else {
                    sendMessage(text);
                    messageEditText.setText("");
                }
            }
        });
        // msgLayout must be assigned before setSelectedContact runs, because that call returns
        // early while it is null. A contact chosen before the view existed is applied here.
        this.msgLayout = (LinearLayout) rootView.findViewById(R.id.activity_messenger_message_layout);
        setSelectedContact(activeContact);

        return rootView;
    }

    /**
     * itemPosition is a list view position; getItem maps it back to the reversed messageList.
     */
    public void openAttachment(int itemPosition) {
        Message message = messagesAdapter.getItem(itemPosition);
        ((MessengerActivity) getActivity()).onAttachmentSelected(message);
    }

    /**
     * Records the first visible row and its pixel offset, fetches the page that starts after all
     * loaded messages, and appends it. It then shifts the selection by the number of added rows.
     * Example: first visible 0 with 100 loaded, 100 more arrive, so the index is 0 - 100 + 200 =
     * 100 and the same message stays at the same height on screen.
     */
    public void loadNextMessages() {
        if (hasAll) {
            return;
        }
        int currentPosition = messagesListView.getFirstVisiblePosition();
        int oldCount = messageList.size();

        int visibleItem = 0;
        View currentCell = messagesListView.getChildAt(visibleItem);
        // Only the first child's top matters; subtracting the list padding gives the offset that
        // setSelectionFromTop expects.
        int topOffset = (currentCell == null) ? 0 : (currentCell.getTop() - messagesListView.getPaddingTop());

        // The offset equals the number of messages already held, so each page continues where the
        // previous one ended.
        int newStartOffset = messageList.size();
        startOffset = newStartOffset;

        List<Message> newMessages = MessengerDataLoader.getMessages(activeContact, newStartOffset, numberOfMessagesToLoad);
        MessengerDataLoader.setMessagesRead(activeContact);
        // A full page of 100 leaves hasAll false; 37 sets it true. An empty page also sets it
        // true, which the explicit size check is needed for, since 0 % 100 is 0.
        hasAll = (newMessages.size() % numberOfMessagesToLoad != 0 || newMessages.size() == 0);
        messageList.addAll(newMessages);
        messagesAdapter.notifyDataSetChanged();
        int newCount = messageList.size();
        int index = currentPosition - oldCount + newCount;
        messagesListView.setSelectionFromTop(index, topOffset);
    }

    /**
     * Wraps plain text in a new Message with no attachment.
     */
    public void sendMessage(String messageText) {
        Message newMessage = new Message();
        newMessage.setText(messageText);
        sendMessage(newMessage, null);
    }

    /**
     * With no active contact, only the alert is shown and nothing is saved. Otherwise the message
     * is stamped and saved locally before the request starts, so it is already in the stored
     * history if sending fails. The retry dialog also calls this with an existing message, which
     * then gets the current contact and a fresh timestamp and is saved again.
     */
    public void sendMessage(Message message, String importSessionFile) {
        if (activeContact == null) {
            notifyMissingPartner();
            return;
        }
        message.setPartner(activeContact);
        message.setFromMe(true);
        if (importSessionFile != null) {
            message.setImportSessionFile(importSessionFile);
        }
        if (message.getPartner().isGroup()) {
            // For group chats the logged-in user is recorded as the sender inside the group.
            message.setGroupSender(LoginStore.getInstance(getActivity()).getCurrentUser());
        }
        // Timestamps are kept in seconds; the adapter multiplies by 1000 for display.
        message.setTimestamp(System.currentTimeMillis() / 1000L);
        message.save();
        // Clears the field on this path too, so a retry from the dialog also empties any draft.
        messageEditText.setText("");
        ((MessengerActivity) getActivity()).sendMessage = message;
        ((MessengerActivity) getActivity()).showSpinner(R.string.progress_sending);
        // The activity keeps a reference to the message and shows a spinner while the request,
        // started with the activity as context, runs.
        MessengerRequest.sendQuickMessageRequest(message).start(getActivity());
    }

    /**
     * The OK button's listener does nothing, so the dialog only informs.
     */
    public void notifyMissingPartner() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.activity_messenger_alert_missing_partner)).setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Builds an UploadHelper tagged "messenger" with the activity as its callback and registers it
     * on the activity before starting it, so the upload result goes to the activity rather than to
     * this fragment.
     */
    public void sendFileClicked() {
        MessengerActivity activity = (MessengerActivity) getActivity();
        UploadHelper uploadHelper = new UploadHelper(activity);
        uploadHelper.setRelatedObject("messenger");
        uploadHelper.uploadHelperInterface = activity;
        activity.setUploadHelper(uploadHelper);
        uploadHelper.start();
    }

    /**
     * The contact is always stored, even before the view exists. The input bar is hidden when
     * there is no contact, when the login is empty, or when the contact is a group that the
     * current user is not in with members_write rights. It stays visible when the login is null or
     * for an ordinary user. The message list is then reloaded.
     */
    public void setSelectedContact(User partner) {
        activeContact = partner;
        if (msgLayout == null) {
            return;
        }

        msgLayout.setVisibility(View.VISIBLE);
        if (activeContact == null) {
            msgLayout.setVisibility(View.GONE);
        } else if (activeContact.getLogin() == null) {
            // Eingabefeld bleibt sichtbar
        } else if (activeContact.getLogin().equals("")) {
            msgLayout.setVisibility(View.GONE);
        } else if (activeContact.isGroup()) {
            List<Group> groups = LoginStore.getInstance(getActivity()).getCurrentUser().getGroupListByFunctionAndRight("members", "members_write");
            boolean groupAllowed = false;
            for (int i = 0; i < groups.size(); i++) {
                // Group membership is matched by comparing group logins with the contact's login.
                if (groups.get(i).getLogin().equals(activeContact.getLogin())) {
                    groupAllowed = true;
                    // Setting i to the size ends the loop after the first match.
                    i = groups.size();
                }
            }
            if (!groupAllowed) {
                msgLayout.setVisibility(View.GONE);
            }
        }
        updateMessageList();
    }

    /**
     * Replaces messageList with the newest page, from offset 0. Any own message that is not
     * delivered and not history-only gets an error text, which is saved so the row shows the error
     * icon and the retry option.
     */
    public void updateMessageList() {
        startOffset = 0;
        messageList = MessengerDataLoader.getMessages(activeContact, 0, numberOfMessagesToLoad);
        for (int i = 0; i < messageList.size(); i++) {
            if (!messageList.get(i).getDelivered() && messageList.get(i).getFromMe() && !messageList.get(i).getHistory()) {
                messageList.get(i).setErrorText(getString(R.string.messenger_message_error));
                messageList.get(i).save();
            }
        }
        MessengerDataLoader.setMessagesRead(activeContact);
        // Here an empty first page leaves hasAll false; the next top-of-list scroll then fetches
        // from offset 0 and sets it true.
        hasAll = (messageList.size() % numberOfMessagesToLoad != 0);
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
            // The last adapter position is the newest message, so the list jumps to the bottom
            // after a reload.
            messagesListView.setSelection(messagesListView.getAdapter().getCount() - 1);
        }
        downloadMissingFiles();
    }

    /**
     * Starts a download for each received attachment from the last 86400 seconds (24 hours) whose
     * local file does not exist. Example: a message stamped 90000 seconds ago is skipped even if
     * its file is missing.
     */
    public void downloadMissingFiles() {
        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);
            if (!message.getFromMe() && message.getImportSessionFile() != null && !message.getImportSessionFile().isEmpty() && message.getTimestamp() > (System.currentTimeMillis() / 1000L) - 86400L) {
                File file = FileRequest.createMessagePath(getActivity(), message.getLocalFileUrl());
                if (!file.exists()) {
                    FileRequest.downloadMessengerAttachment(message).start(getActivity());
                }
            }
        }
    }

    /**
     * Returns the current draft, or an empty string when the field holds no text.
     */
    public String getMessageText() {
        if (messageEditText.getText() != null) {
            return messageEditText.getText().toString();
        }
        return "";
    }

    /**
     * The path is not used; the whole list is redrawn so getView finds the new thumbnail file and
     * shows it.
     */
    @Override
    public void thumbnailCreated(String path) {
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Params are the source image path, the thumbnail path and the maximum width as a string.
     * Being static, the task reaches the fragment only through its delegate.
     */
    static class CreateThumbTask extends AsyncTask<String, Void, String> {

        private CreateThumbInterface delegate = null;

        CreateThumbTask(CreateThumbInterface postDelegate) {
            this.delegate = postDelegate;
        }

        @Override
        protected String doInBackground(String... params) {
            // Bild in Thumbnail umwandeln und speichern
            String absolutePath = params[0];
            String pathname = params[1];
            double maxWidth = Double.parseDouble(params[2]);
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the scale can be worked out first.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(absolutePath, opts);
                double ratio = maxWidth / opts.outWidth;
                Bitmap bitmapThumbnail = null;
                // Only images wider than maxWidth are scaled. Example: a 2000x1500 image with
                // maxWidth 400 gives ratio 0.2 and a 400x300 thumbnail; a 300 px wide image is
                // stored at full size.
                if (ratio < 1) {
                    bitmapThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(absolutePath), (int) maxWidth, (int) (opts.outHeight * ratio));
                } else {
                    bitmapThumbnail = BitmapFactory.decodeFile(absolutePath);
                }
                if (bitmapThumbnail != null) {
                    File thumbnailFile = new File(pathname);
                    FileOutputStream fos = new FileOutputStream(thumbnailFile);
                    // Always written as JPEG at quality 75, whatever the source format.
                    bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The path is returned even when writing failed, so the callback runs either way.
            return pathname;
        }

        @Override
        protected void onPostExecute(String pathname) {
            delegate.thumbnailCreated(pathname);
        }
    }

    /**
     * Reads the fragment's messageList on every call, so replacing that list in updateMessageList
     * needs only notifyDataSetChanged. Its onClick opens the attachment of the row whose position
     * is stored in the tag.
     */
    public class MessagesAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater layoutInflater;
        BitmapFactory.Options bmpOptions;
        DateFormat dateFormat;
        double maxWidth;

        MessagesAdapter() {
            // Reused for bounds-only decodes of thumbnails when a row's image height is still
            // unknown.
            this.bmpOptions = new BitmapFactory.Options();
            this.bmpOptions.inJustDecodeBounds = true;
            // Display width of a thumbnail in pixels, used to scale the stored height.
            this.maxWidth = getActivity().getResources().getDimension(R.dimen.messengerThumbDisplayWidth);
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Locale currentLocale = getActivity().getResources().getConfiguration().locale;
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", currentLocale);
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, not the message id.
            return position;
        }

        @Override
        public Message getItem(int position) {
            // neueste Nachricht steht am Ende der Liste
            return messageList.get(messageList.size() - 1 - position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            MessageViewHolder holder;

            Message item = getItem(position);
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_messenger_message, parent, false);
                holder = new MessageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            // Received views are the default; own messages switch to the sent set.
            TextView textMessage = holder.textMessagePartner;
            TextView textDate = holder.textDateReceived;
            TextView textFilename = holder.textFilenameReceived;
            ImageView fileImage = holder.imageFileReceived;

            if (item.getFromMe()) {
                textMessage = holder.textMessageUser;
                textDate = holder.textDateSend;
                textFilename = holder.textFilenameSend;
                fileImage = holder.imageFileSend;
                // Eigene Nachricht
                holder.layoutSend.setVisibility(View.VISIBLE);
                holder.layoutReceived.setVisibility(View.GONE);
                // Kontakt Icon
                holder.imagePartner.setVisibility(View.GONE);
            } else {
                // Nachricht vom Partner
                holder.layoutSend.setVisibility(View.GONE);
                holder.layoutReceived.setVisibility(View.VISIBLE);
                // Partner Icon
                holder.imagePartner.setVisibility(View.VISIBLE);
                holder.imageUser.setVisibility(View.GONE);
                // Group chats show no partner icon. Otherwise the contact's Base64 miniature is
                // decoded and shown untinted, or the default user icon is shown tinted with the
                // primary color.
                if (activeContact != null) {
                    if (activeContact.isGroup()) {
                        holder.imagePartner.setVisibility(View.GONE);
                    } else {
                        if (activeContact.getMiniature() != null && !activeContact.getMiniature().isEmpty()) {
                            byte[] bmpByteArray = Base64.decode(activeContact.getMiniature().getBytes(), Base64.DEFAULT);
                            holder.imagePartner.setImageBitmap(BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length));
                            // Clears a tint that a recycled row may have kept from the default
                            // icon.
                            holder.imagePartner.setColorFilter(null);
                        } else {
                            holder.imagePartner.setImageResource(R.drawable.messenger_usericon);
                            holder.imagePartner.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                } else {
                    holder.imagePartner.setImageResource(R.drawable.messenger_usericon);
                    holder.imagePartner.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                }
            }
            // Anhang Thumb

            fileImage.setTag(position);
            // Both attachment views carry the list position as their tag, which the adapter's
            // onClick parses to open that message's attachment.
            fileImage.setOnClickListener(this);

            // Anhang Dateiname
            textFilename.setTag(position);
            textFilename.setOnClickListener(this);

            String msgText = item.getText();
            // Lowercased only for the extension check; the original name is used for display.
            String filename = item.getFileName().toLowerCase();
            String filenameText = "";
            boolean hasImage = false;
            // Anhang
            if (!filename.isEmpty()) {
                File savedFile = FileRequest.createMessagePath(getActivity(), item.getLocalFileUrl());
                // Images are shown inline only once the file is downloaded. A missing thumbnail
                // starts a background task, and the row is redrawn when thumbnailCreated fires.
                if ((filename.endsWith("jpg") || filename.endsWith("png") || filename.endsWith("jpeg")) && savedFile.exists()) {
                    File thumbPath = FileRequest.createMessagePath(getActivity(), "thumbs_" + item.getLocalFileUrl());
                    if (thumbPath.exists()) {
                        int height = item.getImageHeight();
                        // A height of 0 means not yet measured. Example: maxWidth 300 and a
                        // 400x200 thumbnail give ratio 0.75 and height 150, which is saved on the
                        // message so later binds skip the decode.
                        if (item.getImageHeight() == 0) {
                            BitmapFactory.decodeFile(thumbPath.getAbsolutePath(), bmpOptions);
                            double ratio = maxWidth / bmpOptions.outWidth;
                            height = (int) (ratio * bmpOptions.outHeight);
                            item.setImageHeight(height);
                            item.save();
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fileImage.getLayoutParams();
                        // Layout params are set only when the height changes, avoiding a needless
                        // relayout.
                        if (params.height != height) {
                            params.height = height;
                            fileImage.setLayoutParams(params);
                        }
                        Picasso.get().load(thumbPath).into(fileImage);
                    } else {
                        CreateThumbTask task = new CreateThumbTask(FragmentMessengerMessages.this);
                        task.execute(savedFile.getAbsolutePath(),thumbPath.getAbsolutePath(),String.valueOf(getResources().getDimension(R.dimen.messengerThumbWidth)));
                    }
                    fileImage.setVisibility(View.VISIBLE);
                    hasImage = true;
                }
                // Datei vorhanden
                if (savedFile.exists() && item.getLocalFileUrl() != null && !item.getLocalFileUrl().isEmpty()) {
                    if (!hasImage) {
                        filenameText = "<font color='#03aafd'><u>" + item.getFileName() + "</u></font>";
                    }
                } else {
                    filenameText = item.getFileName();
                }
            }
            // An empty label is hidden, such as for messages without attachment or with an inline
            // image.
            if (filenameText.isEmpty()) {
                textFilename.setVisibility(View.GONE);
            } else {
                textFilename.setVisibility(View.VISIBLE);
                textFilename.setText(Html.fromHtml(filenameText));
            }
            // Needed because a recycled row may still show another message's image.
            if (!hasImage) {
                fileImage.setVisibility(View.GONE);
            }
            // Fehlerhinweis
            if (!item.getErrorText().isEmpty()) {
                // The error icon's tag is the message id, not the position; the fragment's onClick
                // uses it to offer a resend. The error text is appended in red.
                holder.layoutErrorIcon.setVisibility(View.VISIBLE);
                holder.layoutErrorIcon.setTag(item.getId());
                holder.layoutErrorIcon.setOnClickListener(FragmentMessengerMessages.this);
                msgText += " <font color='red'>" + item.getErrorText() + "</font>";
            } else {
                holder.layoutErrorIcon.setVisibility(View.GONE);
            }
            // Html.fromHtml does not keep plain newlines, so they become line break tags first.
            String msgHtmlText = msgText.replace("\n", "<br />");
            if (msgHtmlText.isEmpty()) {
                textMessage.setVisibility(View.GONE);
            } else {
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(Html.fromHtml(msgHtmlText));
            }
            String dateText = "";
            // A timestamp of 0 or less leaves the date empty.
            if (item.getTimestamp() > 0) {
                Date date = new Date(item.getTimestamp() * 1000L);
                dateText = dateFormat.format(date);
            }
            // The sender name shows on any message that has a group sender name set.
            if (item.getGroupSenderName() != null && !item.getGroupSenderName().isEmpty()) {
                holder.textGroupName.setText(item.getGroupSenderName());
                holder.textGroupName.setVisibility(View.VISIBLE);
            } else {
                holder.textGroupName.setVisibility(View.GONE);
            }
            textDate.setText(dateText);

            return view;
        }

        @Override
        public void onClick(View view) {
            // The tag holds the Integer position set in getView.
            int position = Integer.parseInt(view.getTag().toString());
            openAttachment(position);
        }
    }

    /**
     * Holds the child views of one inflated row, so findViewById runs only once per row.
     */
    public class MessageViewHolder {
        public LinearLayout layoutSend;
        public LinearLayout layoutReceived;
        public LinearLayout layoutErrorIcon;
        public ImageView imageFileSend;
        public ImageView imageFileReceived;
        public ImageView imagePartner;
        public ImageView imageUser;
        public TextView textMessageUser;
        public TextView textMessagePartner;
        public TextView textDateSend;
        public TextView textDateReceived;
        public TextView textGroupName;
        public TextView textFilenameReceived;
        public TextView textFilenameSend;

        MessageViewHolder(View view) {
            this.layoutSend = (LinearLayout) view.findViewById(R.id.layout_send);
            this.layoutReceived = (LinearLayout) view.findViewById(R.id.layout_receive);
            this.layoutErrorIcon = (LinearLayout) view.findViewById(R.id.messenger_error_icon);
            this.imageFileSend = (ImageView) view.findViewById(R.id.image_file_send);
            this.imageFileReceived = (ImageView) view.findViewById(R.id.image_file_received);
            this.imagePartner = (ImageView) view.findViewById(R.id.image_partner);
            this.imageUser = (ImageView) view.findViewById(R.id.image_user);
            this.textMessageUser = (TextView) view.findViewById(R.id.text_message_send);
            this.textMessagePartner = (TextView) view.findViewById(R.id.text_message_received);
            this.textDateReceived = (TextView) view.findViewById(R.id.text_date_received);
            this.textDateSend = (TextView) view.findViewById(R.id.text_date_send);
            this.textGroupName = (TextView) view.findViewById(R.id.text_group_received);
            this.textFilenameReceived = (TextView) view.findViewById(R.id.text_filename_received);
            this.textFilenameSend = (TextView) view.findViewById(R.id.text_filename_send);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the error icon is bound to this listener, so the tag is a message id. If no message
        // is found for it, nothing happens; otherwise Retry resends it through sendMessage and
        // Cancel just closes the dialog.
        long id = Long.parseLong(view.getTag().toString());
        final Message message = Message.getInstance(id);
        if (message != null) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.messenger_message_send_retry_title).setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendMessage(message, null);
                }
            }).setNegativeButton(R.string.alert_cancel, null).create().show();
        }
    }
}
