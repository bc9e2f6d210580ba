package com.dorvalor.rocket.fragment;

import android.support.v4.app.Fragment;

/**
 * 商店Fragment
 */
public class StoreFragment extends Fragment {

}
