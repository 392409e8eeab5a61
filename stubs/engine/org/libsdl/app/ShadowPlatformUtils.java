// Stand-in for the game's native engine: takes PlatformUtils' native calls under Robolectric.
package org.libsdl.app;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(value = PlatformUtils.class, isInAndroidSdk = false)
public class ShadowPlatformUtils {
	/** The file that an upload reads, opened on the first block of the transfer. */
	static InputStream upload;
	/** The bytes that downloads handed to the engine. */
	static final ByteArrayOutputStream downloaded = new ByteArrayOutputStream();

	@Implementation
	protected static void initPlatformUtilsPointers() {
		Log.i("engine", "initPlatformUtilsPointers");
	}

	@Implementation
	protected static void buttonClicked(int button, String enteredtext) {
		Log.i("engine", "buttonClicked " + button + " " + enteredtext);
	}

	@Implementation
	protected static void setUploadProgress(int progress, String info) {
		Log.i("engine", "setUploadProgress " + progress + " " + info);
	}

	@Implementation
	protected static void setDownloadProgress(int progress, String info) {
		Log.i("engine", "setDownloadProgress " + progress + " " + info);
	}

	/** Type 1 fills data from the upload's file, type 0 keeps the downloaded bytes; -1 ends. */
	@Implementation
	protected static int transferData(byte[] data, int datalength, int type) throws IOException {
		Log.i("engine", "transferData " + (data == null ? "null" : data.length) + " " + datalength + " " + type);
		if (datalength < 0) {
			if (upload != null)
				upload.close();
			upload = null;
			return 0;
		}
		if (type == 0) {
			downloaded.write(data, 0, datalength);
			return datalength;
		}
		if (upload == null)
			upload = new FileInputStream(PlatformUtils.uploadName);
		return upload.readNBytes(data, 0, datalength);
	}
}
