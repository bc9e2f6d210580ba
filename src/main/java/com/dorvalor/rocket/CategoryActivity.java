/*
 * Full-screen category screen; the no-title feature is requested before super.onCreate and
 * setContentView, as Android requires.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.Window;

public class CategoryActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_cartoon_activity_layout);
	}

}
