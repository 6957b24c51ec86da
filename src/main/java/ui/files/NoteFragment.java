/*
 * Screen that creates a text note or edits one in place, chosen by its arguments: an item_id
 * argument means editing, with the title locked and the body filled in, and no item_id means a new
 * note under item_parent_id. onCreateView reads the arguments, and onActivityCreated then takes
 * over the activity's floating button and turns it into a save button. A click checks the title
 * and sends the text to ItemApi. On success, resetAfterSave restores the button, hides the
 * keyboard and leaves the screen, and MainActivity reloads its storage info.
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

import api.ItemApi;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import model.FileItem;
import ui.activities.MainActivity;

public class NoteFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * Nothing in this class assigns it; only edit mode reads it, when handing it to syncFile.
     */
    public FileItem item;
    private EditText titleInput, contentInput;

    private FloatingActionButton fab;
    private boolean isEditing;
    private int parentId;
    private int itemId;

    public static NoteFragment newInstance() {
        return new NoteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewFragmentContent = inflater.inflate(R.layout.f_note_create, container, false);
        titleInput = (EditText) viewFragmentContent.findViewById(R.id.etNoteTitle);
        contentInput = (EditText) viewFragmentContent.findViewById(R.id.etNoteContent);
        // -1 stands for a missing item_id and selects create mode.
        itemId = getArguments().getInt("item_id", -1);
        isEditing = itemId != -1;
        if (!isEditing) {
            // A missing parent id stays -1 and is passed to uploadFile as is.
            parentId = getArguments().getInt("item_parent_id", -1);
        } else {
            // A missing title or body shows as empty text.
            String title = getArguments().getString("title", "");
            String content = getArguments().getString("body", "");
            titleInput.setText(title);
            // In edit mode the title field is disabled, because an edit keeps the stored name.
            titleInput.setEnabled(false);
            contentInput.setText(content);
        }
        MainActivity.confirmExitOnBack = false;
        return viewFragmentContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button belongs to the activity's layout, so it is looked up here once the activity
        // exists rather than in this fragment's own view.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Drawable doneIcon = android.support.v4.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_done_white_24dp);
        fab.setImageDrawable(doneIcon);
    }

    @Override
    public void onClick(View view) {
        // Disabling the button blocks a second save while one is running; every path below enables
        // it again, whether the title is empty, the title is taken, or a server answer arrives.
        fab.setClickable(false);
        String title = titleInput.getText().toString().trim();
        // The title is trimmed first, so a title of only spaces counts as empty.
        if (title.length() == 0) {
            Toast.makeText(getActivity(), R.string.title_cant_be_empty, Toast.LENGTH_SHORT).show();
            fab.setClickable(true);
        } else {

            // A new note is saved as title + ".txt", so that name must be free; an edit keeps the name.
            if (!isEditing && getArguments().getStringArrayList("allTitles").contains(title + ".txt")) {
                Toast.makeText(getActivity(), R.string.title_must_be_unique, Toast.LENGTH_SHORT).show();
                fab.setClickable(true);
            } else {
                // The content is saved as typed, without trimming, and getBytes uses the platform
                // default charset, which is UTF-8 on Android.
                String content = contentInput.getText().toString();
                if (isEditing) {
                    ItemApi.syncFile(content.getBytes(), item, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            fab.setClickable(true);
                            if (!response.hasError()) {
                                // The host activity must be a MainActivity for this cast to work.
                                resetAfterSave();
                                ((MainActivity) getActivity()).loadStorageInfo();
                            } else {
                                Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // A new note is always stored as plain text named title + ".txt" under
                    // parentId.
                    ItemApi.uploadFile(content.getBytes(), title + ".txt", "text/plain", parentId, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            fab.setClickable(true);
                            if (!response.hasError()) {
                                resetAfterSave();
                                ((MainActivity) getActivity()).loadStorageInfo();
                            } else {
                                Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        }
    }

    private void resetAfterSave() {
        // The button is shared with the activity, so it gets back the new-item icon before this
        // screen goes away.
        Drawable newIcon = android.support.v4.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_action_new);
        fab.setImageDrawable(newIcon);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The content field's window token is used to hide the keyboard, since any view in the
        // window serves.
        imm.hideSoftInputFromWindow(
                contentInput.getWindowToken(),
                0);

        // Go back to the previous screen
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        final Runnable focusRequest = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                titleInput.requestFocus();
                imm.showSoftInput(titleInput, 0);
            }
        };
        // Asking for focus 100 ms later, on the content field's queue, lets the view finish
        // attaching before the title field takes focus and the keyboard is shown.
        contentInput.postDelayed(focusRequest, 100L);
        super.onResume();
    }
}
