/*
 * Settings screen whose save, cancel, sex choice, date and three password-visibility buttons each
 * forward to one ChangePresenter method. The activity keeps no logic of its own. It holds the
 * views, a popup window and one show-password flag per toggle, all public so that code holding the
 * activity can reach them. The presenter is built with the object, set up by Create() in onCreate
 * and released by Destroy() in onDestroy.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.presenter.ChangePresenter;

public class ChangeActivity extends BaseActivity {
	 
	public ChangePresenter mChangePresenter=new ChangePresenter(this);
	 /**
	  * Each flag starts false. The suffixes 1 to 3 line up with showPassword1 to showPassword3 on
	  * the presenter and with passwardChange1 to passwardChange3 below.
	  */
	 public boolean showPassowrd1=false;
	 public boolean showPassowrd2=false;
	 public boolean showPassowrd3=false;
	  public TextView mValueView2;
	  public TextView  mValueView3;
	  public RelativeLayout name2;
	  public RelativeLayout name3;
	  public ImageView showPassword;
	  public ImageView showPassword2;
	  public ImageView showPassword3;
	  public EditText mEditText;
	  public EditText mCodeNew;
	  public EditText mCodeNewConfirm;
	  public RelativeLayout mRelativeLayout;
	  public PopupWindow  popupWindow1;
	  public EditText mCodeOld;
	 /**
	  * Codes 1000 to 1003 are also declared in other activities, so they are only meaningful
	  * together with this class.
	  */
	 public static final int EVENT_CHANGE_SUCCESS=1000;
	 public static final int EVENT_CHANGE_FAIL=1001;
	 public static final int EVENT_CHANGE_CODE_SUCCESS=1002;
	 public static final int EVENT_CHANGE_CODE_FAIL=1003;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChangePresenter.Create();
	}
	 public View.OnClickListener saveListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.doChange();
		}
	};
	 public View.OnClickListener setDeteListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.setDete();
		}
	};
	 /**
	  * sexListener, secretListener, maleListener and femaleListener each call a separate presenter
	  * method, and none of them reads the clicked view.
	  */
	 public View.OnClickListener  sexListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.doChangeSex();
		}
	};
	public View.OnClickListener secretListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.setSecreat();

		}
	};
	 public View.OnClickListener maleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.setMale();

		}
	};
	public View.OnClickListener femaleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mChangePresenter.setFemale();

		}
	};

	public View.OnClickListener mCancleListenter=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mChangePresenter.doClose();
		}
	};
	public View.OnClickListener passwardChange1=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mChangePresenter.showPassword1();
			}
		};
	public View.OnClickListener passwardChange2=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mChangePresenter.showPassword2();
		}
	};
	public View.OnClickListener passwardChange3=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mChangePresenter.showPassword3();
			}
		};
	@Override
	protected void onDestroy() {
		// Presenter teardown comes before super.onDestroy, while the activity is still intact.
		mChangePresenter.Destroy();
		super.onDestroy();
	}

 }
