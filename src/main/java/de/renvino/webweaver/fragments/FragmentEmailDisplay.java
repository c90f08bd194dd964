/*
 * Shows one email: onCreateView inflates the layout, finds the views and builds a short
 * date-and-time format for the device locale, then calls fillEmail. setEmail and
 * updateTranslations also call fillEmail. fillEmail returns early until both the email and the
 * views exist, so the email can be set before or after the view is created. Each attachment
 * becomes a clickable row tagged with its list index, and onClick uses that index to pass the
 * attachment to the hosting EmailActivity.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.view.EmailAttachmentView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FragmentEmailDisplay extends MasterFragment implements View.OnClickListener {

    /**
     * Bound in onCreateView; null until then, which fillEmail uses to tell whether the view exists
     * yet.
     */
    TextView    textContact, textDate, textSubject, textBody, labelContact;
    Email       email;
    LinearLayout layoutAttachments;

    /**
     * Built per view creation with SHORT date and SHORT time styles in the default locale.
     */
    DateFormat dateFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_email_display, container, false);

        textContact = (TextView) mView.findViewById(R.id.textContact);
        textDate = (TextView) mView.findViewById(R.id.textDate);
        textSubject = (TextView) mView.findViewById(R.id.textSubject);
        textBody = (TextView) mView.findViewById(R.id.textBody);
        labelContact = (TextView) mView.findViewById(R.id.textLabelContact);
        dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        layoutAttachments = (LinearLayout) mView.findViewById(R.id.layoutAttachments);

        fillEmail();

        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.textLabelDate, "email_list_date_label");
        translateTextView(R.id.textLabelSubject, "email_list_subject_label");
        translateTextView(R.id.textLabelMessage, "email_label_body");

        fillEmail();
    }

    public void fillEmail() {
        // Both guards are needed because setEmail can run before onCreateView and onCreateView can
        // run before setEmail; the later of the two call paths does the filling.
        if (email == null) return;
        if (textContact == null) return;

        // Mails sent by the current user show the recipient, all others the sender
        if ("".equals(email.getFromAddress()) || (email.getFromAddress() != null && email.getFromAddress().equals(LoginStore.getCurrentLoginString()))) {
            // The to/from labels come from Translator, so they are refreshed whenever
            // updateTranslations calls fillEmail again.
            labelContact.setText(Translator.getTranslation("email_to"));
            textContact.setText(email.getToName());
        } else {
            labelContact.setText(Translator.getTranslation("email_from"));
            textContact.setText(email.getFromName());
        }

        textSubject.setText(email.getSubject());
        textBody.setText(email.getBody());
        textDate.setText(dateFormat.format(email.getDate()));

        if (email.getAttachments() == null || email.getAttachments().size() == 0) {
            layoutAttachments.setVisibility(View.GONE);
        } else {
            layoutAttachments.setVisibility(View.VISIBLE);
            // fillEmail can run several times for the same view, so old rows are removed first;
            // without this the attachments would be listed again on each call.
            layoutAttachments.removeAllViews();

            for (int i = 0; i < email.getAttachments().size(); i++) {
                EmailAttachmentView emailAttachmentView = new EmailAttachmentView(getActivity());
                emailAttachmentView.setFile(email.getAttachments().get(i));
                // The Integer index lets onClick find the attachment; with three attachments the
                // rows carry tags 0, 1 and 2.
                emailAttachmentView.setTag(i);
                emailAttachmentView.setOnClickListener(this);

                layoutAttachments.addView(emailAttachmentView);
            }
        }

    }

    public void setEmail(Email email) {
        this.email = email;

        fillEmail();
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public void onClick(View v) {
        // Only attachment rows are registered with this listener, and they always carry an index
        // tag.
        if (v.getTag() == null) return;

        int position = Integer.parseInt(v.getTag().toString());

        // Guards against a tag that no longer fits the current list, for example after setEmail
        // replaced the email with one that has fewer attachments.
        if (position < 0 || position >= email.getAttachments().size()) return;

        StorageEntry attachment = email.getAttachments().get(position);

        // Assumes the fragment is hosted by an EmailActivity; any other host would throw a
        // ClassCastException here.
        EmailActivity mainActivity = (EmailActivity) getActivity();
        mainActivity.openAttachment(email, attachment);
    }
}
