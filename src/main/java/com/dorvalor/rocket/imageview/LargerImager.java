package com.dorvalor.rocket.imageview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorvalor.rocket.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture of the "url" extra alone on a black screen, to zoom and pan; a tap or Back
 * closes it with the zoom-out animation.
 */
public class LargerImager extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GestureImageView image = new GestureImageView(this);
		image.setBackgroundColor(Color.BLACK);
		// A tap on the picture closes it as Back does, with the same animation.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setContentView(image);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), image);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Must follow finish(): the zoom-out animation replaces the default close; 0 leaves the
		// screen below without an entry animation.
		overridePendingTransition(0, R.anim.zoomin);
	}
}
