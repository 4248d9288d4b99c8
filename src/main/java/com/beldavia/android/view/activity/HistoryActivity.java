/*
 * Paged list of course videos with pull-to-refresh. Header and footer refreshes go to onHead and
 * onFoot, a tap asks for the video's details, and a long press asks to delete it, all through a
 * HistoryPresenter built with this activity. The activity itself holds the list view, adapter,
 * video list, current page and isall flag.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.presenter.HistoryPresenter;
import com.beldavia.android.view.adapter.VideoHistoryAdapter;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    public HistoryPresenter mHistoryPresenter=new HistoryPresenter(this);
    public static final int EVENT_GET_HISTORY_LIST_SUCCESS=1000;
    public static final int EVENT_GET_HISTORY_LIST_FAIL=1001;
    public static final int EVENT_GET_DETIAL_SUCCESS=1002;
    public static final int EVENT_GET_DETIAL_FAIL=1003;
    public static final int EVENT_UPDATA_HISTORY=1004;
    public static final int EVENT_GET_VIDEO_DELETE_SUCCESS=1005;
    public static final int EVENT_GET_VIDEO_DELETE_FAIL=1006;
    public ArrayList<CourseVideo>mCourseVideos=new ArrayList<CourseVideo>();
    public VideoHistoryAdapter mVideoHistoryAdapter;
    public ListView listView;
    public PullToRefreshView mPullToRefreshView;
    /**
     * Paging counts from 1, and isall starts false.
     */
    public int nowpage=1;
    public boolean isall=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHistoryPresenter.Create();
    }
    public void onHeaderRefresh(PullToRefreshView view) {
        mHistoryPresenter.onHead();
    }

    public void onFooterRefresh(PullToRefreshView view) {
        mHistoryPresenter.onFoot();
    }
    public AdapterView.OnItemClickListener videoListenter=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            CourseVideo courseVideo=(CourseVideo)adapterView.getAdapter().getItem(index);
            // The item is taken from the AdapterView's own adapter so the index matches the shown
            // row, and it must be a CourseVideo or the cast fails.
            mHistoryPresenter.getDetial(courseVideo);

        }
    };
    public AdapterView.OnItemLongClickListener mVideoDeletelistener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
            CourseVideo courseVideo=(CourseVideo)adapterView.getAdapter().getItem(index);
            mHistoryPresenter.doDeleteVideo(courseVideo);
            // True consumes the long press, so the same press does not also reach getDetial
            // through the click listener.
            return true;
        }
    };
    @Override
    protected void onDestroy() {
        mHistoryPresenter.Destroy();
        super.onDestroy();
    }
}
