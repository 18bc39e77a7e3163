package com.welrodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The live view: a left and a right TextureView side by side. In single view only the left one is
 * shown; in dual (VR) view both are, each at the image size set.
 */
public class DualTextureView extends LinearLayout {
	private TextureView mViewLeft;
	private TextureView mViewRight;

	public DualTextureView(Context context) {
		super(context);
		initView(context);
	}

	public DualTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		mViewLeft = new TextureView(context);
		mViewRight = new TextureView(context);
		// Until a frame is drawn, the layout's dark background shows through rather than an
		// undrawn opaque surface.
		mViewLeft.setOpaque(false);
		mViewRight.setOpaque(false);
		addView(mViewLeft, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mViewRight, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setDualView(false);
	}

	/**
	 * Shows both views (true) or the left one only (false).
	 */
	public void setDualView(boolean isDual) {
		mViewRight.setVisibility(isDual ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the size of each shown image.
	 */
	public void setImageSize(int width, int height) {
		mViewLeft.setLayoutParams(new LayoutParams(width, height));
		mViewRight.setLayoutParams(new LayoutParams(width, height));
	}

	public TextureView getViewLeft() {
		return mViewLeft;
	}

	public TextureView getViewRight() {
		return mViewRight;
	}
}
