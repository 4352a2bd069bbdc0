/*
 * Downloads a URL into a file under the app directory. The body is streamed in 8 KB chunks into a
 * sibling ".part" file, which is renamed onto the destination only once the whole body has been
 * copied. An interrupted transfer therefore never leaves a half-written file under the final name.
 * A non-200 reply, any exception or a failed rename returns false.
 */
package com.fenrivo.travel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	public static boolean download(String url, String destination) {
		File file = new File(Helper.getAppDir() + destination);
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are five seconds, so an unreachable host fails this blocking call
			// quickly.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			is.close();
			return part.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			return false;
		}
	}
}
