/*
 * Shows the about screen, filling its version text from a format string resource with two fixed
 * values as the view is inflated. The fragment takes no arguments and keeps the inflated view in a
 * field.
 */
package ui.files;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.strategeens.geens.R;

public class AboutFragment extends Fragment {

	private View view;
	
	public AboutFragment() {}
	
	public static AboutFragment newInstance() {
		return new AboutFragment();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // enable the options menu here
        setHasOptionsMenu(true);

    	view = inflater.inflate(R.layout.f_about, container, false);

    	((TextView) view.findViewById(R.id.version)).setText(getString(R.string.app_version, "0.1", 9));
    	
    	return view;
    }
}
