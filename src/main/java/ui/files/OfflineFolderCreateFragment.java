/*
 * Creates an offline folder: the title typed in the field becomes a new Catalog, stored and linked
 * by a Content row to the catalog whose id arrives as the content_id argument. Once the activity
 * exists, the screen borrows the activity's floating button, giving it a done icon and itself as
 * click listener. onClick checks the title, saves the rows and pops back to the previous screen.
 * onResume focuses the field and opens the keyboard shortly after the screen shows, and a
 * successful save hides it again.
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
import app.storage.ListUtils;
import ui.activities.MainActivity;

public class OfflineFolderCreateFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private EditText folderTitleInput;

    private FloatingActionButton fab;
    /**
     * Id of the parent catalog. It is -1 when the arguments carry no content_id.
     */
    private int contentId;

    public static OfflineFolderCreateFragment newInstance() {
        return new OfflineFolderCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.f_content_create, container, false);
        folderTitleInput = (EditText) rootView.findViewById(R.id.etFolderTitle);
        // Arguments must be set by the caller, because newInstance sets none. The allTitles list
        // read in onClick comes from the same bundle.
        contentId = getArguments().getInt("content_id", -1);

        // Back leaves this screen without asking first.
        MainActivity.confirmExitOnBack = false;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button belongs to the activity and is shared between screens, so this screen
        // replaces its click listener and its icon.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Drawable doneIcon = android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_done_white_24dp);
        fab.setImageDrawable(doneIcon);
    }

    @Override
    public void onClick(View view) {
        // Clicks are turned off while the title is checked and saved, which blocks a second tap.
        // Every branch below turns them back on.
        fab.setClickable(false);
        String title = folderTitleInput.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(getActivity(), R.string.title_cant_be_empty, Toast.LENGTH_SHORT).show();
            fab.setClickable(true);
        } else {
            // A title counts as taken whenever makeUnique hands back anything other than the title
            // unchanged.
            if (!ListUtils.makeUnique(title, getArguments().getStringArrayList("allTitles")).equals(title)) {
                Toast.makeText(getActivity(), R.string.title_must_be_unique, Toast.LENGTH_SHORT).show();
                fab.setClickable(true);
            } else {
                try {
                    // queryForId gives null when no catalog has this id, for example -1. The
                    // parent is then not saved, but the link below is still stored with a null
                    // parent.
                    Catalog parentCont = Catalog.getDao().queryForId(contentId);
                    Catalog newCont = new Catalog(title);
                    if (parentCont != null) parentCont.save();
                    // The new catalog is saved before the Content row that refers to it.
                    newCont.save();
                    new Content(parentCont, newCont).save();
                    // Swaps the done icon set in onActivityCreated back to the add icon before the
                    // previous screen returns.
                    Drawable newIcon = android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_action_new);
                    fab.setImageDrawable(newIcon);
                    fab.setClickable(true);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard that onResume opened.
                    imm.hideSoftInputFromWindow(
                            folderTitleInput.getWindowToken(),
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
        // Focusing the field and opening the keyboard happen in a posted task rather than directly
        // in onResume.
        final Runnable focusRequest = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                folderTitleInput.requestFocus();
                imm.showSoftInput(folderTitleInput, 0);
            }
        };
        // Runs 100 ms later, on the field's own queue, after onResume has returned.
        folderTitleInput.postDelayed(focusRequest, 100L);
        super.onResume();
    }
}
