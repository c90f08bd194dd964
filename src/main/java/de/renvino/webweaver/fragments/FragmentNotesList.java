/*
 * Lists notes through a NotesAdapter in a ListView and hands a tapped note to
 * NotesActivity.openEntry. The adapter is created in onCreateView with no data, and loadNotes
 * later swaps in a list and tells the view to redraw, so loadNotes must run only after the view
 * exists.
 */
package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.renvino.webweaver.NotesActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.NotesAdapter;
import de.renvino.webweaver.api.model.Note;

import java.util.List;

public class FragmentNotesList extends Fragment {
    private NotesAdapter notesAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_notes_list, container, false);
        // Consume touches so they don't reach views below this fragment
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setHasOptionsMenu(true);

        ListView notesListView = (ListView) rootView.findViewById(R.id.activity_notes_note_listview);
        // The adapter starts with no list; rows appear only once loadNotes supplies one.
        notesAdapter = new NotesAdapter(getActivity(), null);
        notesListView.setAdapter(notesAdapter);

        notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                ((NotesActivity)getActivity()).openEntry(notesAdapter.getItem(pos));
            }
        });

        return rootView;
    }

    /**
     * Replaces the adapter's list, then notifies so the ListView rebuilds its rows from it.
     */
    public void loadNotes(List<Note> notes) {
        notesAdapter.setList(notes);
        notesAdapter.notifyDataSetChanged();
    }
}
