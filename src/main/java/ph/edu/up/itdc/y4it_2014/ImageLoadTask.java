/*
 * doInBackground opens the URL's stream on a worker thread, decodes it and always closes the
 * stream. onPostExecute runs on the UI thread, the only place the ImageView is touched.
 */
package ph.edu.up.itdc.y4it_2014;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a picture off the UI thread and sets it on an ImageView. When nothing comes back the
 * ImageView keeps what it showed.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private final String url;
	private final ImageView imageView;

	public ImageLoadTask(String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			InputStream inputStream = new URL(url).openStream();
			try {
				// decodeStream gives null for data it cannot decode, and an IOException also gives
				// null, so both cases leave the picture unchanged.
				return BitmapFactory.decodeStream(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
