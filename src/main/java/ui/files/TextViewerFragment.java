/*
 * Creates or edits a plain-text note. The arguments carry "content_id" for the parent catalog,
 * "text_id" for an existing Text (-1 means new), and "allTitles" for the uniqueness check. The
 * title is shown without its ".txt" suffix and saved with it. The host activity's floating button
 * becomes a done button; pressing it validates, saves to the database and pops the back stack.
 */
package ui.files;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.strategeens.geens.R;

import java.sql.SQLException;

import app.database.Catalog;
import app.database.Content;
import app.database.Text;
import app.storage.ListUtils;
import ui.activities.MainActivity;

public class TextViewerFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private EditText titleInput, contentInput;

    private FloatingActionButton fab;
    private int contentId;
    private Text textFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.f_note_create, container, false);
        titleInput = (EditText) rootView.findViewById(R.id.etNoteTitle);
        contentInput = (EditText) rootView.findViewById(R.id.etNoteContent);
        // Defaults to -1 when no parent catalog is given.
        contentId = getArguments().getInt("content_id", -1);
        if (getArguments().getInt("text_id", -1) != -1) {
            try {
                textFile = Text.getDao().queryForId(getArguments().getInt("text_id", -1));
                // Removes only a trailing ".txt". For example, "list.txt.txt" shows as "list.txt".
                String title = textFile.getTitle().replaceAll("\\.txt$", "");
                titleInput.setText(title);
                contentInput.setText(textFile.getBody());
            } catch (SQLException e) {
                // A failed lookup leaves textFile null, so saving later creates a new note instead
                // of updating.
                textFile = null;
            }
        }
        // Static flag on MainActivity, so pressing back while editing leaves without asking for
        // confirmation.
        MainActivity.confirmExitOnBack = false;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button belongs to the activity's layout, not this fragment. Its icon is swapped here
        // and set back to the "new" icon after a save.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Drawable doneIcon = android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_done_white_24dp);
        fab.setImageDrawable(doneIcon);
    }

    @Override
    public void onClick(View view) {
        // Disabled to block repeat saves. Every exit path below turns it back on.
        fab.setClickable(false);
        String title = titleInput.getText().toString().trim() + ".txt";
        // An all-blank title trims to "" and becomes ".txt", so this catches empty input.
        if (title.equals(".txt")) {
            Toast.makeText(getActivity(), R.string.title_cant_be_empty, Toast.LENGTH_SHORT).show();
            fab.setClickable(true);
        } else {
            // The uniqueness check is skipped when an existing note keeps its own title. Otherwise
            // the title is accepted only if ListUtils.makeUnique returns it unchanged when checked
            // against "allTitles".
            if ((textFile == null || !title.equals(textFile.getTitle()))
                    && !ListUtils.makeUnique(title, getArguments().getStringArrayList("allTitles")).equals(title)) {
                Toast.makeText(getActivity(), R.string.title_must_be_unique, Toast.LENGTH_SHORT).show();
                fab.setClickable(true);
            } else {
                try {
                    if (textFile != null) {
                        textFile.setBody(contentInput.getText().toString());
                        textFile.setTitle(title);
                        textFile.save();
                    } else {
                        // With contentId -1 or an unknown id, parentCont is null, and the Content
                        // link is saved with a null parent.
                        Catalog parentCont = Catalog.getDao().queryForId(contentId);
                        // A local variable that shadows the field, so the field stays null after a
                        // new note is created.
                        Text textFile = new Text(title, contentInput.getText().toString());
                        if (parentCont != null) parentCont.save();
                        textFile.save();
                        new Content(parentCont, textFile).save();
                    }
                    Drawable newIcon = android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_action_new);
                    fab.setImageDrawable(newIcon);
                    fab.setClickable(true);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            contentInput.getWindowToken(),
                            0);

                    // Go back to the previous screen
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    fab.setClickable(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Posted on the content view's queue with a 100 ms delay, so the focus and keyboard
        // request runs after the screen has resumed and been laid out.
        final Runnable focusRequest = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                titleInput.requestFocus();
                imm.showSoftInput(titleInput, 0);
            }
        };
        contentInput.postDelayed(focusRequest, 100L);
        super.onResume();
    }
}
