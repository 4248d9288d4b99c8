/*
 * Builds the account and settings tab: it inflates its layout, binds the header, VIP line,
 * switches and menu rows, and routes every tap or toggle to a MainPresenter method. Switch states
 * and header content are read from InterskyApplication.mApp.mUser when the view is created, so the
 * screen shows the user record as of that moment only. The presenter comes from the constructor
 * or, if absent, from the hosting MainActivity, which therefore must be the host. The listeners
 * are field initializers, so they exist before onCreateView attaches them, and they read
 * mMainPresenter only when fired.
 */
package com.beldavia.android.view.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.widget.switchbutton.SwitchButton;

/**
 * Suppresses the lint check of fragment constructors: the app builds this one with a presenter,
 * and one the system re-creates takes the activity's.
 */
@SuppressLint("ValidFragment")
public class MyFragment extends BaseFragment {
    /**
     * Null when built through the no-argument constructor until onCreateView copies the activity's
     * presenter.
     */
    public MainPresenter mMainPresenter;

    public RelativeLayout mBtnImf;
    public RelativeLayout mBtnChangeCode;
    public RelativeLayout mClean;
    public RelativeLayout mAbout;
    public RelativeLayout mBtnCollect;
    public RelativeLayout mBtnLearn;

    public ImageView mHead;
    public TextView btnLogin;
    public TextView mHeadName;
    public TextView vipleave;
    public SwitchButton acceptPush;
    public SwitchButton flowWatch;
    public SwitchButton flowDownload;

    /**
     * Set to true at the end of onCreateView, once every view field is found and wired; nothing
     * here resets it.
     */
    public boolean isCreat = false;

    /**
     * Keeps the given presenter, so onCreateView skips the lookup on the activity.
     */
    public MyFragment(MainPresenter presenter) {
        mMainPresenter = presenter;
    }

    public MyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resolved before any view work so that the string lookups below and every listener have a
        // presenter; the cast throws if the host is not a MainActivity.
        if (mMainPresenter == null) mMainPresenter = ((MainActivity) getActivity()).mMainPresenter;
        View mView = inflater.inflate(R.layout.fragment_my, container, false);

        mHead = (ImageView) mView.findViewById(R.id.head);
        mHeadName = (TextView) mView.findViewById(R.id.headname);
        vipleave = (TextView) mView.findViewById(R.id.vipleave);

        acceptPush = (SwitchButton) mView.findViewById(R.id.acceptpush_swich);
        flowWatch = (SwitchButton) mView.findViewById(R.id.flowwatch_swich);
        flowDownload = (SwitchButton) mView.findViewById(R.id.flowdownload_swich);

        mBtnImf = (RelativeLayout) mView.findViewById(R.id.imf);
        mBtnChangeCode = (RelativeLayout) mView.findViewById(R.id.password);
        mClean = (RelativeLayout) mView.findViewById(R.id.clean);
        mAbout = (RelativeLayout) mView.findViewById(R.id.about);
        mBtnLearn = (RelativeLayout) mView.findViewById(R.id.learn);
        mBtnCollect = (RelativeLayout) mView.findViewById(R.id.collect);

        btnLogin = (TextView) mView.findViewById(R.id.login_btn);
        // Initial switch states are applied before their change listeners are attached below, so
        // restoring them does not call the presenter's acceptPush, flowWatch or flowDownload.
        acceptPush.setChecked(InterskyApplication.mApp.mUser.acceptPush);
        flowWatch.setChecked(InterskyApplication.mApp.mUser.flowWatch);
        flowDownload.setChecked(InterskyApplication.mApp.mUser.flowDowanload);

        if (InterskyApplication.mApp.mUser.islogin) {

            // Only a non-empty icon starts a load; otherwise mHead keeps what the layout gives it.
            if (InterskyApplication.mApp.mUser.mIcon.length() > 0) {
                // Target size is 60 times the screen density: with density 2.0 the URL asks for
                // 120 px and the cache key is the icon string followed by "120.0", so each density
                // gets its own cache entry. Success is reported as EVENT_SET_HEAD_IMAGE_SUCCESS
                // through the presenter's handler.
                CacheManager.getInstance(mMainPresenter.mMainActivity).setImageNetRound(InterskyApplication.mApp.mUser.mIcon + InterskyApplication.mAppScreenDenineModel.density * 60f, mHead, NetUtils.getInstance().getAttachmentUrl(InterskyApplication.mApp.mUser.mIcon, (int) (InterskyApplication.mAppScreenDenineModel.density * 60f)), MainActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, mMainPresenter.mMainActivity, mMainPresenter.mMainHandler, (int) (InterskyApplication.mAppScreenDenineModel.density * 60f));
            }
            mHeadName.setText(InterskyApplication.mApp.mUser.mUserName);
            btnLogin.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_my_btnlogout));
            if (InterskyApplication.mApp.mUser.islogin) {
                // A getVipDay of 0 shows the charge prompt; any other value, e.g. 15, builds the
                // remaining-days text from the two strings with "15" between them.
                if (AppUtils.getVipDay(InterskyApplication.mApp.mUser.mVip) == 0) {
                    vipleave.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_my_vip_charge));
                } else {
                    vipleave.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_my_vip_last) + String.valueOf(AppUtils.getVipDay(InterskyApplication.mApp.mUser.mVip)) + mMainPresenter.mMainActivity.getString(R.string.fragment_my_vip_day));
                }
            } else {
                vipleave.setText("");
            }
        } else {
            // When logged out, both the name line and the button show the login label and the VIP
            // line is emptied.
            mHeadName.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_my_btnlogin));
            btnLogin.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_my_btnlogin));
            vipleave.setText("");
        }

        // The VIP line opens charging whether or not the user is logged in.
        vipleave.setOnClickListener(startCharge);
        mHead.setOnClickListener(mChangPicListener);
        mBtnImf.setOnClickListener(mChangeImfListener);
        mBtnChangeCode.setOnClickListener(mChangCodeListener);
        mClean.setOnClickListener(mCleanListener);
        mAbout.setOnClickListener(mAboutListener);
        // One handler serves both labels; doLogoutAndIn gets no argument telling it which state
        // the button showed.
        btnLogin.setOnClickListener(mLoginoutListener);
        acceptPush.setOnCheckedChangeListener(acceptPushListener);
        flowWatch.setOnCheckedChangeListener(flowWatchPushListener);
        flowDownload.setOnCheckedChangeListener(flowDownloadPushListener);
        mBtnCollect.setOnClickListener(startCollect);
        mBtnLearn.setOnClickListener(startHistory);
        isCreat = true;
        return mView;
    }

    /**
     * Each listener calls mMainPresenter at click time, so it uses the presenter resolved in
     * onCreateView.
     */
    public View.OnClickListener mCleanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doClean();
        }
    };

    public View.OnClickListener mAboutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doAbout();
        }
    };

    public View.OnClickListener mLoginoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doLogoutAndIn();
        }
    };

    /**
     * This row and the password row both call doChange and differ only in the localized label
     * string they pass.
     */
    public View.OnClickListener mChangeImfListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doChange(mMainPresenter.mMainActivity.getString(R.string.fragment_my_imf));
        }
    };

    public View.OnClickListener mChangCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doChange(mMainPresenter.mMainActivity.getString(R.string.fragment_my_chagepassword));
        }
    };

    public View.OnClickListener mChangPicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doChangePic();
        }
    };

    /**
     * Passes each toggle's new state through unchanged; only changes made after onCreateView
     * attaches it reach the presenter.
     */
    public CompoundButton.OnCheckedChangeListener acceptPushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mMainPresenter.acceptPush(isChecked);
        }
    };

    public CompoundButton.OnCheckedChangeListener flowWatchPushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mMainPresenter.flowWatch(isChecked);
        }
    };

    public CompoundButton.OnCheckedChangeListener flowDownloadPushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mMainPresenter.flowDownload(isChecked);
        }
    };

    public View.OnClickListener startCharge = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doCharge();
        }
    };

    public View.OnClickListener startCollect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doCollect();
        }
    };


    public View.OnClickListener startHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainPresenter.doHistory();
        }
    };
}
