/*
 * A compose form for an email, with a contact spinner, a subject field and a body field. Before
 * the view is created, the host supplies the contacts and, for a reply, the original text and
 * subject; onCreateView quotes the text and prefixes the subject. sendMail checks that the subject
 * is not empty, hides the keyboard, and starts an EmailRequest addressed to the login of the
 * selected contact.
 */
package de.renvino.webweaver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.utility.Translator;

import java.util.List;

public class FragmentEmailCompose extends MasterFragment {

    Spinner spinnerContact;
    EditText editSubject;
    EditText editBody;
    TextInputLayout labelSubject;
    TextInputLayout labelBody;

    List<User> contacts;
    ArrayAdapter<User> contactAdapter;

    /**
     * Null means a new mail rather than a reply. The setters must be called before onCreateView to
     * have any effect.
     */
    String answerText = null;
    String answerSubject = null;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_email_compose, container, false);

        editSubject = mView.findViewById(R.id.editSubject);
        editBody = mView.findViewById(R.id.editBody);
        labelBody = mView.findViewById(R.id.editBodyWrapper);
        labelSubject = mView.findViewById(R.id.editSubjectWrapper);

        if (answerText != null) {
            StringBuilder text = new StringBuilder();

            // The body begins with two newlines so the reply can be typed above the quote. Each
            // original line is then prefixed with "> ". For example, "Hi\nBye" becomes "\n\n>
            // Hi\n> Bye\n".
            text.append("\n\n");

            String[] lines = answerText.split("\n");
            for (int i = 0; i < lines.length; i++) {
                text.append("> ");
                text.append(lines[i]);
                text.append("\n");
            }

            editBody.setText(text.toString());
        }

        if (answerSubject != null) {
            // The subject is the translated answer prefix, a space, and the original subject.
            editSubject.setText(Translator.getTranslation("email_subject_answer_prefix") + " " + answerSubject);
        }

        spinnerContact = mView.findViewById(R.id.spinnerContact);

        // Create contact spinner
        contactAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, contacts);
        // The adapter wraps the list given to setContacts, so the contacts must be set before the
        // view is created. ArrayAdapter shows each User by its toString text.
        contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerContact.setAdapter(contactAdapter);

        return mView;
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        translateTextView(R.id.textLabelContact, "email_to");
        labelSubject.setHint(Translator.getTranslation("email_list_subject_label"));
        labelBody.setHint(Translator.getTranslation("email_label_body"));
    }

    public void sendMail () {
        // Only an empty subject blocks sending. It shows a long toast and sends nothing, while an
        // empty body is allowed.
        if (editSubject.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), Translator.getTranslation("email_empty_subject_toast"), Toast.LENGTH_LONG).show();
            return;

        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSubject.getWindowToken(), 0);

        // The spinner's position is used directly as an index into contacts, because the adapter
        // shows that same list in the same order.
        int position = spinnerContact.getSelectedItemPosition();

        EmailRequest.sendEmailRequest(contacts.get(position).getLogin(), editSubject.getText().toString(), editBody.getText().toString())
                        .start(getActivity());
    }

    public void setContacts (List<User> contactList) {
        contacts = contactList;
    }

    public void setAnswerText (String text) {
        answerText = text;
    }
    public void setAnswerSubject (String subject) {
        answerSubject = subject;
    }
}
