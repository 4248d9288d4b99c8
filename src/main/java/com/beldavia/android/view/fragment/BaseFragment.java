package com.beldavia.android.view.fragment;

import android.support.v4.app.Fragment;

/**
 * Superclass of the four MainActivity tabs, which FragmentTabAdapter shows in the tab container.
 */
public class BaseFragment extends Fragment {
}
