/*
 * Displays cover images: DisplayImage records the url wanted for each view and answers from memory
 * when it can. Otherwise a shared three-thread pool loads the file from disk, or downloads it
 * first, decodes a scaled copy and posts it back to the main thread. The post only sets the bitmap
 * if the view still wants that url.
 */
package app.Ebook.Parliament.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread into ImageViews, cached in memory and in FileCache, scaled down
 * to about the required size.
 */
public class ImageLoader {

	private final FileCache fileCache;
	private final int requiredSize;
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let recycled-away views be dropped, and the value is the latest url asked for each
	 * view.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Static, so all loaders together run at most three loads at once.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Posting through this handler puts the setImageBitmap calls on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this(context, 100);
	}

	public ImageLoader(Context context, int requiredSize) {
		this.fileCache = new FileCache(context);
		this.requiredSize = requiredSize;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so even a memory hit cancels the display of a download
		// still pending for this view.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				// Failed loads are not cached, so the next display of that url tries again.
				if (loaded != null)
					memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// the view may have been reused for another url meanwhile
						if (loaded != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The disk copy is looked up by the url's hash code, so the disk cache is checked before
		// any download.
		File file = fileCache.getFile(url);
		Bitmap bitmap = decodeFile(file);
		if (bitmap != null)
			return bitmap;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			return decodeFile(file);
		} catch (Exception e) {
			// Deleting the partial file stops decodeFile from trying it on the next request.
			file.delete(); // a copy cut short is not kept in the cache
			return null;
		}
	}

	/** Decodes with the largest power-of-two sampling that keeps both sides at least requiredSize. */
	private Bitmap decodeFile(File file) {
		if (!file.isFile())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		// Example with requiredSize 100 and a 1000×600 image: scale 2 gives 500×300 and scale 4
		// gives 250×150, both kept, but scale 8 would give 75 for the height, so 4 is used and the
		// bitmap is about 250×150.
		while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
