/*
 * Binds the keyboard's two native functions to the library file in the app's files directory, so
 * load must run before getRandomKey or encrypt is called.
 */
package com.calmeto.safekeyboard;

import android.content.Context;

import java.io.File;

/**
 * The keyboard's native part: it shuffles the keys and encrypts the digits. Its library is the
 * file safekeyboard.so that SafekeyboardDialog copies into the app's files directory.
 */
class NativeJni {

	/**
	 * Loads the native library from the app's files directory.
	 *
	 * @param context
	 *            The context whose files directory holds safekeyboard.so
	 */
	static void load(Context context) {
		// System.load needs an absolute path, so the library is looked up in getFilesDir rather
		// than by name on the system library path.
		System.load(new File(context.getFilesDir(), SafekeyboardDialog.SO)
				.getAbsolutePath());
	}

	/**
	 * Returns a new array holding each digit 0-9 once, in random order.
	 */
	static native int[] getRandomKey();

	/**
	 * Encrypts data with AES-128 (ECB, PKCS#5 padding) under the library's key.
	 *
	 * @return the encrypted bytes as lowercase hex
	 */
	static native String encrypt(String data);
}
