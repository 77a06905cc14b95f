/*
 * Swaps pages in MainActivity's frame_container, optionally recording a tag in Var's backward
 * stack and the fragment back stack, and checks login state from the preferences. The context
 * passed in has to be a FragmentActivity, since every page method casts to it.
 */
package app.Ebook.Parliament;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import app.Ebook.Parliament.constants.Var;

/**
 * Page changes inside MainActivity's frame, and small shared checks.
 */
public class BenUtils {

	public static void replaceFragment(Fragment fragment, Context context) {
		// commitAllowingStateLoss does not throw after the activity saved its state, though such a
		// change can then be lost.
		transaction(fragment, context).commitAllowingStateLoss();
	}

	/** The tag is kept in Var.BACKWARD_STACK, so back from the new page returns to this one. */
	public static void replaceFragmentWithBackStack(Fragment fragment, Context context, String tag) {
		// The tag is recorded before the commit.
		Var.addToBackwardStack(tag);
		transaction(fragment, context).addToBackStack(tag).commitAllowingStateLoss();
	}

	private static FragmentTransaction transaction(Fragment fragment, Context context) {
		return ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, fragment);
	}

	public static void backward(Context context) {
		((FragmentActivity) context).getSupportFragmentManager().popBackStack();
	}

	/**
	 * Logged in means the stored user name is not empty.
	 */
	public static boolean isLogin(Context context) {
		return !new PreferenceClass(context).getStringUsername().equals("");
	}

	public static void setDialogBGTransparent(Dialog dialog) {
		// The window's default background is replaced so only the dialog layout's own drawing
		// shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
