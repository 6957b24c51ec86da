package ui.files;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.strategeens.geens.R;

/**
 * Shows the help text, which the layout holds.
 */
public class HelpFragment extends Fragment {

	public HelpFragment() {}

	public static HelpFragment newInstance() {
		return new HelpFragment();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // enable the options menu here
        setHasOptionsMenu(true);

    	return inflater.inflate(R.layout.f_help, container, false);
    }
}
