/*
 * Builds its layout in code: a full-screen ViewPager pages through the help pictures, one
 * ImageView per page, and a close button laid over its top end corner dismisses the dialog. The
 * pager creates and removes page views through the adapter as it scrolls.
 */
package com.welrodex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrodex.air55drone.R;

/**
 * The how-to: the four help pictures, one page each, and a close button.
 */
public class RxHelpDialog extends Dialog {

    /**
     * Page order follows this array, and getCount reads its length, so adding a picture here adds
     * a page.
     */
    private static final int[] PICTURES = {R.mipmap.help1, R.mipmap.help2, R.mipmap.help3, R.mipmap.help4};

    public RxHelpDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        ViewPager pager = new ViewPager(getContext());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PICTURES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is
                // enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.setImageResource(PICTURES[position]);
                // The adapter must put its page into the container itself; returning the view
                // without adding it would leave the page blank.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object passed back is the ImageView instantiateItem added, so it is removed
                // directly.
                container.removeView((View) object);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView close = new ImageView(getContext());
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription("close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // FrameLayout draws later children on top, so adding the button after the pager keeps it
        // above the pictures.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
