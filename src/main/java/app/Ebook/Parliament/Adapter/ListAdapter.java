package app.Ebook.Parliament.Adapter;

import android.app.Activity;

import app.Ebook.Parliament.R;
import app.Ebook.Parliament.Variable.Initial;
import app.Ebook.Parliament.Variable.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the shelf as a list: the common fields and the loan's expiry date.
 */
public class ListAdapter extends ListViewAdapter {

	public ListAdapter(Activity activity, ArrayList<HashMap<String, Object>> data) {
		super(activity, data, R.layout.shelf_row);
	}

	@Override
	protected void fill(ViewHolder holder, HashMap<String, Object> map) {
		holder.txtDate.setText(Initial.booksActivity.FormatDate(String.valueOf(map.get("BOOK_EXPIRE"))));
	}
}
