/*
 * Drives a screen that edits either the signed-in user's profile (nickname, sex, birthday) or
 * their password, chosen by whether the intent's "name" extra equals the change-password string.
 * initView builds the matching layout and stores its views in ChangeActivity's public fields.
 * doChange later takes the same branch, builds a signed multipart form and queues a PostNetTask
 * whose result returns to ChangeHandler as a Message. The sex popup, date picker and
 * password-visibility toggles write back into those same activity views, which the request
 * builders read when sending. Because all view state is shared through ChangeActivity, initView
 * (run by Create) must come before any other method here.
 */
package com.beldavia.android.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.DetePickDialog;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChangeActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePresenter implements Presenter {
	/**
	 * Owns every view and flag this presenter reads or writes; the presenter keeps no view state
	 * of its own.
	 */
	public ChangeActivity mChangeActivity;
	/**
	 * Given to each PostNetTask as its result target; Destroy sets it to null.
	 */
	public ChangeHandler mChangeHandler;

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the activity alive;
	 * messages that arrive after the activity is gone are dropped at the null check below.
	 */
	public static class ChangeHandler extends Handler {
		WeakReference<ChangeActivity> mActivity;

		ChangeHandler(ChangeActivity activity) {
			mActivity = new WeakReference<ChangeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChangeActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			// Only the profile-success case uses this intent.
			Intent intent2 = new Intent();
			switch (msg.what) {
			// Profile success: praseChange writes and commits the returned fields before initUser
			// runs, the "updata_my" broadcast is sent and the screen closes.
			case ChangeActivity.EVENT_CHANGE_SUCCESS:
				theActivity.mChangePresenter.praseChange((String) msg.obj);
				AppUtils.initUser(theActivity);
				theActivity.waitDialog.hide();
				intent2.setAction("updata_my");
				theActivity.sendBroadcast(intent2);
                theActivity.finish();		
                break;
			// Failure payloads are strings passed through AppUtils.getfailmessage before display.
			case ChangeActivity.EVENT_CHANGE_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			// Password success shows a fixed message and closes without touching the stored
			// profile preferences.
			case ChangeActivity.EVENT_CHANGE_CODE_SUCCESS:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity, "设置成功");
				theActivity.finish();
				break;
			case ChangeActivity.EVENT_CHANGE_CODE_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) (msg.obj)));
				break;
			default:
				break;
			}
		}
	}

	public ChangePresenter(ChangeActivity mChangeActivity) {
		this.mChangeActivity = mChangeActivity;
		mChangeHandler = new ChangeHandler(this.mChangeActivity);
	}

	@Override
	public void initView() {
		// Expects the launching intent to carry a "name" extra; doChange repeats this exact
		// comparison, so the layout built here and the request sent later always match.
		if (mChangeActivity
				.getIntent()
				.getStringExtra("name")
				.equals(mChangeActivity
						.getString(R.string.fragment_my_chagepassword))) {
			mChangeActivity.setContentView(R.layout.activity_change_code);
			mChangeActivity.mCodeOld = (EditText) mChangeActivity
					.findViewById(R.id.oldcode_value);
			mChangeActivity.showPassword = (ImageView) mChangeActivity
					.findViewById(R.id.password_show_icon);
			mChangeActivity.mCodeNew = (EditText) mChangeActivity
					.findViewById(R.id.newcode_value);
			mChangeActivity.showPassword2 = (ImageView) mChangeActivity
					.findViewById(R.id.password_show_icon2);
			mChangeActivity.mCodeNewConfirm = (EditText) mChangeActivity
					.findViewById(R.id.newcodeconfirm_value);
			mChangeActivity.showPassword3 = (ImageView) mChangeActivity
					.findViewById(R.id.password_show_icon3);
			// Each eye icon toggles one field through the showPassword1/2/3 methods below.
			mChangeActivity.showPassword.setOnClickListener(mChangeActivity.passwardChange1);
			mChangeActivity.showPassword2.setOnClickListener(mChangeActivity.passwardChange2);
			mChangeActivity.showPassword3.setOnClickListener(mChangeActivity.passwardChange3);
		} else {
			mChangeActivity.setContentView(R.layout.activity_change_user);
			mChangeActivity.mEditText = (EditText) mChangeActivity
					.findViewById(R.id.name_value1);
			// Fields are pre-filled from the in-memory user, so unchanged values are sent back as
			// they are.
			mChangeActivity.mEditText.setText(InterskyApplication.mApp.mUser.mUserName);
			mChangeActivity.mValueView2 = (TextView) mChangeActivity
					.findViewById(R.id.name_value2);
			mChangeActivity.mValueView2.setText(InterskyApplication.mApp.mUser.mSex);
			mChangeActivity.mValueView3 = (TextView) mChangeActivity
					.findViewById(R.id.name_value3);
			mChangeActivity.mValueView3.setText(InterskyApplication.mApp.mUser.mBirthday);
			mChangeActivity.name2 = (RelativeLayout) mChangeActivity
					.findViewById(R.id.name2);
			mChangeActivity.name3 = (RelativeLayout) mChangeActivity
					.findViewById(R.id.name3);
			// Shade layer that doChangeSex shows while the sex popup is open.
			mChangeActivity.mRelativeLayout= (RelativeLayout)mChangeActivity.findViewById(R.id.shade);
			mChangeActivity.name2.setOnClickListener(mChangeActivity.sexListener);
			mChangeActivity.name3.setOnClickListener(mChangeActivity.setDeteListener);
		}
		// The same "name" extra doubles as the title; the right-hand button is wired to the
		// activity's save listener.
		ViewUtils.setTitle(mChangeActivity.mActionBar, mChangeActivity.getIntent().getStringExtra("name"));
		ViewUtils.setRightBtnText(mChangeActivity.mActionBar, mChangeActivity.saveListener, mChangeActivity.getString(R.string.fragment_my_save));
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
		// Only the handler reference is dropped; the activity reference stays.
		mChangeHandler = null;
	}

	@Override
	public void Create() {
		initView();
	}
	/**
	 * Routes on the same extra comparison as initView, so it relies on the views that branch
	 * created.
	 */
	public void doChange() {
		if (mChangeActivity
				.getIntent()
				.getStringExtra("name")
				.equals(mChangeActivity
						.getString(R.string.fragment_my_chagepassword))) {
			docodeChange();
		} else {
			doUserChange();
		}
	}

	private void doUserChange() {
		// One time value is captured so both copies of the timestamp below hold the same number.
		String time = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl("/api/v1/User");
		MultipartBody.Builder builder = new MultipartBody.Builder();
		// 设置类型
		builder.setType(MultipartBody.FORM);
		// Every field goes both into the multipart body and into parms; the signature is computed
		// from parms alone, so a field added to only one list would make the sign disagree with
		// the body.
		builder.addFormDataPart("method", "set.user.item");
		parms.add(new NameValuePair("method", "set.user.item"));
		builder.addFormDataPart("client_id",
				InterskyApplication.mApp.mUser.mUserAccount);
		parms.add(new NameValuePair("client_id",
				InterskyApplication.mApp.mUser.mUserAccount));
		builder.addFormDataPart("appkey", "YOUR_APP_KEY");
		parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
		builder.addFormDataPart("nickname", mChangeActivity.mEditText.getText()
				.toString());
		parms.add(new NameValuePair("nickname", mChangeActivity.mEditText
				.getText().toString()));
		// Maps the displayed label back to a code: the secret label gives 0, the male label gives
		// 1, and any other text, such as the female label, gives 2; praseChange decodes the same
		// codes.
		int sex;
		if (mChangeActivity.mValueView2.getText().toString()
				.equals(mChangeActivity.getString(R.string.keyword_secreat))) {
			sex = 0;
		} else if (mChangeActivity.mValueView2.getText().toString()
				.equals(mChangeActivity.getString(R.string.keyword_male))) {
			sex = 1;
		} else {
			sex = 2;
		}
		builder.addFormDataPart("sex", String.valueOf(sex));
		parms.add(new NameValuePair("sex", String.valueOf(sex)));
		builder.addFormDataPart("birthday", mChangeActivity.mValueView3
				.getText().toString());
		parms.add(new NameValuePair("birthday", mChangeActivity.mValueView3
				.getText().toString()));
		// sign is added to the body last and is not itself part of parms.
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		// The success and fail codes select the profile cases in ChangeHandler.
		PostNetTask mPostNetTask = new PostNetTask(urlString, mChangeHandler,
				ChangeActivity.EVENT_CHANGE_SUCCESS,
				ChangeActivity.EVENT_CHANGE_FAIL, mChangeActivity, formBody,
				"");
		// The wait dialog is shown before queuing; each handler case hides it again.
		mChangeActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Same signing scheme as doUserChange, carrying the new password, its confirmation and the old
	 * password from the three fields.
	 */
	private void docodeChange() {
		String time = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl("/api/v1/User");
		MultipartBody.Builder builder = new MultipartBody.Builder();
		// 设置类型
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "set.user.password");
		parms.add(new NameValuePair("method", "set.user.password"));
		builder.addFormDataPart("client_id",
				InterskyApplication.mApp.mUser.mUserAccount);
		parms.add(new NameValuePair("client_id",
				InterskyApplication.mApp.mUser.mUserAccount));
		builder.addFormDataPart("appkey", "YOUR_APP_KEY");
		parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
		builder.addFormDataPart("password", mChangeActivity.mCodeNew.getText()
				.toString());
		parms.add(new NameValuePair("password", mChangeActivity.mCodeNew
				.getText().toString()));
		builder.addFormDataPart("password_confirm",
				mChangeActivity.mCodeNewConfirm.getText().toString());
		parms.add(new NameValuePair("password_confirm",
				mChangeActivity.mCodeNewConfirm.getText().toString()));
		builder.addFormDataPart("password_old", mChangeActivity.mCodeOld
				.getText().toString());
		parms.add(new NameValuePair("password_old", mChangeActivity.mCodeOld
				.getText().toString()));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		// These codes select the password cases in ChangeHandler, which skip praseChange.
		PostNetTask mPostNetTask = new PostNetTask(urlString, mChangeHandler,
				ChangeActivity.EVENT_CHANGE_CODE_SUCCESS,
				ChangeActivity.EVENT_CHANGE_CODE_FAIL, mChangeActivity, formBody,
				"");
		mChangeActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	public void setDete() {
		// Defaults to today; only replaced when the birthday text is non-empty and parses.
		Calendar c = Calendar.getInstance();
		if (mChangeActivity.mValueView3.getText().toString().length() != 0) {
			// The pattern matches the output format below, so a date picked earlier opens the
			// dialog on that same day again.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				c.setTime(format.parse(mChangeActivity.mValueView3.getText()
						.toString()));
			} catch (ParseException e) {
				// A parse failure is only logged and the dialog opens on today's date.
				e.printStackTrace();
			}
		}
		new DetePickDialog(
				mChangeActivity,
				mChangeActivity
						.getString(R.string.fragment_my_bthday),
				2,
				new DetePickDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker startDatePicker,
							int startYear, int startMonthOfYear,
							int startDayOfMonth) {
						// The picker's month is zero-based, hence the +1: picking year 2020, month
						// 2, day 5 gives "2020-03-05".
						String textString = String.format("%04d-%02d-%02d",
								startYear, startMonthOfYear + 1, startDayOfMonth
								);
						mChangeActivity.mValueView3.setText(textString);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH), true).show();
	}
	/**
	 * Builds a new full-screen sex-choice popup on each call and stores it in popupWindow1, which
	 * setSecreat, setMale, setFemale and doClose later dismiss.
	 */
	public void doChangeSex() {
		// 2.取得popupWindow的view
		View popupWindowView = LayoutInflater.from(mChangeActivity).inflate(
				R.layout.sexpwindowmenu, null);
		// 3.创建PopupWindow,此处是设置宽度和高度为手机宽高
		RelativeLayout lsyer = (RelativeLayout) popupWindowView
				.findViewById(R.id.layer);
		lsyer.setFocusable(true);
		lsyer.setFocusableInTouchMode(true);
		// The last argument makes the popup focusable so its buttons receive events.
		mChangeActivity.popupWindow1 = new PopupWindow(popupWindowView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 4.设置pop获取焦点，如果不设置，则不能响应控件事件
		popupWindowView.setFocusable(true);
		popupWindowView.setFocusableInTouchMode(true);
		// 5.设置pop出入动画
		mChangeActivity.popupWindow1.setAnimationStyle(R.style.PopupAnimation);
		// A tap on the background layer outside the buttons closes the popup.
		lsyer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChangeActivity.popupWindow1.dismiss();
			}
		});

		// 6.设置pop的背景颜色
		ColorDrawable dw = new ColorDrawable(0x00ffffff);
		// The background is a ColorDrawable with alpha 0, so nothing visible is drawn behind the
		// popup.
		mChangeActivity.popupWindow1.setBackgroundDrawable(dw);
		Button btnSecret = (Button) popupWindowView
				.findViewById(R.id.btn_pick_photo2);
		// The three choice buttons call back into the activity, which is expected to reach
		// setSecreat, setMale or setFemale.
		btnSecret.setOnClickListener(mChangeActivity.secretListener);
		Button btnMale = (Button) popupWindowView
				.findViewById(R.id.btn_take_photo3);
		btnMale.setOnClickListener(mChangeActivity.maleListener);
		Button btnFemale = (Button) popupWindowView
				.findViewById(R.id.btn_take_photo);
		btnFemale.setOnClickListener(mChangeActivity.femaleListener);
		Button btnCancel = (Button) popupWindowView
				.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(mChangeActivity.mCancleListenter);
		// The shade is shown here and hidden in onDismiss, so it goes away whichever path closes
		// the popup.
		mChangeActivity.mRelativeLayout.setVisibility(View.VISIBLE);
		mChangeActivity.popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				mChangeActivity.mRelativeLayout.setVisibility(View.INVISIBLE);
			}
		});
		// Anchored to the activity's change view at bottom centre with no offset.
		mChangeActivity.popupWindow1.showAtLocation(
				(View) mChangeActivity.findViewById(R.id.change), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				0);
	}
	/**
	 * Writes the exact label text that doUserChange compares against; requires popupWindow1 to
	 * have been created by doChangeSex.
	 */
	public void setSecreat(){
		mChangeActivity.mValueView2.setText(mChangeActivity.getString(R.string.keyword_secreat));
		mChangeActivity.popupWindow1.dismiss();
	}
	/**
	 * Label maps to code 1 in doUserChange.
	 */
	public void setMale(){
		mChangeActivity.mValueView2.setText(mChangeActivity.getString(R.string.keyword_male));
		mChangeActivity.popupWindow1.dismiss();
	}
	/**
	 * Any label other than secret or male, including this one, maps to code 2.
	 */
	public void setFemale(){
		mChangeActivity.mValueView2.setText(mChangeActivity.getString(R.string.keyword_femal));
		mChangeActivity.popupWindow1.dismiss();
	}
	/**
	 * Closes the popup without changing the chosen sex.
	 */
	public void doClose() {
		mChangeActivity.popupWindow1.dismiss();
	}
	/**
	 * Expects a JSON object whose "data" object may hold nickname, sex and birthday; each key is
	 * stored only if present, and a sex value other than 0, 1 or 2 stores nothing. For example
	 * data {"nickname":"A","sex":7} writes only userrealname.
	 */
	public void praseChange(String json) {
		SharedPreferences sharedPre = mChangeActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPre.edit();
		JSONObject obj1;
		try {
			JSONObject dataObj = new JSONObject(json);
			obj1 = dataObj.getJSONObject("data");

			if (obj1
					.has("nickname")) {
				ed.putString("userrealname",
						obj1.getString("nickname"));
			}
			if (obj1.has("sex")) {
				if (obj1.getInt("sex") == 0) {
					ed.putString("usersex", "保密");
				}
				if (obj1.getInt("sex") == 1) {
					ed.putString("usersex", "男");
				}
				if (obj1.getInt("sex") == 2) {
					ed.putString("usersex", "女");
				}
			}
			if (obj1
					.has("birthday")) {
				ed.putString("userbirthdad",
						obj1.getString("birthday"));
			}
		} catch (JSONException e) {
			// A parse error is only logged; puts made before it are still committed below, and if
			// "data" is missing nothing is written.
			e.printStackTrace();
		}
		// commit is synchronous, so the values are saved before the handler calls initUser.
		ed.commit();
	}
	/**
	 * Flips showPassowrd1 and switches the old-password field between visible and masked text,
	 * swapping the eye icon to match; the flag starts from the activity's value.
	 */
	public void showPassword1() {
		if (mChangeActivity.showPassowrd1 == false) {
			mChangeActivity.showPassowrd1 = true;
			mChangeActivity.mCodeOld
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mChangeActivity.showPassword.setImageResource(R.drawable.showt2x);
		} else {
			mChangeActivity.showPassowrd1 = false;

			mChangeActivity.mCodeOld.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mChangeActivity.showPassword.setImageResource(R.drawable.showf2x);
		}
	}
	/**
	 * Same toggle for the new-password field, using showPassowrd2 and the second icon.
	 */
	public void showPassword2() {
		if (mChangeActivity.showPassowrd2 == false) {
			mChangeActivity.showPassowrd2 = true;
			mChangeActivity.mCodeNew
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mChangeActivity.showPassword2.setImageResource(R.drawable.showt2x);
		} else {
			mChangeActivity.showPassowrd2 = false;

			mChangeActivity.mCodeNew.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mChangeActivity.showPassword2.setImageResource(R.drawable.showf2x);

		}
	}
	/**
	 * Same toggle for the confirmation field, using showPassowrd3 and the third icon.
	 */
	public void showPassword3() {
		if (mChangeActivity.showPassowrd3 == false) {
			mChangeActivity.showPassowrd3 = true;
			mChangeActivity.mCodeNewConfirm
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mChangeActivity.showPassword3.setImageResource(R.drawable.showt2x);
		} else {
			mChangeActivity.showPassowrd3 = false;

			mChangeActivity.mCodeNewConfirm
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mChangeActivity.showPassword3.setImageResource(R.drawable.showf2x);
		}
	}
}
