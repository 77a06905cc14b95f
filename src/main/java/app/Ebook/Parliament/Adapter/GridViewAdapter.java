package app.Ebook.Parliament.Adapter;

import android.app.Activity;

import app.Ebook.Parliament.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cells of the shelf grid: cover and name.
 */
public class GridViewAdapter extends ListViewAdapter {

	public GridViewAdapter(Activity activity, ArrayList<HashMap<String, Object>> data) {
		super(activity, data, R.layout.grid_cell);
	}
}
