// Stand-in for the SlidingTabLayout tab strip (com.slidingbar) over a ViewPager: one equal-width tab per page
// showing the given ImageViews, tap selects the page, and an indicator bar under the tabs follows the pager's scrolling.
package com.slidingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends LinearLayout {
	/** Colours of the indicator under a tab and of the divider to a tab's right. */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final TabColorizer DEFAULT_COLORS = new TabColorizer() {
		public int getIndicatorColor(int position) { return 0xFF33B5E5; }
		public int getDividerColor(int position) { return 0x20000000; }
	};

	private TabColorizer colorizer = DEFAULT_COLORS;
	private ImageView[] tabImages;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private int position, scrollState;
	private float positionOffset;
	private final Paint paint = new Paint();
	private final float dp;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int pos, float off, int offPixels) {
			moveIndicator(pos, off);
			if (listener != null)
				listener.onPageScrolled(pos, off, offPixels);
		}

		@Override
		public void onPageSelected(int pos) {
			if (scrollState == ViewPager.SCROLL_STATE_IDLE)
				moveIndicator(pos, 0);
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).setSelected(i == pos);
			if (listener != null)
				listener.onPageSelected(pos);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (listener != null)
				listener.onPageScrollStateChanged(state);
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		dp = getResources().getDisplayMetrics().density;
	}

	/** Views shown as tabs, one per page in order; pages beyond the array get their title as text. */
	public void setCustomTabImageView(ImageView[] views) {
		tabImages = views;
		populate();
	}

	public void setCustomTabColorizer(TabColorizer c) {
		colorizer = c != null ? c : DEFAULT_COLORS;
		invalidate();
	}

	public void setViewPager(ViewPager vp) {
		if (pager != null)
			pager.removeOnPageChangeListener(pageListener);
		pager = vp;
		if (vp != null)
			vp.addOnPageChangeListener(pageListener);
		populate();
	}

	/** Receives the pager's page events after the tab strip has handled them. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	private void populate() {
		removeAllViews();
		PagerAdapter adapter = pager == null ? null : pager.getAdapter();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (tabImages != null && i < tabImages.length && tabImages[i] != null) {
				tab = tabImages[i];
				if (tab.getParent() instanceof ViewGroup)
					((ViewGroup) tab.getParent()).removeView(tab);
			} else {
				TextView tv = new TextView(getContext());
				CharSequence title = adapter.getPageTitle(i);
				tv.setText(title != null ? title : String.valueOf(i + 1));
				tv.setGravity(Gravity.CENTER);
				tab = tv;
			}
			final int page = i;
			tab.setClickable(true);
			tab.setOnClickListener(v -> pager.setCurrentItem(page));
			tab.setSelected(i == pager.getCurrentItem());
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		moveIndicator(pager.getCurrentItem(), 0);
	}

	private void moveIndicator(int pos, float off) {
		position = pos;
		positionOffset = off;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int n = getChildCount(), h = getHeight();
		if (n == 0)
			return;
		for (int i = 0; i < n - 1; i++) { // dividers, half the height, centred
			View c = getChildAt(i);
			paint.setColor(colorizer.getDividerColor(i));
			canvas.drawRect(c.getRight() - dp / 2, h / 4f, c.getRight() + dp / 2, h * 3 / 4f, paint);
		}
		View sel = getChildAt(Math.max(0, Math.min(n - 1, position)));
		float left = sel.getLeft(), right = sel.getRight();
		int color = colorizer.getIndicatorColor(position);
		if (positionOffset > 0 && position + 1 < n) {
			View next = getChildAt(position + 1);
			left += (next.getLeft() - left) * positionOffset;
			right += (next.getRight() - right) * positionOffset;
			color = blend(colorizer.getIndicatorColor(position + 1), color, positionOffset);
		}
		paint.setColor(color & 0x40FFFFFF); // thin underline across the strip in a faint indicator colour
		canvas.drawRect(0, h - dp, getWidth(), h, paint);
		paint.setColor(color);
		canvas.drawRect(left, h - 3 * dp, right, h, paint);
	}

	/** Mixes a (weight r) with b (weight 1 - r) per ARGB channel. */
	private static int blend(int a, int b, float r) {
		int out = 0;
		for (int s = 0; s < 32; s += 8)
			out |= Math.round(((a >>> s) & 255) * r + ((b >>> s) & 255) * (1 - r)) << s;
		return out;
	}
}
