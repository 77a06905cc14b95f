package app.Ebook.Parliament.ImageLoader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Files kept in <external storage>/tmp: downloaded PDFs under their own names, images under the
 * hash of their url.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(Environment.getExternalStorageDirectory(), "tmp");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public File getFilePDF(String name) {
		return new File(cacheDir, name);
	}

	public boolean deleteFile(String name) {
		return getFilePDF(name).delete();
	}
}
