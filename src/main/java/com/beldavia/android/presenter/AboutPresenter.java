/*
 * Sets up the about screen for an AboutActivity when Create runs; the other lifecycle methods do
 * nothing. initView inflates the layout, sends touches on the root layout to the activity, and
 * gives the activity a gesture detector that uses the activity as its listener. It then shows the
 * installed version name and sets the toolbar title. Last, it sets the logo's background to the
 * app icon, made round by AppUtils.getCircleBitmap and scaled to a fifth of the screen width.
 */
package com.beldavia.android.presenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.activity.AboutActivity;

public class AboutPresenter implements Presenter {

	public AboutActivity mAboutActivity;

	public AboutPresenter(AboutActivity mAboutActivity) {
		this.mAboutActivity = mAboutActivity;

	}

	@Override
	public void Create() {
		initView();
	}

	@Override
	public void Start() {

	}

	@Override
	public void Stop() {

	}

	@Override
	public void Resume() {

	}

	@Override
	public void Pause() {

	}

	@Override
	public void Destroy() {

	}

	@Override
	public void initView() {
		mAboutActivity.setContentView(R.layout.activity_about);
		RelativeLayout mRelativeLayout = (RelativeLayout) mAboutActivity
				.findViewById(R.id.activity_about);
		mRelativeLayout.setOnTouchListener(mAboutActivity);
		mRelativeLayout.setLongClickable(true);
		mAboutActivity.mGestureDetector = new GestureDetector(mAboutActivity);

		PackageManager packageManager = mAboutActivity.getPackageManager();
		PackageInfo packInfo;
		// If the package lookup fails, the version text keeps whatever the layout gave it, and the
		// title and logo setup below still run.
		try {
			packInfo = packageManager.getPackageInfo(
					mAboutActivity.getPackageName(), 0);
			TextView version = (TextView) mAboutActivity
					.findViewById(R.id.version_name);
			// Shown with a leading "V", so versionName "1.2" reads "V1.2".
			version.setText("V" + packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ViewUtils.setTitle(mAboutActivity.mActionBar, mAboutActivity
				.getResources().getString(R.string.aboutsynchroacademy));

		TextView logo = (TextView) mAboutActivity.findViewById(R.id.logo);
		Bitmap bmap = BitmapFactory.decodeResource(
				mAboutActivity.getResources(), R.drawable.icon);
		logo.setBackground(createBitmapDrawable(AppUtils.getCircleBitmap(bmap)));
	}

	/**
	 * Scales the bitmap by one factor on both axes so its width becomes a fifth of the screen
	 * width and its aspect ratio stays the same; on a 1080-pixel-wide screen btnSize is 216, and a
	 * 144-pixel-wide bitmap gets a factor of 1.5.
	 */
	private BitmapDrawable createBitmapDrawable(Bitmap bMap) {
		DisplayMetrics metric = ViewUtils.getWindowInfo(mAboutActivity);
		int btnSize = metric.widthPixels / 5;
		Matrix mat = new Matrix();
		mat.reset();
		int h = bMap.getHeight();
		int w = bMap.getWidth();
		float times = (float) btnSize / w;
		// Integer division makes btnSize 0 only on a screen under 5 pixels wide; then times is 0
		// and the bitmap is used unscaled.
		if (times > 0) {
			mat.postScale(times, times);
			bMap = Bitmap.createBitmap(bMap, 0, 0, w, h, mat, true);
		}
		return new BitmapDrawable(mAboutActivity.getResources(), bMap);
	}

}
