/*
 * A GridView with no behavior of its own; its two-argument constructor lets layouts inflate it.
 */
package app.Ebook.Parliament.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The shelf's grid of books.
 */
public class Custom_Shelf_new extends GridView {

	public Custom_Shelf_new(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
