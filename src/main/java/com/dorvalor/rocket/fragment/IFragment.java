/*
 * Declares one no-argument loadData method for implementing fragments.
 */
package com.dorvalor.rocket.fragment;

public interface IFragment {
	void loadData();
}
