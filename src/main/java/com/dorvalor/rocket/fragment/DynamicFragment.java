/*
 * Declares a BaseFragment subclass that adds no members or behavior.
 */
package com.dorvalor.rocket.fragment;

public class DynamicFragment extends BaseFragment {

}
