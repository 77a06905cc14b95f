/*
 * Binds a list of book maps to rows inflated from one layout. getView inflates a row only when
 * none is recycled and keeps its views in a ViewHolder stored as the row's tag. It then writes the
 * number, name, author and year, lets a subclass add its own fields through fill, and finally
 * passes the cover url to an ImageLoader that all rows of this adapter share. Subclasses pick the
 * layout through the protected constructor.
 */
package app.Ebook.Parliament.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.Ebook.Parliament.ImageLoader.ImageLoader;
import app.Ebook.Parliament.R;
import app.Ebook.Parliament.Variable.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a collection's books: number, cover, name, author and year from each map. The shelf's
 * adapters reuse it with their own layouts.
 */
public class ListViewAdapter extends BaseAdapter {

	protected Activity activity;
	protected ArrayList<HashMap<String, Object>> data;
	protected ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * The resource every new row is inflated from. Ids missing from it come back as null views,
	 * which setText skips.
	 */
	private int layout;

	public ListViewAdapter(Activity activity, ArrayList<HashMap<String, Object>> data) {
		this(activity, data, R.layout.list_row);
	}

	protected ListViewAdapter(Activity activity, ArrayList<HashMap<String, Object>> data, int layout) {
		this.activity = activity;
		this.data = data;
		this.layout = layout;
		this.inflater = LayoutInflater.from(activity);
		// Built once per adapter, so every row binds through the same memory cache and view-to-url
		// map.
		this.imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the order of data rather than the books
		// themselves.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.txtNumber = convertView.findViewById(R.id.txtNumber);
			holder.imgBook = convertView.findViewById(R.id.imgBook);
			holder.txtBookName = convertView.findViewById(R.id.txtBookName);
			holder.txtBookAuthor = convertView.findViewById(R.id.txtBookAuthor);
			holder.txtBookYear = convertView.findViewById(R.id.txtBookYear);
			holder.txtDate = convertView.findViewById(R.id.txtDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = data.get(position);
		setText(holder.txtNumber, map.get("LIST_NUMBER"));
		setText(holder.txtBookName, map.get("BOOK_NAME"));
		setText(holder.txtBookAuthor, map.get("BOOK_AUTHOR"));
		setText(holder.txtBookYear, map.get("BOOK_YEAR"));
		// Runs after the common fields are set, so a subclass can overwrite any of them as well as
		// fill its own.
		fill(holder, map);
		// Runs on every bind, including for reused rows, so the loader records the newest url for
		// this view and an older download cannot land in it.
		imageLoader.DisplayImage(String.valueOf(map.get("BOOK_IMAGE")), holder.imgBook);
		return convertView;
	}

	/** What a subclass shows beyond the common fields. */
	protected void fill(ViewHolder holder, HashMap<String, Object> map) {
	}

	private static void setText(TextView view, Object value) {
		// A null view means the layout lacks that id; a null value is shown as empty text rather
		// than "null".
		if (view != null)
			view.setText(value == null ? "" : value.toString());
	}
}
