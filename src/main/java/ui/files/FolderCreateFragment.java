/*
 * Asks for a folder title and creates the folder under the parent passed in the arguments,
 * checking the title against the sibling titles it was given. A valid title starts an
 * ItemApi.shareItem call. For a real parent (any id other than -1), the parent's info is fetched
 * first and its JSON is passed along. handleResponse pops this screen off the back stack on
 * success, and the browsing screen then rebuilds and refreshes. While this screen is shown it
 * borrows the activity's floating button as its done button.
 */
package ui.files;

import android.content.Context;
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
import app.storage.ListUtils;
import app.storage.ResponseCallback;
import model.FileItem;
import ui.activities.MainActivity;

/**
 * Asks for a folder title and creates it in the folder whose id is passed as "item_id".
 */
public class FolderCreateFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    private EditText titleInput;
    private FloatingActionButton doneButton;
    private int parentId;

    public static FolderCreateFragment newInstance() {
        return new FolderCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.f_content_create, container, false);
        titleInput = view.findViewById(R.id.etFolderTitle);

        // If the argument is missing, the value is -1, and onClick then skips the parent lookup.
        parentId = getArguments().getInt("item_id", -1);

        // While this screen is shown, Back just leaves it without asking. BrowserFragment.onResume
        // sets the flag back to true.
        MainActivity.confirmExitOnBack = false;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Takes over the shared floating button with a done icon until the browsing screen
        // reclaims it.
        doneButton = getActivity().findViewById(R.id.fab);
        doneButton.setOnClickListener(this);
        doneButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_done_white_24dp));
    }

    public void onClick(View view) {
        // Disabling the button blocks a second tap from starting a duplicate request. Every branch
        // that returns to input enables it again.
        doneButton.setClickable(false);

        final String title = titleInput.getText().toString().trim();
        if(title.length() == 0) {
            Toast.makeText(getActivity(), R.string.title_cant_be_empty, Toast.LENGTH_SHORT).show();
            doneButton.setClickable(true);
        }
        else if(!ListUtils.makeUnique(title, getArguments().getStringArrayList("allTitles")).equals(title)) {
            Toast.makeText(getActivity(), R.string.title_must_be_unique, Toast.LENGTH_SHORT).show();
            doneButton.setClickable(true);
        }
        else {
            final FileItem item = new FileItem(parentId, title);
	        if(item.getParentId() != -1) {
		        // The parent's info is looked up first, and its JSON array is handed to shareItem
		        // along with the new item.
		        ItemApi.fetchItemInfo(item.getParentId(), new ResponseCallback() {
		            @Override
		            public void onResponse(ApiResponse response) {

			            if(!response.hasError())//the parent item was found
			            {
				            ItemApi.shareItem(item, response.getJsonArray(), new ResponseCallback() {
					            @Override
					            public void onResponse(ApiResponse response) {
						            handleResponse(response);
					            }
				            });
			            }
			            else
			            {
					    	//the parent item could not be fetched
				            doneButton.setClickable(true);
			            }
		            }
	            });
	        }
	        else
	        {
		        //no parent item to look up
		        ItemApi.shareItem(item, null, new ResponseCallback() {
			        @Override
			        public void onResponse(ApiResponse response) {
				        handleResponse(response);
			        }
		        });
	        }
        }
    }

	public void handleResponse(ApiResponse response) {
		// On success the icon is changed and the keyboard is hidden before popping back, and the
		// browsing screen then reloads its folder.
		if(!response.hasError()) {
			doneButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_action_new));
			doneButton.setClickable(true);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else {
			Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
		}
		doneButton.setClickable(true);
	}

    @Override
    public void onResume() {
        // Waits 100 ms before focusing the title field and showing the keyboard.
        titleInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                titleInput.requestFocus();
                imm.showSoftInput(titleInput, 0);
            }
        }, 100);
        super.onResume();
    }
}
