package app.Ebook.Parliament;

import android.support.v4.app.Fragment;

/**
 * A page whose activity title follows the stored user: "User : name" when logged in, else empty.
 */
public abstract class AutoSetTitleFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		String username = new PreferenceClass(getActivity()).getStringUsername();
		getActivity().setTitle(username.equals("") ? "" : "User : " + username);
	}
}
