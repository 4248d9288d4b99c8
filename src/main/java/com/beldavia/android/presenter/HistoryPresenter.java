/*
 * Drives the watch-history screen: builds its list view, loads history pages from the server,
 * deletes entries, fetches course details and opens playback or the charge screen. Each request is
 * queued on NetTaskManager with mHistoryHandler and a pair of success/fail event codes, and the
 * handler routes the reply back into a parse or update method here. List state lives on
 * HistoryActivity (mCourseVideos, nowpage, isall), which this class and the handler both read and
 * change. Create must run before Destroy, because Destroy unregisters the receiver that Create
 * registers.
 */
package com.beldavia.android.presenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.beldavia.R;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.ItemPostNetTask;
import com.beldavia.android.net.NetTask.ItemPostNetTask2;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.HistoryReceiver;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.adapter.VideoHistoryAdapter;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for HistoryActivity; it writes straight into the activity's public fields instead of
 * keeping view state of its own.
 */
public class HistoryPresenter implements Presenter {
    public HistoryActivity mHistoryActivity;
    /**
     * Given to the adapter and to every net task so that replies and adapter events come back
     * through HistoryHandler.handleMessage.
     */
    public HistoryHandler mHistoryHandler = null; // handler
    public HistoryReceiver mHistoryReceiver = new HistoryReceiver(this);

    public HistoryPresenter(HistoryActivity historyActivity) {
        mHistoryActivity = historyActivity;
        // The no-argument Handler constructor binds to the looper of the thread that builds the
        // presenter, so replies are handled on that thread.
        mHistoryHandler = new HistoryHandler(historyActivity);

    }

    @Override
    public void Create() {
        // The layout and adapter are set up, and the first page is requested, before the receiver
        // is registered.
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updata_mistory");
        // While the screen exists, broadcasts with this action go to HistoryReceiver, which is
        // built with this presenter.
        mHistoryActivity.registerReceiver(mHistoryReceiver, intentFilter);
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
        mHistoryActivity.unregisterReceiver(mHistoryReceiver);
    }

    @Override
    public void initView() {
        // This sets the content view, so it must run before any findViewById call below.
        mHistoryActivity.setContentView(R.layout.activity_history);
        mHistoryActivity.listView = (ListView) mHistoryActivity.findViewById(R.id.list);
        // The adapter wraps the activity's own mCourseVideos list, so praseCouse and deleteHis
        // change that list in place and then call notifyDataSetChanged.
        mHistoryActivity.mVideoHistoryAdapter = new VideoHistoryAdapter(mHistoryActivity, mHistoryActivity.mCourseVideos, mHistoryHandler);
        mHistoryActivity.listView.setAdapter(mHistoryActivity.mVideoHistoryAdapter);
        mHistoryActivity.mPullToRefreshView = (PullToRefreshView) mHistoryActivity.findViewById(R.id.task_pull_refresh_view);
        mHistoryActivity.mPullToRefreshView.setOnFooterRefreshListener(mHistoryActivity);
        mHistoryActivity.mPullToRefreshView.setOnHeaderRefreshListener(mHistoryActivity);
        mHistoryActivity.listView.setOnItemClickListener(mHistoryActivity.videoListenter);
        mHistoryActivity.listView.setOnItemLongClickListener(mHistoryActivity.mVideoDeletelistener);
        ViewUtils.setTitle(mHistoryActivity.mActionBar, mHistoryActivity.getString(R.string.history_title));
        // Requests page nowpage right away; onHead and onFoot reuse the same method for refresh
        // and paging.
        getHisList();
    }

    /**
     * 获取历史课程
     */
    public void getHisList() {
        // The time is read once, so the timestamp sent in the form and the one fed to getSign come
        // from the same moment.
        String Time_key = AppUtils.getDateAndTime();
        // Each field is added both to the form and to parms, because getSign is computed over
        // parms; a field added only to the form would not be in the signature.
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/CourseHistory");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        //1 method
        builder.addFormDataPart("method", "get.course.history.list");
        parms.add(new NameValuePair("method", "get.course.history.list"));

        //4 client_id
        builder.addFormDataPart("client_id", InterskyApplication.mApp.mUser.mUserAccount);
        parms.add(new NameValuePair("client_id", InterskyApplication.mApp.mUser.mUserAccount));
        //5 appkey
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        //6 token
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        //7 time
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(Time_key));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(Time_key)));
        //10 当前分页号
        builder.addFormDataPart("page_no", String.valueOf(mHistoryActivity.nowpage));
        parms.add(new NameValuePair("page_no", String.valueOf(mHistoryActivity.nowpage)));
        //11 每页数量
        builder.addFormDataPart("page_size", "40");
        // Pages hold 40 rows, which praseCouse's total_results check relies on to end paging.
        parms.add(new NameValuePair("page_size", "40"));
        // The sign is added last and kept out of parms, so it is computed over every other field
        // exactly once.
        builder.addFormDataPart("sign", AppUtils.getSign(parms));

        RequestBody formBody = builder.build();
        PostNetTask mPostNetTask;
        mPostNetTask = new PostNetTask(urlString, mHistoryHandler, HistoryActivity.EVENT_GET_HISTORY_LIST_SUCCESS, HistoryActivity.EVENT_GET_HISTORY_LIST_FAIL, mHistoryActivity, formBody, "");
        // The dialog stays up until the handler gets EVENT_GET_HISTORY_LIST_SUCCESS or _FAIL and
        // hides it.
        mHistoryActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);

    }


    /**
     * 删除历史课程
     */
    public void deleteHisList(CourseVideo item) {
        try {
            String Time_key = AppUtils.getDateAndTime();
            ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
            // Unlike the other requests, this one sends its fields as a JSON string, and it sends
            // no client_id.
            JSONObject jsonObject = new JSONObject();
            String urlString = NetUtils.getInstance().praseUrl("/api/v1/CourseHistory");
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            //1 method
            jsonObject.put("method", "del.course.history.list");
            parms.add(new NameValuePair("method", "del.course.history.list"));
           // 2 appkey
            jsonObject.put("appkey", "YOUR_APP_KEY");
            parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
            //3 token
            jsonObject.put("token", InterskyApplication.mApp.mUser.taken);
            parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
            //4 time
            jsonObject.put("timestamp", AppUtils.dateToStamp(Time_key));
            parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(Time_key)));
          //5 course_history_id
            JSONArray ja =new JSONArray();
            ja.put(item.hisid);
            jsonObject.put("course_history_id", ja);
          //7 sign
            jsonObject.put("sign", AppUtils.getSign(parms));
            String data = jsonObject.toString();
            ItemPostNetTask2 mPostNetTask;
            // The item travels with the task and comes back in NetObject.item, so the success
            // handler removes exactly this entry.
            mPostNetTask = new ItemPostNetTask2(urlString, mHistoryHandler, HistoryActivity.EVENT_GET_VIDEO_DELETE_SUCCESS, HistoryActivity.EVENT_GET_VIDEO_DELETE_FAIL, mHistoryActivity, data, "",item);
            mHistoryActivity.waitDialog.show();
            NetTaskManager.getInstance().addNetTask(mPostNetTask);
        } catch (JSONException e) {

        }
    }

    /**
     * 获取课程详情
     */
    public void getDetial(CourseVideo courseVideo) {
        String Time_key = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        // Same signed-form pattern as getHisList, but against the course endpoint, with course_id
        // in place of the paging fields.
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Course");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        //1 method
        builder.addFormDataPart("method", "get.course.item");
        parms.add(new NameValuePair("method", "get.course.item"));

        //4 client_id
        builder.addFormDataPart("client_id", InterskyApplication.mApp.mUser.mUserAccount);
        parms.add(new NameValuePair("client_id", InterskyApplication.mApp.mUser.mUserAccount));
        //5 appkey
        builder.addFormDataPart("appkey", "YOUR_APP_KEY");
        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        //6 token
        builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        //7 time
        builder.addFormDataPart("timestamp", AppUtils.dateToStamp(Time_key));
        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(Time_key)));
        //8 course_id
        builder.addFormDataPart("course_id", courseVideo.mCourseId);
        parms.add(new NameValuePair("course_id", courseVideo.mCourseId));

        builder.addFormDataPart("sign", AppUtils.getSign(parms));

        RequestBody formBody = builder.build();
        ItemPostNetTask mPostNetTask;
        // The CourseVideo from the list rides along in the task so praseCouseDetial can fill that
        // same object and hand it to startVideo.
        mPostNetTask = new ItemPostNetTask(urlString, mHistoryHandler, HistoryActivity.EVENT_GET_DETIAL_SUCCESS, HistoryActivity.EVENT_GET_DETIAL_FAIL, mHistoryActivity, formBody, "", courseVideo);
        mHistoryActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * 开始听课
     *
     * @param mCourseVideo
     */
    public void startVideo(CourseVideo mCourseVideo) {
        // mVip must be a numeric string, since Integer.valueOf throws on anything else;
        // praseCouseDetial sets it from is_vip. A value of 0 lets anyone play.
        if (Integer.valueOf(mCourseVideo.mVip) == 0) {
            Intent intent = new Intent(mHistoryActivity, PlayActivity.class);
            intent.putExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);
            intent.putExtra("id", mCourseVideo.mCourseId);
            intent.putExtra("image", mCourseVideo.mImage);
            intent.putExtra("speaker", mCourseVideo.speaker);
            intent.putExtra("title", mCourseVideo.mTitle);
            intent.putExtra("viewcount", mCourseVideo.mPageView);
            intent.putExtra("prisecount", mCourseVideo.praise);
            intent.putExtra("des", mCourseVideo.des);
            intent.putExtra("hasprise", mCourseVideo.prised);
            intent.putExtra("hascollect", mCourseVideo.collected);
            intent.putExtra("collectid", mCourseVideo.collectid);
            // lastDuring is scaled by 1000 for the player's start position, for example 75 becomes
            // 75000.
            intent.putExtra("current", mCourseVideo.lastDuring * 1000L);
            mHistoryActivity.startActivity(intent);
        } else {
            // Non-zero mVip courses play only when AppUtils.checkVip accepts the user's mVip.
            if (AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip)) {
                Intent intent = new Intent(mHistoryActivity, PlayActivity.class);
                intent.putExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);
                intent.putExtra("id", mCourseVideo.mCourseId);
                intent.putExtra("image", mCourseVideo.mImage);
                intent.putExtra("speaker", mCourseVideo.speaker);
                intent.putExtra("title", mCourseVideo.mTitle);
                intent.putExtra("viewcount", mCourseVideo.mPageView);
                intent.putExtra("prisecount", mCourseVideo.praise);
                intent.putExtra("des", mCourseVideo.des);
                intent.putExtra("hasprise", mCourseVideo.prised);
                intent.putExtra("hascollect", mCourseVideo.collected);
                intent.putExtra("collectid", mCourseVideo.collectid);
                intent.putExtra("current", mCourseVideo.lastDuring * 1000L);
                mHistoryActivity.startActivity(intent);
            } else {
                // Otherwise the whole CourseVideo goes to ChargeActivity instead of the player.
                Intent intent = new Intent(mHistoryActivity, ChargeActivity.class);
                intent.putExtra("video", mCourseVideo);
                mHistoryActivity.startActivity(intent);
            }
        }

    }

    /**
     * 确认删除课程
     *
     * @param item
     */
    public void doDeleteVideo(final CourseVideo item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mHistoryActivity);
        builder.setTitle(mHistoryActivity.getString(R.string.history_delete_title));
        // The cancel button has a null listener, so it only closes the dialog and nothing is
        // deleted.
        builder.setNegativeButton(mHistoryActivity.getString(R.string.keyword_cancle), null);
        builder.setPositiveButton(mHistoryActivity.getString(R.string.keyword_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is sent only after the user confirms.
                deleteHisList(item);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 刷新
     */
    public void onHead() {
        // A pull-down resets paging, so isall is cleared and page 1 is reloaded.
        mHistoryActivity.isall = false;
        mHistoryActivity.nowpage = 1;
        // The list is cleared before the request so page 1 replaces the old rows instead of being
        // appended after them.
        mHistoryActivity.mCourseVideos.clear();
        getHisList();
        // The header spinner is stopped right after the request is queued, not when the reply
        // arrives; the wait dialog covers the load.
        mHistoryActivity.mPullToRefreshView.onHeaderRefreshComplete();
    }

    /**
     * 加载更多
     */
    public void onFoot() {
        // Once isall is set, a pull-up sends no request and only ends the footer animation.
        if (!mHistoryActivity.isall) {
            getHisList();
        }
        mHistoryActivity.mPullToRefreshView.onFooterRefreshComplete();
    }

    /**
     * 解析列表
     *
     * @param json
     */
    public void praseCouse(String json) {
        try {
            // The reply must hold data.items and data.total_results; if a key is missing, the
            // JSONException stops parsing, rows already added stay, and nowpage is not advanced.
            JSONObject object = new JSONObject(json).getJSONObject("data");
            JSONArray ja = object.getJSONArray("items");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                CourseVideo courseVideo = new CourseVideo();
                courseVideo.hisid = jo.getString("course_history_id");
                courseVideo.mCourseId = jo.getString("course_id");
                courseVideo.mTitle = jo.getString("title");
                courseVideo.lastDuring = jo.getLong("duration");
                courseVideo.totalDuring = jo.getLong("total_duration");
                // Image, description and view count are read from the nested get_course object,
                // not from the history row.
                JSONObject jo1 = jo.getJSONObject("get_course");
                courseVideo.mImage = jo1.getString("image");
                courseVideo.des = jo1.getString("content");
                courseVideo.mPageView = jo1.getInt("page_view");
                // Rows are appended, so page 2 follows page 1 in mCourseVideos.
                mHistoryActivity.mCourseVideos.add(courseVideo);
            }
            // The page counter moves forward only after a page parses, so a failed request is
            // retried with the same page number.
            mHistoryActivity.nowpage += 1;
            // Paging ends when the server total is reached. For example, with total_results 85 and
            // 40 per page, sizes go 40, 80, 85, and the third page sets isall.
            if (object.getInt("total_results") <= mHistoryActivity.mCourseVideos.size()) {
                mHistoryActivity.isall = true;
            }
            mHistoryActivity.mVideoHistoryAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析详情
     *
     * @param json
     * @param mCourseVideo
     */
    public void praseCouseDetial(String json, CourseVideo mCourseVideo) {
        try {
            // The fields are written into the CourseVideo that travelled with the request, so the
            // list row is updated as well.
            JSONObject jo = new JSONObject(json).getJSONObject("data");
            mCourseVideo.mCourseId = jo.getString("course_id");
            mCourseVideo.mCourseCatId = jo.getString("course_cat_id");
            mCourseVideo.mTitle = jo.getString("title");
            mCourseVideo.mImage = jo.getString("image");
            mCourseVideo.mPageView = jo.getInt("page_view");
            mCourseVideo.mVip = jo.getString("is_vip");
            mCourseVideo.speaker = jo.getString("speaker");
            mCourseVideo.des = jo.getString("description");
            mCourseVideo.praise = jo.getInt("praise");
            // In org.json, has is true for a key holding JSON null, and getString then gives the
            // text null; that case means not praised. If the key is absent, prised is left as it
            // was.
            if (jo.has("get_praise")) {
                if (jo.getString("get_praise").equals("null")) {
                    mCourseVideo.prised = false;
                } else {
                    mCourseVideo.prised = true;
                }
            }
            if (jo.has("get_collect")) {
                if (jo.getString("get_collect").equals("null")) {
                    mCourseVideo.collected = false;
                } else {
                    // A non-null get_collect must be an object with collect_id, or getJSONObject
                    // throws and the video is not started.
                    mCourseVideo.collectid = jo.getJSONObject("get_collect").getString("collect_id");
                    mCourseVideo.collected = true;
                }
            }
            // An empty description is replaced by the keyword_none text so the player screen shows
            // some text.
            if(mCourseVideo.des.length()==0){
                mCourseVideo.des =mHistoryActivity.getString(R.string.keyword_none);
            }
            // The detail flow ends here: item click leads to getDetial, then the reply, then this
            // parse, then startVideo.
            startVideo(mCourseVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新历史
     * @param intent
     */
    public void updataHistory(Intent intent) {
        // Only the first row with the same course id is updated, and the loop stops there.
        for(int i =0;i<mHistoryActivity.mCourseVideos.size();i++){
            if(mHistoryActivity.mCourseVideos.get(i).mCourseId.equals(intent.getStringExtra("id"))){
                // The position comes from the intent's current extra; if that extra is absent, it
                // is 0.
                mHistoryActivity.mCourseVideos.get(i).lastDuring = intent.getLongExtra("current",0);
                break;
            }
        }
        // The adapter is refreshed even when no row matched.
        mHistoryActivity.mVideoHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * 删除历史
     * @param courseVideo
     */
    public void deleteHis(CourseVideo courseVideo) {
        // This removes the CourseVideo instance that was handed to the delete task, which is the
        // one held in the list.
        mHistoryActivity.mCourseVideos.remove(courseVideo);
        mHistoryActivity.mVideoHistoryAdapter.notifyDataSetChanged();
    }


    /**
     * Being static with a WeakReference, the handler does not keep the activity alive; messages
     * that arrive after the activity is gone are dropped.
     */
    public static class HistoryHandler extends Handler {
        WeakReference<HistoryActivity> mActivity;

        HistoryHandler(HistoryActivity activity) {
            mActivity = new WeakReference<HistoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HistoryActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            Intent intent =new Intent();
            // History-list events carry the raw response String in msg.obj, while detail and
            // delete events carry a NetObject with result and the item sent with the request.
            switch (msg.what) {
                case HistoryActivity.EVENT_GET_HISTORY_LIST_SUCCESS:
                    // Every network reply hides the wait dialog first, whether it succeeded or
                    // failed.
                    theActivity.waitDialog.hide();
                    theActivity.mHistoryPresenter.praseCouse((String) msg.obj);
                    break;
                case HistoryActivity.EVENT_GET_HISTORY_LIST_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                case HistoryActivity.EVENT_GET_DETIAL_SUCCESS:
                    theActivity.waitDialog.hide();
                    NetObject netObject = (NetObject) msg.obj;
                    theActivity.mHistoryPresenter.praseCouseDetial(netObject.result, (CourseVideo) netObject.item);
                    break;
                case HistoryActivity.EVENT_GET_DETIAL_FAIL:
                    theActivity.waitDialog.hide();
                    netObject = (NetObject) msg.obj;
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(netObject.result));
                    break;
                case HistoryActivity.EVENT_UPDATA_HISTORY:
                    // Here msg.obj is the Intent with the id and current extras that updataHistory
                    // reads.
                    theActivity.mHistoryPresenter.updataHistory((Intent)msg.obj);
                    break;
                case HistoryActivity.EVENT_GET_VIDEO_DELETE_SUCCESS:
                    theActivity.waitDialog.hide();
                    netObject = (NetObject) msg.obj;
                    theActivity.mHistoryPresenter.deleteHis((CourseVideo)netObject.item);
                    break;
                case HistoryActivity.EVENT_GET_VIDEO_DELETE_FAIL:
                    theActivity.waitDialog.hide();
                    netObject = (NetObject) msg.obj;
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(netObject.result));
                    break;
                // VideoHistoryAdapter's image event: redrawn rows show the loaded image
                case 1209:
                    // Only redraws the list; the data is not changed.
                    theActivity.mVideoHistoryAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
