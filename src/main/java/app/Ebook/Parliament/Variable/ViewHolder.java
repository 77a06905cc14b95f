/*
 * Holds view references for a list row. Every field is public and starts null, and the code that
 * fills a row assigns only the views it uses.
 */
package app.Ebook.Parliament.Variable;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public TextView txtNumber;
    public TextView textView;
    public TextView txtNameList;
    public TextView txtBookYear;
    public TextView txtBookName;
    public TextView txtBookAuthor;
    public TextView txtBookCount;
    public ImageView imgRec;
    public ImageView imgDelete;
    public ImageView imgCommunity;
    public ImageView imgIconList;
    public ImageView imgBook;
    public TextView txtPage;
    public TextView txtTitle;
    public TextView txtDate;
    /**
     * This is the only container field; all the others are text or image views.
     */
    public FrameLayout mFrameLayout;
}
