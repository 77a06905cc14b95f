package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the outside PDF viewer (a renderer, not rebuilt here): opened with a file path, it
 * shows the book's name and that path.
 */
public class MuPDFActivity extends Activity {

	private static String bookName = "";

	public static void SetBookName(String name, String id) {
		bookName = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(bookName + "\n" + (getIntent().getData() == null ? "" : getIntent().getData().getPath()));
		setContentView(text);
	}
}
