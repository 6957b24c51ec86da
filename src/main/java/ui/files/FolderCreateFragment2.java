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

public class FolderCreateFragment2 extends android.support.v4.a.i implements View.OnClickListener {
    private EditText folderTitleInput;

    private FloatingActionButton fab;
    private int contentId;

    public static FolderCreateFragment2 newInstance() {
        return new FolderCreateFragment2();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        d(true);
        View rootView = inflater.inflate(R.layout.f_content_create, container, false);
        folderTitleInput = (EditText) rootView.findViewById(R.id.etFolderTitle);
        contentId = j().getInt("content_id", -1);

        MainActivity.confirmExitOnBack = false;
        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        fab = (FloatingActionButton) n().findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Drawable doneIcon = android.support.v4.content.a_2.a(m().getApplicationContext(), R.drawable.ic_done_white_24dp);
        fab.setImageDrawable(doneIcon);
    }

    @Override
    public void onClick(View view) {
        fab.setClickable(false);
        String title = folderTitleInput.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(n(), R.string.title_cant_be_empty, Toast.LENGTH_SHORT).show();
            fab.setClickable(true);
        } else {
            if (!ListUtils.makeUnique(title, j().getStringArrayList("allTitles")).equals(title)) {
                Toast.makeText(n(), R.string.title_must_be_unique, Toast.LENGTH_SHORT).show();
                fab.setClickable(true);
            } else {
                try {
                    Catalog parentCont = Catalog.getDao().queryForId(contentId);
                    Catalog newCont = new Catalog(title);
                    if (parentCont != null) parentCont.save();
                    newCont.save();
                    new Content(parentCont, newCont).save();
                    Drawable newIcon = android.support.v4.content.a_2.a(m().getApplicationContext(), R.drawable.ic_action_new);
                    fab.setImageDrawable(newIcon);
                    fab.setClickable(true);
                    InputMethodManager imm = (InputMethodManager) n().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            folderTitleInput.getWindowToken(),
                            0);

                    // Go back to the previous screen
                    n().f().b();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void A() {
        final Runnable focusRequest = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) n().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                folderTitleInput.requestFocus();
                imm.showSoftInput(folderTitleInput, 0);
            }
        };
        folderTitleInput.postDelayed(focusRequest, 100L);
        super.A();
    }
}
