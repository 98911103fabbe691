/*
 * Drives SafekeyboardDialog through its real view tree under Robolectric. Each test builds a
 * dialog on the activity, registers a callback that records results in calls, and then finds keys,
 * points and the title by walking the window's decor view. It checks their text, visibility,
 * colors and the recorded callbacks. Encrypted output is checked by decrypting it with
 * javax.crypto under the AES/ECB/PKCS5 settings that NativeJni documents. Buttons are found only
 * by their label, so the close button is found by its empty text.
 */
package com.calmeto.safekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SafekeyboardDialogTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity and an empty
	 * calls list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class)
			.setup().get();

	/**
	 * The callback appends "data:length" or "cancel" in call order, and tests read results by
	 * position, for example calls.get(0).
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Use create when a test must configure the dialog before it appears, and show when the
	 * defaults are enough.
	 */
	private SafekeyboardDialog show(boolean randomKey, boolean changePwd) {
		SafekeyboardDialog dialog = create(randomKey, changePwd);
		dialog.show();
		return dialog;
	}

	private SafekeyboardDialog create(boolean randomKey, boolean changePwd) {
		SafekeyboardDialog dialog = new SafekeyboardDialog(activity, randomKey,
				changePwd);
		dialog.setPasswordCallback(new SafekeyboardDialog.OnPasswordCallback() {
			public void onPasswordEncryptFinish(String data, int length) {
				calls.add(data + ":" + length);
			}

			public void onCancel() {
				calls.add("cancel");
			}
		});
		return dialog;
	}

	/**
	 * The walk is depth-first with each parent before its children, so lists follow layout order,
	 * and the key-order assertions depend on that.
	 */
	private static List<View> views(View view) {
		List<View> all = new ArrayList<View>();
		all.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all;
	}

	private static List<View> views(SafekeyboardDialog dialog) {
		return views(dialog.getWindow().getDecorView());
	}

	/**
	 * Collects the text of every Button in tree order, including the close button's empty label.
	 */
	private static List<String> keyTexts(SafekeyboardDialog dialog) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(dialog)) {
			if (v instanceof Button) {
				texts.add(((Button) v).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Returns the first Button with that label and throws AssertionError otherwise, so a missing
	 * key fails the test and names the key.
	 */
	private static Button key(SafekeyboardDialog dialog, String text) {
		for (View v : views(dialog)) {
			if (v instanceof Button
					&& ((Button) v).getText().toString().equals(text)) {
				return (Button) v;
			}
		}
		throw new AssertionError("no key " + text);
	}

	/**
	 * Any ImageView whose direct parent is a RelativeLayout counts as a password point.
	 */
	private static List<ImageView> points(SafekeyboardDialog dialog) {
		List<ImageView> points = new ArrayList<ImageView>();
		for (View v : views(dialog)) {
			if (v instanceof ImageView && v.getParent() instanceof RelativeLayout) {
				points.add((ImageView) v);
			}
		}
		return points;
	}

	private static int shownPoints(SafekeyboardDialog dialog) {
		int shown = 0;
		for (ImageView point : points(dialog)) {
			if (point.getVisibility() == View.VISIBLE) {
				shown++;
			}
		}
		return shown;
	}

	/**
	 * Finds the title by its fixed prompt text, so tests that change this text must also change
	 * this match.
	 */
	private static TextView title(SafekeyboardDialog dialog) {
		for (View v : views(dialog)) {
			if (v instanceof TextView && ((TextView) v).getText().toString()
					.equals("请输入您的支付密码")) {
				return (TextView) v;
			}
		}
		throw new AssertionError("no title");
	}

	/**
	 * Reads two hex characters per byte, so "0a1f" gives the bytes 10 and 31, then decrypts with a
	 * fixed ASCII key and decodes the result as ASCII.
	 */
	private static String decrypt(String hex) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				"safekeyboard-key".getBytes("US-ASCII"), "AES"));
		return new String(cipher.doFinal(data), "US-ASCII");
	}

	private static void type(SafekeyboardDialog dialog, String digits) {
		for (char c : digits.toCharArray()) {
			key(dialog, String.valueOf(c)).performClick();
		}
	}

	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private int color(int resId) {
		return activity.getResources().getColor(resId);
	}

	/**
	 * The first create should copy the asset byte for byte. After the file's time is backdated, a
	 * second dialog must leave it unchanged, which shows that a library already present is not
	 * copied again.
	 */
	@Test
	public void installsNativeLibraryOnce() throws Exception {
		create(false, false);
		File lib = new File(activity.getFilesDir(), "safekeyboard.so");
		InputStream asset = activity.getAssets().open(
				"so/armeabi-v7a/safekeyboard.lib");
		assertEquals(asset.available(), lib.length());
		asset.close();

		assertTrue(lib.setLastModified(1000000000L));
		show(true, false);
		assertEquals(1000000000L, lib.lastModified());
	}

	/**
	 * Portrait order is the close key first, then 1 to 9, delete, 0 and confirm. It starts with
	 * six hidden points and confirm disabled.
	 */
	@Test
	public void showsPortraitKeyboard() {
		SafekeyboardDialog dialog = show(false, false);
		assertTrue(dialog.isShowing());
		assertEquals(Arrays.asList("", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "删除", "0", "确认"), keyTexts(dialog));
		assertEquals(6, points(dialog).size());
		assertEquals(0, shownPoints(dialog));
		assertFalse(key(dialog, "确认").isEnabled());
		assertTrue(title(dialog).isShown());

		// The close button's art: normal and pressed, each a 48 px image.
		StateListDrawable close = (StateListDrawable) key(dialog, "")
				.getBackground();
		assertEquals(2, close.getStateCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(48, ((BitmapDrawable) close.getStateDrawable(i))
					.getBitmap().getWidth());
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void showsLandscapeKeyboard() {
		SafekeyboardDialog dialog = show(false, false);
		assertEquals(Arrays.asList("", "1", "2", "3", "4", "5", "删除", "6", "7",
				"8", "9", "0", "确认"), keyTexts(dialog));
		View delete = (View) key(dialog, "删除").getParent();
		View confirm = (View) key(dialog, "确认").getParent();
		ViewGroup rowOne = (ViewGroup) delete.getParent();
		ViewGroup rowTwo = (ViewGroup) confirm.getParent();
		ViewGroup rows = (ViewGroup) rowOne.getParent();
		assertEquals(2, rows.getChildCount());
		assertSame(rowOne, rows.getChildAt(0));
		assertSame(rowTwo, rows.getChildAt(1));
		assertSame(delete, rowOne.getChildAt(5));
		assertSame(confirm, rowTwo.getChildAt(5));
		assertEquals(6, rowTwo.getChildCount());

		// The points' row sits beside the title.
		assertSame(title(dialog).getParent(), points(dialog).get(0).getParent()
				.getParent().getParent());
	}

	/**
	 * Removing the three non-digit labels must leave ten labels that cover 0 to 9, so each digit
	 * appears exactly once in the shuffle.
	 */
	@Test
	public void randomKeysShowEachDigitOnce() {
		SafekeyboardDialog dialog = show(true, false);
		List<String> digits = keyTexts(dialog);
		digits.removeAll(Arrays.asList("", "删除", "确认"));
		assertEquals(10, digits.size());
		for (int i = 0; i < 10; i++) {
			assertTrue(digits.contains(String.valueOf(i)));
		}
	}

	@Test
	public void typingFillsPointsUpToSix() {
		// Confirm turns on only at exactly six digits. Five digits keep it off, and the sixth
		// digit enables it.
		SafekeyboardDialog dialog = show(false, false);
		type(dialog, "12345");
		assertEquals(5, shownPoints(dialog));
		assertFalse(key(dialog, "确认").isEnabled());
		type(dialog, "67");
		assertEquals(6, shownPoints(dialog));
		assertTrue(key(dialog, "确认").isEnabled());

		// A seventh digit is ignored: one delete leaves five.
		key(dialog, "删除").performClick();
		assertEquals(5, shownPoints(dialog));
		assertFalse(key(dialog, "确认").isEnabled());
	}

	@Test
	public void deleteRemovesLastDigit() throws Exception {
		// Delete on empty input stays at zero. Typing "12" and deleting keeps "1", and "34567"
		// then makes "134567", which the decrypted result must match.
		SafekeyboardDialog dialog = show(false, false);
		key(dialog, "删除").performClick();
		assertEquals(0, shownPoints(dialog));
		type(dialog, "12");
		key(dialog, "删除").performClick();
		assertEquals(1, shownPoints(dialog));
		type(dialog, "34567");
		key(dialog, "确认").performClick();
		assertEquals("134567", decrypt(calls.get(0).split(":")[0]));
	}

	@Test
	public void changePasswordClearsPointsOnFirstDelete() {
		// Change-password mode opens with all six points shown as a placeholder, and the first
		// delete clears them all instead of removing one. After that, delete removes one digit at
		// a time: three digits minus one leaves two.
		SafekeyboardDialog dialog = show(false, true);
		assertEquals(6, shownPoints(dialog));
		key(dialog, "删除").performClick();
		assertEquals(0, shownPoints(dialog));
		assertFalse(key(dialog, "确认").isEnabled());
		type(dialog, "123");
		key(dialog, "删除").performClick();
		assertEquals(2, shownPoints(dialog));

		// Whatever the first typed digit does, the delete after it clears everything, so one more
		// digit shows exactly one point.
		dialog = show(false, true);
		type(dialog, "1");
		key(dialog, "删除").performClick();
		type(dialog, "2");
		assertEquals(1, shownPoints(dialog));
	}

	@Test
	public void confirmEncryptsDigitsAndCloses() throws Exception {
		// Six digits fit one 16-byte AES block after padding, so the ciphertext is 32 hex
		// characters. The reported length is the digit count, 6, not the ciphertext size.
		SafekeyboardDialog dialog = show(true, false);
		type(dialog, "902718");
		key(dialog, "确认").performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, calls.size());
		String[] result = calls.get(0).split(":");
		assertEquals("6", result[1]);
		assertTrue(result[0].matches("[0-9a-f]{32}"));
		assertEquals("902718", decrypt(result[0]));
	}

	@Test
	public void closeButtonAndBackKeyCancelOnce() {
		// Both the close button and the back key must dismiss the dialog and report exactly one
		// cancel each.
		SafekeyboardDialog dialog = show(false, false);
		key(dialog, "").performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("cancel"), calls);

		dialog = show(false, false);
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("cancel", "cancel"), calls);
	}

	@Test
	public void ownLookReplacesBuiltInDrawings() {
		// The look setters must be called before show. The checks map each call to a view: the
		// root's first two children get the setBg colors, the points' parent gets the setPwdBg
		// color, and the close key gets the setCloseSelectorBg color.
		SafekeyboardDialog dialog = create(false, false);
		dialog.setLock(android.R.drawable.ic_lock_lock);
		dialog.setBg(android.R.color.white, android.R.color.black);
		dialog.setKeySelector(android.R.color.darker_gray,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
		dialog.setKeyColorSelector(android.R.color.holo_green_dark,
				android.R.color.holo_orange_dark, android.R.color.holo_purple);
		dialog.setPwdBg(android.R.color.background_light,
				android.R.drawable.star_on);
		dialog.setCloseSelectorBg(android.R.color.holo_red_light);
		dialog.show();

		ViewGroup root = (ViewGroup) ((ViewGroup) dialog
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(color(android.R.color.white), color(root.getChildAt(0)));
		assertEquals(color(android.R.color.black), color(root.getChildAt(1)));
		ImageView point = points(dialog).get(0);
		assertEquals(color(android.R.color.background_light),
				color((View) point.getParent()));
		assertNotNull(point.getDrawable());
		ImageView lock = (ImageView) ((ViewGroup) title(dialog).getParent())
				.getChildAt(0);
		assertNotNull(lock.getDrawable());
		assertEquals(color(android.R.color.holo_red_light),
				color(key(dialog, "")));
		// Digit, delete and confirm keys take the first, second and third setKeySelector colors.
		// Text colors follow setKeyColorSelector in the same order for digits and delete.
		Button number = key(dialog, "5");
		Button delete = key(dialog, "删除");
		assertEquals(color(android.R.color.darker_gray), color(number));
		assertEquals(color(android.R.color.holo_red_dark), color(delete));
		assertEquals(color(android.R.color.holo_blue_dark),
				color(key(dialog, "确认")));
		assertEquals(color(android.R.color.holo_green_dark),
				number.getCurrentTextColor());
		assertEquals(color(android.R.color.holo_orange_dark),
				delete.getCurrentTextColor());
	}

	@Test
	public void customViewReplacesKeyboard() {
		// A custom view set before show replaces the whole keyboard, so no Button is left in the
		// tree.
		SafekeyboardDialog dialog = create(false, false);
		TextView own = new TextView(activity);
		dialog.setCustomView(own);
		dialog.show();
		assertTrue(views(dialog).contains(own));
		assertEquals(0, keyTexts(dialog).size());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void convertsUnitsWithDensityAndFontScale() {
		// xxhdpi has density 3, so 5 dp is 15 px. A font scale of 1.5 gives a scaled density of
		// 4.5, so 10 sp is 45 px. Each reverse conversion must give back the original value.
		RuntimeEnvironment.setFontScale(1.5f);
		SafekeyboardDialog dialog = create(false, false);
		assertEquals(15, dialog.dip2px(5));
		assertEquals(5, dialog.px2dip(15));
		assertEquals(45, dialog.sp2px(10));
		assertEquals(10, dialog.px2sp(45));
	}
}
