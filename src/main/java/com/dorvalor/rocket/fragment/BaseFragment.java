/*
 * Declares an empty abstract base for fragments on the support-library Fragment.
 */
package com.dorvalor.rocket.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
