/*
 * Shows a PIN-entry dialog with six masked digit slots and a numeric keypad, either from a
 * supplied view or built entirely in code, and hands the typed digits to NativeJni.encrypt when
 * the confirm key is pressed. The constructor copies a per-ABI native file out of assets, calls
 * NativeJni.load, reads the orientation and fills the key grid, optionally from
 * NativeJni.getRandomKey. onCreate then builds the layout, reading every resource-id setter once,
 * so setters and setCustomView must be called before the dialog is first shown. onClick updates
 * mPassword and the slot points, and setPwdPoint enables the confirm key once all six slots are
 * filled. Without resource ids, panels, keys and slots are drawn from GradientDrawable layers
 * built below, and the close icon from embedded PNG bytes.
 */
package com.calmeto.safekeyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SafekeyboardDialog extends Dialog implements View.OnTouchListener,
		View.OnClickListener {

	private static final int BTN_NORMAL = 1;

	/**
	 * Button state values index the color tables. createButtonBG reads rows state and state + 1,
	 * so NORMAL uses rows 1-2, PRESS rows 3-4 and DISABLE rows 5-6. Row 0 is always the outer
	 * border.
	 */
	private static final int BTN_PRESS = 2 + BTN_NORMAL;

	private static final int BTN_DISABLE = 2 + BTN_PRESS;

	/**
	 * Corner radius in pixels for every rounded corner; RADIUS, about 84.85, is passed to
	 * setGradientRadius on each layer.
	 */
	private static final float RAD = 10;
	private static final float RADIUS = (float) (Math.sqrt(2) * 60);
	/**
	 * Eight values as x/y pairs for the top-left, top-right, bottom-right and bottom-left corners,
	 * so this rounds all four.
	 */
	private static final float[] RADII_ROUND = { RAD, RAD, RAD, RAD, RAD, RAD,
			RAD, RAD };

	/**
	 * Rounds only the two top corners, leaving the bottom square where the top panel meets the
	 * keypad panel.
	 */
	private static final float[] RADII_ROUND_TOP = { RAD, RAD, RAD, RAD, 0, 0,
			0, 0 };

	/**
	 * Mirror of RADII_ROUND_TOP: square top and rounded bottom, for the keypad panel.
	 */
	private static final float[] RADII_ROUND_BOTTOM = { 0, 0, 0, 0, RAD, RAD,
			RAD, RAD };

	/**
	 * Rows are gradient color lists for createButtonBG: row 0 the border, rows 1-2 normal, 3-4
	 * pressed, 5-6 disabled. Rows with five entries give a multi-stop gradient.
	 */
	private static final int[][] grayColor = {
			{ 0xff747384, 0xff5a596c },
			{ 0xffffffff, 0xffc9c8cf },
			{ 0xffececee, 0xffe7e7ea, 0xffdfdfe3, 0xffd9d9dd, 0xffd5d5da },
			{ 0xff9f9eaa, 0xff828192 },
			{ 0xff757485, 0xff787787, 0xff7b7a8a, 0xff8c8b9a, 0xff9695a3 },
			{ 0xffececee, 0xffededef },
			{ 0xffd4d4d9, 0xffd8d8dd, 0xffe0e0e3, 0xffe7e7ea, 0xffececee } };

	/**
	 * Has only rows 0-4, so it serves the normal and pressed faces; the disabled confirm key takes
	 * rows 5-6 of grayColor instead.
	 */
	private static final int[][] blueColor = {
			{ 0xff338cca, 0xff0463a6 },
			{ 0xffb0e2fb, 0xff0581c1 },
			{ 0xff54bef4, 0xff45b4ed, 0xff2da5e3, 0xff1294d8, 0xff038bd1 },
			{ 0xff86c7e9, 0xff1b8fcb },
			{ 0xff028ad1, 0xff1093d7, 0xff2aa4e2, 0xff46b5ee, 0xff56bff5 } };

	private Context mContext;

	/**
	 * Called on close, cancel and confirm without a null check, so it has to be set before the
	 * user can reach any of those.
	 */
	private OnPasswordCallback mCallback;

	/**
	 * Twelve keys in creation order, row by row; index 11 is the confirm key in both layouts, and
	 * setPwdPoint toggles it.
	 */
	private Button[] mBtnPwdKey;
	private Button mBtnClose;

	private Window mWindow;

	private View mContentView;

	/**
	 * Key labels by row and column: 4 by 3 in portrait, 2 by 6 in landscape, where column 5 holds
	 * delete and confirm and is never shown as a digit.
	 */
	private int[][] mNumbers;

	/**
	 * Next free slot in mBtnPwdKey and also the view id given to that key.
	 */
	private int mButtonId = 0;

	/**
	 * Digits typed so far, at most six, since the digit branch of onClick stops at
	 * mIvPwdPoint.length.
	 */
	private String mPassword = "";

	/**
	 * Stays true when the configuration reports neither portrait nor landscape.
	 */
	private boolean mIsPortrait = true;

	/**
	 * Only matters when mChangePwd is set; cleared by the first delete.
	 */
	private boolean mIsFirst = true;

	private boolean mChangePwd = false;

	/**
	 * Each resource id stays -1 until its setter runs; initView then uses the generated drawable
	 * or color instead.
	 */
	private int mLockResId = -1;
	private int mTopBgResId = -1;
	private int mBottomBgResId = -1;
	private int mPwdResId = -1;
	private int mPwdInputResId = -1;

	private int mNumberKeySelectorResId = -1;
	private int mDelKeySelectorResId = -1;
	private int mOkKeySelectorResId = -1;
	private int mCloseSelectorResId = -1;

	private int mNumberKeyColorSelectorResId = -1;
	private int mDelKeyColorSelectorResId = -1;
	private int mOkKeyColorSelectorResId = -1;

	/**
	 * Six slot images; a visible one marks a typed digit.
	 */
	private ImageView[] mIvPwdPoint;

	/**
	 * Receives the encrypted password, or the notice that the dialog was cancelled.
	 *
	 */
	public interface OnPasswordCallback {
		/**
		 * data is whatever NativeJni.encrypt returned for the typed digits and length is their
		 * count; with the built-in layout the confirm key is enabled only at six digits.
		 */
		void onPasswordEncryptFinish(String data, int length);
		void onCancel();
	}

	/**
	 * Construct a new SafeKeyboard dialog
	 *
	 * @param context
	 *            The context use to create the dialog
	 * @param randomKey
	 *            If is a random keyboard
	 * @param changePwd
	 *            If true, the password points start out filled and the first
	 *            delete clears them all
	 */
	public SafekeyboardDialog(Context context, boolean randomKey,
			boolean changePwd) {
		super(context);
		this.mContext = context;
		mWindow = getWindow();
		mIvPwdPoint = new ImageView[6];
		mBtnPwdKey = new Button[12];
		mChangePwd = changePwd;
		// The native file is copied into the app's files directory before NativeJni.load is
		// called.
		copyLib();
		NativeJni.load(context);
		Configuration cf = context.getResources().getConfiguration();
		int ori = cf.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
		}
		// Needs mIsPortrait set above, since the grid shape depends on it.
		initRandomNumber(randomKey);
	}

	/**
	 * Copies assets so/<abi>/safekeyboard.lib into private storage as safekeyboard.so, skipping
	 * the copy when a file of that name is already listed, so later dialogs reuse the first
	 * successful copy.
	 */
	private void copyLib() {
		OutputStream out = null;
		InputStream in = null;

		File file = mContext.getFilesDir();
		String[] files = file.list();
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(SO)) {
				return;
			}
		}
		try {
			int byteRead = 0;
			out = mContext.openFileOutput(SO, Context.MODE_PRIVATE);
			in = mContext.getAssets().open(
					"so/" + getCPU() + "/" + LIB);
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			while ((byteRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, byteRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy leaves no file behind, so the next run copies again.
			mContext.deleteFile(SO);
		} finally {
			// Closes both streams whether or not the copy succeeded; each is null-checked because
			// the failure can come before it was opened.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps Build.CPU_ABI to an asset folder by substring. Order matters: "armeabi-v7a" is checked
	 * before the fallback, and "x86_64" matches "x86", so it gets the x86 folder. Any ABI with
	 * none of these substrings, "arm64-v8a" for one, gets "armeabi".
	 */
	private String getCPU() {
		String result = Build.CPU_ABI;
		if (result.contains("mips"))
			return "mips";
		if (result.contains("x86"))
			return "x86";
		if (result.contains("armeabi-v7a"))
			return "armeabi-v7a";
		return "armeabi";
	}

	/**
	 * Set your customize layout for dialog ( if you choose using set it )
	 *
	 * @param view
	 *            init from your layout file
	 */
	public void setCustomView(View view) {
		// Must come before the first show, since onCreate reads it once; with a view set, initView
		// is skipped, so no keys or slots are built here.
		this.mContentView = view;
	}

	/**
	 * Fills mNumbers from NativeJni.getRandomKey when randomKey is set; x stops at 9, so only
	 * indices 0-9 are read. Portrait trace: cells (0,0) to (2,2) get random[0..8], then (3,0),
	 * (3,1) and (3,2) all get random[9]; only (3,1) shows a digit, since the other two become
	 * delete and confirm. Landscape visits 2 by 5 cells for random[0..9] and leaves column 5
	 * alone.
	 */
	private void initRandomNumber(boolean randomKey) {
		int[] random = NativeJni.getRandomKey();
		int x = 0;

		// Default layout: portrait row 3 is {0,0,0}, so its middle key reads 0; landscape shows
		// 1-5 on top and 6-9 then 0 below.
		if (mIsPortrait) {
			this.mNumbers = new int[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 },
					new int[3] };
		} else {
			this.mNumbers = new int[][] { { 1, 2, 3, 4, 5, 0 },
					{ 6, 7, 8, 9, 0, 0 } };
		}

		if (randomKey) {
			for (int i = 0; mIsPortrait ? (i < 4) : (i < 2); i++) {
				for (int j = 0; mIsPortrait ? (j < 3) : (j < 5); j++) {
					this.mNumbers[i][j] = random[x];
					if (x < 9)
						x++;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before any content is set, so the window feature comes first.
		setDialogFeature();
		if (mContentView != null)
			setContentView(mContentView);
		else
			initView();
		// Sizes the window after content is set: 85% of display width, and 55% of height in
		// portrait or 45% in landscape.
		if (mIsPortrait) {
			setDialogScale(0.85, 0.55);
		} else {
			setDialogScale(0.85, 0.45);
		}
	}

	private void setDialogFeature() {
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setBackgroundDrawableResource(android.R.color.transparent);
	}

	/**
	 * Example: a 1080 by 1920 display with w 0.85 and h 0.55 gives a 918 by 1056 pixel window; the
	 * casts truncate.
	 */
	private void setDialogScale(double w, double h) {
		WindowManager m = mWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = mWindow.getAttributes();
		p.height = (int) (d.getHeight() * h);
		p.width = (int) (d.getWidth() * w);
		mWindow.setAttributes(p);
	}

	/**
	 * Builds the dialog in code: a top panel with the prompt, close button and six slots, and a
	 * bottom panel with the key rows. Each resource id is read at this moment, so setter calls
	 * made after the first show don't change the built views.
	 */
	private void initView() {
		LinearLayout.LayoutParams lp;

		LinearLayout root = new LinearLayout(mContext);
		LinearLayout.LayoutParams lproot = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(lproot);

		// initialize top layout
		LinearLayout top = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (mTopBgResId != -1) {
			top.setBackgroundResource(mTopBgResId);
		} else {
			top.setBackgroundDrawable(createDialogBGTop());
		}
		top.setOrientation(LinearLayout.VERTICAL);
		root.addView(top, lpTop);

		// top first line
		RelativeLayout topLine1 = new RelativeLayout(mContext);

		LinearLayout.LayoutParams lpTopLine1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpTopLine1.gravity = Gravity.CENTER_HORIZONTAL;

		top.addView(topLine1, lpTopLine1);

		LinearLayout llTmp = new LinearLayout(mContext);
		RelativeLayout.LayoutParams lpTmpT = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// In landscape llTmp stays at the top-left of the row, since the slots are appended into
		// it further down.
		if (mIsPortrait) {
			lpTmpT.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		topLine1.addView(llTmp, lpTmpT);

		ImageView ivLock = new ImageView(mContext);
		if (mLockResId != -1) {
			ivLock.setImageResource(mLockResId);
		} else {
			// With no lock image the view stays empty and disabled.
			ivLock.setEnabled(false);
		}

		LinearLayout.LayoutParams lpLock = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLock.gravity = Gravity.CENTER_VERTICAL;

		if (mIsPortrait)
			lpLock.topMargin = dip2px(5);
		else
			lpLock.topMargin = dip2px(5);
		llTmp.addView(ivLock, lpLock);

		TextView tvInput = new TextView(mContext);
		tvInput.setText("请输入您的支付密码");
		tvInput.setTextColor(Color.parseColor("#747384"));
		tvInput.setTextSize(18f);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = dip2px(10);

		lpLock.gravity = Gravity.CENTER_VERTICAL;
		if (mIsPortrait)
			lp.topMargin = dip2px(5);
		else
			lp.topMargin = dip2px(5);

		llTmp.addView(tvInput, lp);

		mBtnClose = new Button(mContext);
		if (mCloseSelectorResId != -1) {
			mBtnClose.setBackgroundResource(mCloseSelectorResId);
		} else {
			// Without setCloseSelectorBg, the constructor's context has to be an Activity, since
			// createCloseIcon needs its window manager.
			mBtnClose.setBackgroundDrawable(createCloseIcon((Activity) mContext));
		}

		mBtnClose.setOnClickListener(this);

		lpTmpT = new RelativeLayout.LayoutParams(dip2px(30), dip2px(30));
		lpTmpT.rightMargin = dip2px(5);
		lpTmpT.topMargin = dip2px(5);
		lpTmpT.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lpTmpT.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topLine1.addView(mBtnClose, lpTmpT);

		// top second line
		LinearLayout topLine2 = new LinearLayout(mContext);
		topLine2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpTopLine2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (mIsPortrait) {
			lpTopLine2.topMargin = dip2px(15);
			lpTopLine2.bottomMargin = dip2px(15);
		} else {
			lpTopLine2.topMargin = dip2px(15);
			lpTopLine2.bottomMargin = dip2px(15);
		}

		// Portrait puts the slots on their own row under the prompt; landscape appends them to
		// llTmp beside it, keeping the top panel to one row.
		if (mIsPortrait) {
			lpTopLine2.gravity = Gravity.CENTER_HORIZONTAL;
			top.addView(topLine2, lpTopLine2);
		} else {
			lpTopLine2.gravity = Gravity.CENTER_VERTICAL;
			llTmp.addView(topLine2, lpTopLine2);
		}

		int i;

		for (i = 0; i < mIvPwdPoint.length; i++) {
			RelativeLayout rlTmp = new RelativeLayout(mContext);
			if (mPwdResId != -1) {
				rlTmp.setBackgroundResource(mPwdResId);
			} else {
				rlTmp.setBackgroundDrawable(createInputBoxBG());
			}
			LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(
					dip2px(30), dip2px(30));
			lpTmp.leftMargin = dip2px(5);
			lpTmp.rightMargin = dip2px(5);
			topLine2.addView(rlTmp, lpTmp);

			mIvPwdPoint[i] = new ImageView(mContext);
			if (mPwdInputResId != -1) {
				mIvPwdPoint[i].setImageResource(mPwdInputResId);
			} else {
				mIvPwdPoint[i].setImageDrawable(createBlackPoint());
			}
			// Change-password mode starts with all six points visible even though mPassword is
			// empty.
			mIvPwdPoint[i].setVisibility(mChangePwd ? View.VISIBLE
					: View.INVISIBLE);

			RelativeLayout.LayoutParams lpPwdPoint = new RelativeLayout.LayoutParams(
					dip2px(15), dip2px(15));
			lpPwdPoint.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rlTmp.addView(mIvPwdPoint[i], lpPwdPoint);
		}

		// initialize bottom layout
		LinearLayout bottom = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (mBottomBgResId != -1) {
			bottom.setBackgroundResource(mBottomBgResId);
		} else {
			bottom.setBackgroundDrawable(createDialogBGBottom());
		}
		bottom.setOrientation(LinearLayout.VERTICAL);
		root.addView(bottom, lpBottom);

		// Rows get 5 dp outer padding and 2 dp between rows, so the first row has a 5 dp top and
		// the last a 5 dp bottom. Each row and each cell has weight 1, so rows share the panel
		// height and keys share the row width evenly.
		for (i = 0; mIsPortrait ? (i < 4) : (i < 2); i++) {
			LinearLayout keyboard = new LinearLayout(mContext);
			if (i == 0)
				keyboard.setPadding(dip2px(5), dip2px(5), dip2px(5), dip2px(2));
			else if (mIsPortrait ? (i == 3) : (i == 1))
				keyboard.setPadding(dip2px(5), dip2px(2), dip2px(5), dip2px(5));
			else
				keyboard.setPadding(dip2px(5), dip2px(2), dip2px(5), dip2px(2));

			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			keyboard.setOrientation(LinearLayout.HORIZONTAL);
			for (int j = 0; mIsPortrait ? (j < 3) : (j < 6); j++) {
				RelativeLayout rlTmp = new RelativeLayout(mContext);
				rlTmp.setPadding(dip2px(5), 0, dip2px(5), 0);
				LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lpTmp.weight = 1;
				keyboard.addView(rlTmp, lpTmp);

				// Twelve keys in both layouts (4 by 3 or 2 by 6) fill mBtnPwdKey exactly, index 0
				// to 11.
				mBtnPwdKey[mButtonId] = new Button(mContext);
				mBtnPwdKey[mButtonId].setId(mButtonId);
				mBtnPwdKey[mButtonId].setOnClickListener(this);

				RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				// Delete sits at the bottom-left in portrait and the top-right in landscape.
				if (mIsPortrait ? ((i == 3) && (j == 0)) : ((i == 0) && (j == 5))) {
					mBtnPwdKey[mButtonId].setText("删除");

					mBtnPwdKey[mButtonId].setTextSize(20);
					if (mDelKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId].setTextColor(mContext
								.getResources().getColorStateList(
										mDelKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId]
								.setTextColor(createGrayButtonTextSelector());
					}

					if (mDelKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mDelKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createGrayButtonSelector());
					}

				} else if (mIsPortrait ? ((i == 3) && (j == 2)) : ((i == 1) && (j == 5))) {
					// Confirm sits at the bottom-right in either layout, which makes it the last
					// key created, index 11.
					mBtnPwdKey[mButtonId].setText("确认");
					mBtnPwdKey[mButtonId].setTextSize(20);
					if (mOkKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId].setTextColor(mContext
								.getResources().getColorStateList(
										mOkKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId].setTextColor(Color.WHITE);
					}
					// Confirm starts disabled; setPwdPoint enables it only when the sixth slot is
					// filled.
					mBtnPwdKey[mButtonId].setEnabled(false);

					if (mOkKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mOkKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createBlueButtonSelector());
					}
				} else {
					// Digit labels come from mNumbers at the same row and column.
					mBtnPwdKey[mButtonId]
							.setText("" + mNumbers[i][j]);
					mBtnPwdKey[mButtonId].setTextSize(20);
					if (mNumberKeyColorSelectorResId != -1) {
						mBtnPwdKey[mButtonId].setTextColor(mContext
								.getResources().getColorStateList(
										mNumberKeyColorSelectorResId));
					} else {
						mBtnPwdKey[mButtonId]
								.setTextColor(createGrayButtonTextSelector());
					}

					if (mNumberKeySelectorResId != -1) {
						mBtnPwdKey[mButtonId]
								.setBackgroundResource(mNumberKeySelectorResId);
					} else {
						mBtnPwdKey[mButtonId]
								.setBackgroundDrawable(createGrayButtonSelector());
					}
				}
				lpButton.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				rlTmp.addView(mBtnPwdKey[mButtonId], lpButton);
				mButtonId++;
			}
			bottom.addView(keyboard, lp);
		}
		setContentView(root);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		// Adds 0.5 before the int cast to round to nearest: 30 dp at density 1.5 is 45.5, giving
		// 45; at density 2.0 it gives 60.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(float pxValue) {
		// Inverse of dip2px with the same rounding: 45 px at density 1.5 gives 30.5, so 30.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 将px值转换为sp值，保证文字大小不变
	 *
	 */
	public int px2sp(float pxValue) {
		// Uses scaledDensity, which follows the user's font size setting, rather than density.
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * 将sp值转换为px值，保证文字大小不变
	 */
	public int sp2px(float spValue) {
		// Example: 18 sp at scaledDensity 3.0 gives 54.5, so 54 px.
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Marks every event delivered to it as consumed.
		return true;
	}

	@Override
	public void cancel() {
		// Runs on cancel() calls such as the back key; the listener hears onCancel after the base
		// class has cancelled.
		super.cancel();
		mCallback.onCancel();
	}

	public void onClick(View v) {
		// Keys are told apart by their label text, so the delete and confirm labels compared here
		// must match the ones set in initView.
		Button button = (Button) v;
		if (v == mBtnClose) {
			// The close button dismisses rather than cancels, so cancel() above doesn't run and
			// onCancel fires once, from here.
			dismiss();
			mCallback.onCancel();
		} else if (button.getText().toString().equals("确认")) {
			// Encrypts the plain digits and reports their length before mPassword is cleared.
			String encryptData = NativeJni.encrypt(mPassword);
			mCallback
					.onPasswordEncryptFinish(encryptData, mPassword.length());
			mPassword = null;
			dismiss();
		} else if (button.getText().toString().equals("删除")) {
			// In change-password mode the points start filled while mPassword is empty, so the
			// first delete clears the points and any digit typed before it. Later deletes remove
			// one digit each.
			if (mIsFirst && mChangePwd) {
				mPassword = "";
				setPwdPoint(0);
				mIsFirst = false;
			} else if (mPassword.length() > 0) {
				mPassword = mPassword.substring(0, mPassword.length() - 1);
				setPwdPoint(mPassword.length());
			}
		} else {
			// A seventh digit is ignored: the guard holds mPassword to six characters at most.
			if (mPassword.length() < mIvPwdPoint.length) {
				mPassword += button.getText().toString();
				setPwdPoint(mPassword.length());
			}
		}
	}

	/**
	 * Shows the first num points and hides the rest, then enables key 11, the confirm key, only
	 * when the last point is visible. Example: num 5 leaves the sixth point hidden and confirm
	 * disabled; num 6 shows all and enables it.
	 */
	private void setPwdPoint(int num) {
		for (int i = 0; i < mIvPwdPoint.length; i++) {
			if (i < num) {
				mIvPwdPoint[i].setVisibility(View.VISIBLE);
			} else {
				mIvPwdPoint[i].setVisibility(View.INVISIBLE);
			}
		}

		if (mIvPwdPoint[mIvPwdPoint.length - 1].getVisibility() == View.VISIBLE) {
			mBtnPwdKey[mBtnPwdKey.length - 1].setEnabled(true);
		} else {
			mBtnPwdKey[mBtnPwdKey.length - 1].setEnabled(false);
		}
	}

	/**
	 * Registers the callback that receives the encrypted data.
	 *
	 * @param callback
	 */
	public void setPasswordCallback(OnPasswordCallback callback) {
		// Must be set before the dialog can be closed, cancelled or confirmed, since those paths
		// call it directly.
		this.mCallback = callback;
	}

	/**
	 * Set lock resource id.
	 *
	 * @param lockResId
	 */
	public void setLock(int lockResId) {
		// Read once when initView builds the layout; -1 leaves the lock view empty.
		this.mLockResId = lockResId;
	}

	/**
	 * Set title background drawable and content background drawable.
	 *
	 * @param topResId
	 * @param bottomResId
	 */
	public void setBg(int topResId, int bottomResId) {
		// Either id left at -1 keeps the generated gradient for that panel.
		this.mTopBgResId = topResId;
		this.mBottomBgResId = bottomResId;
	}

	/**
	 * Set key background selector
	 *
	 * @param numberKeyResId
	 * @param delKeyResId
	 * @param okKeyResId
	 */
	public void setKeySelector(int numberKeyResId, int delKeyResId,
			int okKeyResId) {
		// Background state lists for digit, delete and confirm keys; -1 keeps each generated face.
		this.mNumberKeySelectorResId = numberKeyResId;
		this.mDelKeySelectorResId = delKeyResId;
		this.mOkKeySelectorResId = okKeyResId;
	}

	/**
	 * Set key text color selector
	 *
	 * @param numberKeyColorResId
	 * @param delKeyColorResId
	 * @param okKeyColorResId
	 */
	public void setKeyColorSelector(int numberKeyColorResId,
			int delKeyColorResId, int okKeyColorResId) {
		// Text color state lists loaded with getColorStateList; -1 keeps the built-in gray text,
		// or white for confirm.
		this.mNumberKeyColorSelectorResId = numberKeyColorResId;
		this.mDelKeyColorSelectorResId = delKeyColorResId;
		this.mOkKeyColorSelectorResId = okKeyColorResId;
	}

	/**
	 * Set password view background drawable
	 *
	 * @param pwdEmptyResId
	 * @param pwdInputResId
	 */
	public void setPwdBg(int pwdEmptyResId, int pwdInputResId) {
		// pwdEmptyResId backs each slot box; pwdInputResId is the point drawn inside it.
		this.mPwdResId = pwdEmptyResId;
		this.mPwdInputResId = pwdInputResId;
	}

	/**
	 * Set close view background selector
	 *
	 * @param closeResId
	 */
	public void setCloseSelectorBg(int closeResId) {
		// Setting this also avoids the Activity cast done for createCloseIcon.
		this.mCloseSelectorResId = closeResId;

	}

	/**
	 * Package-visible name of the copied native file inside the files directory; LIB is the asset
	 * file name under so/<abi>/.
	 */
	static final String SO = "safekeyboard.so";
	private static final String LIB = "safekeyboard.lib";

	/**
	 * Top panel face: a gray gradient layer with a light fill inset 1 px on the left, top and
	 * right. The bottom inset of 0 lets the fill run to the edge where the keypad panel starts.
	 */
	private LayerDrawable createDialogBGTop() {
		LayerDrawable layerList;
		GradientDrawable[] mBg = new GradientDrawable[2];

		mBg[0] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xffb3b3c3, 0xffa2a2b2 });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND_TOP);

		mBg[1] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xfffafafa, 0xffededef });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND_TOP);

		layerList = new LayerDrawable(mBg);
		layerList.setLayerInset(1, 1, 1, 1, 0);

		return layerList;
	}

	/**
	 * Keypad panel face: a dark outer layer with a flat fill inset 1 px on all sides, giving a 1
	 * px border.
	 */
	private LayerDrawable createDialogBGBottom() {
		LayerDrawable layerList;
		GradientDrawable[] mBg = new GradientDrawable[2];

		mBg[0] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xff747384, 0xff5a596c });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND_BOTTOM);

		mBg[1] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xff9f9eab, 0xff9f9eab });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND_BOTTOM);

		layerList = new LayerDrawable(mBg);
		layerList.setLayerInset(1, 1, 1, 1, 1);
		return layerList;
	}

	/**
	 * Decodes the embedded normal and pressed images at the screen's density and wraps them in a
	 * state list; pressed is added first, since the first matching state wins.
	 */
	private StateListDrawable createCloseIcon(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = dm.densityDpi;

		Bitmap bm1 = BitmapFactory.decodeByteArray(PngCloseNormal.PNG, 0,
				PngCloseNormal.PNG.length, options);
		BitmapDrawable normalBd = new BitmapDrawable(bm1);

		Bitmap bm2 = BitmapFactory.decodeByteArray(PngClosePress.PNG, 0,
				PngClosePress.PNG.length, options);
		BitmapDrawable pressBd = new BitmapDrawable(bm2);

		StateListDrawable buttonSelector = new StateListDrawable();
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				pressBd);
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				normalBd);
		return buttonSelector;
	}

	/**
	 * Slot box: a border, an inner gradient inset 1 px, and a white face inset 3, 6, 3, 3 px
	 * (left, top, right, bottom), so more of the gradient shows above the face.
	 */
	private LayerDrawable createInputBoxBG() {
		LayerDrawable normalLayerList;
		GradientDrawable[] mBg = new GradientDrawable[3];
		mBg[0] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xffb3b3c3, 0xffa2a2b2 });
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND);

		mBg[1] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xffdedee2, 0xfff5f5f6 });
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND);

		mBg[2] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xffffffff, 0xffffffff });
		mBg[2].setShape(GradientDrawable.RECTANGLE);
		mBg[2].setGradientRadius(RADIUS);
		mBg[2].setCornerRadii(RADII_ROUND);

		normalLayerList = new LayerDrawable(mBg);
		normalLayerList.setLayerInset(1, 1, 1, 1, 1);
		normalLayerList.setLayerInset(2, 3, 6, 3, 3);

		return normalLayerList;
	}

	/**
	 * Dark gray filled oval used as the default typed-digit point.
	 */
	private GradientDrawable createBlackPoint() {
		GradientDrawable point = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xff444444, 0xff444444 });
		point.setShape(GradientDrawable.OVAL);
		return point;
	}

	/**
	 * Stacks three rounded layers: the border from color[0], then color[state] inset 1 px, then
	 * color[state + 1] inset 2, 4, 2, 3 px. Example: BTN_PRESS is 3, so with grayColor it uses
	 * rows 3 and 4. state + 1 must be a valid row, which is why blueColor is never passed
	 * BTN_DISABLE.
	 */
	private static LayerDrawable createButtonBG(int[][] color, int state) {
		LayerDrawable layerList;
		GradientDrawable[] mBg = new GradientDrawable[3];
		mBg[0] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				color[0]);
		mBg[0].setShape(GradientDrawable.RECTANGLE);
		mBg[0].setGradientRadius(RADIUS);
		mBg[0].setCornerRadii(RADII_ROUND);

		mBg[1] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				color[state]);
		mBg[1].setShape(GradientDrawable.RECTANGLE);
		mBg[1].setGradientRadius(RADIUS);
		mBg[1].setCornerRadii(RADII_ROUND);

		mBg[2] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				color[state + 1]);
		mBg[2].setShape(GradientDrawable.RECTANGLE);
		mBg[2].setGradientRadius(RADIUS);
		mBg[2].setCornerRadii(RADII_ROUND);

		layerList = new LayerDrawable(mBg);
		layerList.setLayerInset(1, 1, 1, 1, 1);
		layerList.setLayerInset(2, 2, 4, 2, 3);
		return layerList;
	}

	/**
	 * Pressed text is white, enabled and disabled text gray; pressed is listed first so it wins
	 * over enabled.
	 */
	private static ColorStateList createGrayButtonTextSelector() {
		ColorStateList textSelector = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled },
				new int[] { -android.R.attr.state_enabled } }, new int[] {
				0xffffffff, 0xff747384, 0xff747384 });

		return textSelector;
	}

	/**
	 * Order matters: a pressed key is also enabled, so the pressed entry comes first to be matched
	 * before the enabled one.
	 */
	private static StateListDrawable createGrayButtonSelector() {
		StateListDrawable buttonSelector = new StateListDrawable();
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				createButtonBG(grayColor, BTN_PRESS));
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_NORMAL));
		buttonSelector.addState(new int[] { -android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_DISABLE));
		return buttonSelector;
	}

	/**
	 * Same order as the gray selector, but the disabled face comes from grayColor, since blueColor
	 * lacks rows 5-6.
	 */
	private static StateListDrawable createBlueButtonSelector() {
		StateListDrawable buttonSelector = new StateListDrawable();
		buttonSelector.addState(new int[] { android.R.attr.state_pressed },
				createButtonBG(blueColor, BTN_PRESS));
		buttonSelector.addState(new int[] { android.R.attr.state_enabled },
				createButtonBG(blueColor, BTN_NORMAL));
		buttonSelector.addState(new int[] { -android.R.attr.state_enabled },
				createButtonBG(grayColor, BTN_DISABLE));
		return buttonSelector;
	}

}
