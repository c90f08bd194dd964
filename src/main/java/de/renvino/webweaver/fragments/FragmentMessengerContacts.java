package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.renvino.webweaver.MessengerActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.messenger.MessengerDataLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact list of the messenger with each contact's unread count; tapping a contact hands it to
 * MessengerActivity.selectContact.
 */
public class FragmentMessengerContacts extends Fragment {
    private List<User> userList = new ArrayList<>();
    private ContactsAdapter contactsAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_messenger_contacts, container, false);
        // Consume touches so they don't reach views below this fragment
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ListView contactsListView = (ListView) rootView.findViewById(R.id.fragment_messenger_contacts_listview);
        contactsAdapter = new ContactsAdapter();
        contactsListView.setAdapter(contactsAdapter);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                ((MessengerActivity) getActivity()).selectContact(contactsAdapter.getItem(pos));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load, since onResume follows onCreateView.
        updateUserList();
        // While the messenger is open, every poll also reads the backlog and the user list.
        MessengerDataLoader.setMessengerOpen(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MessengerDataLoader.setMessengerOpen(false);
    }

    /**
     * Reloads the users and their unread counts from the database.
     */
    public void updateUserList() {
        userList = MessengerDataLoader.getAllUsers();
        // The adapter exists only after onCreateView. Before that, only the data is loaded.
        if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    public class ContactsAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        ContactsAdapter() {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public User getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User user = getItem(position);

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_messenger_contact, parent, false);
            }

            ImageView imageContact = (ImageView) convertView.findViewById(R.id.list_item_messenger_contact_image);
            TextView textName = (TextView) convertView.findViewById(R.id.list_item_messenger_contact_name);
            TextView textBadge = (TextView) convertView.findViewById(R.id.list_item_messenger_contact_badge);

            textName.setText(user.getName());

            // The miniature is a Base64 image; without one the user icon is shown in the primary
            // color, as in the conversation.
            if (user.getMiniature() != null && !user.getMiniature().isEmpty()) {
                byte[] bmpByteArray = Base64.decode(user.getMiniature().getBytes(), Base64.DEFAULT);
                imageContact.setImageBitmap(BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length));
                imageContact.setColorFilter(null);
            } else {
                imageContact.setImageResource(R.drawable.messenger_usericon);
                imageContact.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }

            int newMessages = MessengerDataLoader.getNewMessageCount(user);
            if (newMessages > 0) {
                textBadge.setText(String.valueOf(newMessages));
                textBadge.setVisibility(View.VISIBLE);
            } else {
                textBadge.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
