/*
 * Offers one row per language of a courselet and opens the courselet for the chosen language.
 * setOptions turns an options map into sorted display labels and a label-to-courselet-id map.
 * onCreateDialog lists those labels and maps a tapped row back to its courselet id. It then sets
 * that courselet's title and asks the host CourseletMasterActivity to open it.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectLanguageDialog extends DialogFragment {
    List<String> labels;
    Map<String,String> courselets;
    String title;

    /**
     * The keys of the options map are passed to getLanguageLabel, and the values are courselet
     * ids.
     */
    public static SelectLanguageDialog getInstance(Map<String, String> options, String title) {
        SelectLanguageDialog dialog = new SelectLanguageDialog();
        dialog.setOptions(options);
        dialog.title = title;
        return dialog;
    }

    public void setOptions(Map<String, String> options) {
        labels = new ArrayList<>();
        courselets = new HashMap<>();
        // If two keys give the same label, labels holds that label twice while courselets keeps
        // one id for it, so both rows open the same courselet.
        for (Map.Entry<String,String> entry : options.entrySet()) {
            String label = StructureLoader.getInstance().getLanguageLabel(entry.getKey());
            labels.add(label);
            courselets.put(label, entry.getValue());
        }
        // Sorting only labels is enough, because rows are mapped back by label rather than by
        // position in options.
        Collections.sort(labels);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without labels, as on an instance whose setOptions was never called, the dialog gets no
        // title, buttons or items.
        if (labels != null && labels.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, labels);

            builder.setTitle(Translator.getTranslation(title))
                    .setNegativeButton(Translator.getOptionalTranslation("alert_cancel", getString(R.string.ALERT_VIEW_CANCEL)), null)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String courseletId = courselets.get(labels.get(which));
                            // The courselet takes the translated dialog title before the host
                            // activity opens it, and that activity must be a
                            // CourseletMasterActivity.
                            StructureLoader.getInstance().getCourselet(courseletId).setTitle(Translator.getTranslation(title));
                            ((CourseletMasterActivity)getActivity()).openCourselet(courseletId, null);
                        }
                    });
        }

        return builder.create();
    }
}
