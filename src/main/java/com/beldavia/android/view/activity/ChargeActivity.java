/*
 * Payment screen: item taps, payment-method taps and the pay button all go to a ChargePresenter
 * made with this activity. That presenter is set up in onCreate and released in onDestroy. The
 * fields hold the pay items, the payment methods, the current selection of each, a CourseVideo, a
 * type value and the views. The constants are event codes.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.PayItem;
import com.beldavia.android.model.PayMemtItem;
import com.beldavia.android.presenter.ChargePresenter;
import com.beldavia.android.view.adapter.PayItemAdapter;

import java.util.ArrayList;

public class ChargeActivity extends BaseActivity{
    public TextView detial,mChargeValue,btnCharge;
    public ChargePresenter mChargePresenter=new ChargePresenter(this);
    public LinearLayout mLinearLayout;
    /**
     * All codes in this class are distinct. The last six sit apart from the 1000-range groups, and
     * the 1000-range values recur in other activities.
     */
    public static final int EVENT_VIP_LIST_SUCCESS=1000;
    public static final int EVENT_VIP_LIST_FILE=1001;
    public static final int EVENT_PAY_LIST_SUCCESS=1002;
    public static final int EVENT_PAY_LIST_FILE=1003;
    public static final int EVENT_GET_PAY_DATA_SUCCESS=1004;
    public static final int EVENT_GET_PAY_DATA_FAIL=1005;
    public static final int EVENT_GET_PAY_CHECK_SUCCESS=1006;
    public static final int EVENT_GET_PAY_CHECK_FAIL=1007;
    public static final int EVENT_VIDEO_CURRENT_SUCCESS=1110;
    public static final int EVENT_VIDEO_CURRENT_FAIL=1111;
    public static final int EVENT_VIDEO_SUCCESS=1112;
    public static final int EVENT_VIDEO_FAIL=1113;
    public static final int EVENT_PAY_SUCCESS=9000;
    public static final int EVENT_PAY_FAIL=4000;
    public static final int EVENT_PAY_CANCLE=6001;
    public static final int EVENT_PAY_CONNECT_FAIL=6002;
    public static final int EVENT_PAY_UNKEOW=6004;
    public static final int EVENT_PAY_ING=8000;
    /**
     * Null until assigned; nothing in this class assigns it.
     */
    public CourseVideo mCourseVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChargePresenter.Create();
    }
    public ArrayList<PayItem>mPayItems=new ArrayList<PayItem>();
    public PayItemAdapter mPayItemAdapter;
    public ArrayList<PayMemtItem>mPayMemtItems=new ArrayList<PayMemtItem>();
    /**
     * Both selections start null, so anything reading them before a tap must handle null.
     */
    public PayMemtItem mSelectPayMemtItem;
    public AdapterView.OnItemClickListener payItemClick=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // Passes the raw position, not the item, so the receiver must map it against the same
            // list the adapter shows.
            mChargePresenter.clickItem(index);
        }
    };
    public View.OnClickListener mPaymentSelect=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the clicked view itself, so one listener can be attached to several
            // payment-method views and each passes itself on.
            mChargePresenter.clickPayMemt(v);

        }
    };
    public View.OnClickListener mDoCharge=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mChargePresenter.doPay();
        }
    };
    /**
     * type starts at 0 and mSelectPayItem at null until something sets them.
     */
    public int type=0;
    public PayItem mSelectPayItem;

    @Override
    protected void onDestroy() {
        mChargePresenter.Destroy();
        super.onDestroy();
    }
}
