/*
 * Lets the user edit the name of a file item and passes a changed name to the BrowserFragment
 * shown in content_frame. newInstance packs the title, the button texts, the parcelable item and
 * its position into the arguments, and onCreateDialog reads them back. It then builds a single
 * EditText capped at 255 characters and forces the soft keyboard up. The positive button stays
 * disabled while the name is empty or longer than 255 characters, both when the dialog first shows
 * and after each edit.
 */
package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.strategeens.geens.R;

import model.FileItem;
import ui.files.BrowserFragment;

public class RenameDialogFragment extends DialogFragment{
	private EditText nameField;
	private String originalName, positiveText, negativeText;
	private FileItem item;
	private int index;
	
	/**
	 * The position is only stored here and is handed unchanged, together with the item, to
	 * renameItem.
	 */
	public static RenameDialogFragment newInstance(String title, String positiveButtonText, String negativeButtonText,
												   FileItem item, int position) {
		RenameDialogFragment frag = new RenameDialogFragment();
        Bundle args = new Bundle();
        // onCreateDialog() reads these values back by the same keys, so a key renamed here must also be renamed
        // there.
        args.putString("itemTitle", title);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("negativeButtonText", negativeButtonText);
        args.putParcelable("item", item);
        args.putInt("index", position);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
	    final InputMethodManager _InputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_FORCED raises the keyboard without waiting for focus, so both buttons call
	    // hideKeyboard before the dialog closes.
	    _InputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    
	    originalName = getArguments().getString("itemTitle");
	    positiveText = getArguments().getString("positiveButtonText");
	    negativeText = getArguments().getString("negativeButtonText");
	    item = getArguments().getParcelable("item");
	    index = getArguments().getInt("index");
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	nameField = new EditText(getActivity());
    	nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	nameField.setLayoutParams(lp);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(255);
        nameField.setFilters(FilterArray);
        // The text is set before the TextWatcher is attached, so this initial value does not
        // trigger it, and the OnShowListener below sets the starting button state instead.
        nameField.setText(originalName);
		
		builder.setTitle(getResources().getString(R.string.rename_file));
		
		builder.setView(nameField)
        	.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					hideKeyboard();
					// For example, an original "Notes" and an entry " Notes " trim to the same
					// string, so nothing is renamed. Only a changed trimmed name reaches
					// renameItem, and the cast requires content_frame to hold a BrowserFragment.
					if(!nameField.getText().toString().trim().equals(originalName)){
						((BrowserFragment) getFragmentManager().findFragmentById(R.id.content_frame)).renameItem(nameField.getText().toString().trim(), item, index);
					}
					
				}
        		
        	})
        	.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					hideKeyboard();
					dismiss();
				}
        		
        	});

		final AlertDialog dialog = builder.create();
		
        // The buttons of an AlertDialog exist only once it is shown, so the initial enabled state
        // is set here rather than right after create().
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialogInterface) {
                if(originalName.length() == 0 || originalName.length() > 255){
                	((AlertDialog) dialogInterface).getButton(
    	                AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
		
		nameField.addTextChangedListener(new TextWatcher()
        {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // For example, deleting every character gives length 0 and disables the button, and
            // typing one letter gives length 1 and enables it again. The length is measured on the
            // untrimmed text.
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() == 0 ||
                   editable.toString().length() > 255)
                {
                    dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else
                {
                    dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        
        return dialog;
	}

	/**
	 * Uses the window token of nameField, so it works only after onCreateDialog has created the
	 * field.
	 */
	public void hideKeyboard(){
		final InputMethodManager _InputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		_InputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
	}
}
