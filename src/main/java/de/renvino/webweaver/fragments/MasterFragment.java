/*
 * Base fragment that keeps its labels in the current language. While resumed it listens for the
 * local "language-changed" broadcast, and both onResume and each broadcast call
 * updateTranslations. Subclasses set mView in onCreateView and override updateTranslations,
 * calling translateTextView for each label.
 */
package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.utility.Translator;

public class MasterFragment extends Fragment {
    /**
     * Set by subclasses to their inflated layout; translateTextView looks up labels in it.
     */
    public View mView;

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mLanguageChangeReceiver, new IntentFilter("language-changed"));

        // Broadcasts sent while paused are not received, so translations are refreshed on every
        // resume.
        this.updateTranslations();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with registration in onResume, so a paused fragment gets no
        // updates.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mLanguageChangeReceiver);

        super.onPause();
    }

    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTranslations();
        }
    };

    /**
     * Empty hook; subclasses fill it with their own translateTextView calls.
     */
    public void updateTranslations() {
    }

    /**
     * Does nothing when there is no view yet or when the id is not in the layout.
     */
    public void translateTextView(int id, String key) {
        if (mView == null) {
            return;
        }

        TextView textView = mView.findViewById(id);

        if (textView != null) {
            textView.setText(Translator.getTranslation(key));
        }
    }
}
