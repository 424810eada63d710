// Stand-in for android-wheel's WheelView: a vertical picker that draws the current item and its neighbours
// with a label beside the current one; a vertical drag moves through the items (wrapping when cyclic).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class WheelView extends View {
	private static final int VISIBLE = 5; // rows shown: current plus two either side
	private WheelAdapter adapter;
	private String label;
	private boolean cyclic;
	private int current;
	private float offset, lastY; // offset: drag distance not yet turned into item steps, >0 = downwards
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
		itemPaint.setTextSize(size);
		itemPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setTextSize(size * 0.7f);
		labelPaint.setColor(Color.DKGRAY);
		bandPaint.setColor(0x2A808080);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		setCurrentItem(current);
		requestLayout();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Selects index; wraps when cyclic, otherwise clamps to the adapter's range. */
	public void setCurrentItem(int index) {
		int n = count();
		// Out-of-range indexes on a non-cyclic wheel are clamped to the nearest end here;
		// android-wheel's setCurrentItem ignores them instead.
		current = n == 0 ? 0 : cyclic ? ((index % n) + n) % n : Math.max(0, Math.min(n - 1, index));
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float itemHeight() {
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		return Math.max(itemPaint.getTextSize(), fm.descent - fm.ascent) * 1.5f;
	}

	private float itemsWidth() {
		int len = adapter == null ? 0 : Math.max(1, adapter.getMaximumLength());
		return itemPaint.measureText("0") * len;
	}

	private float labelWidth() {
		return label == null || label.length() == 0 ? 0 : labelPaint.measureText(label) + itemPaint.measureText("0") / 2;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float margin = itemPaint.measureText("0");
		int w = (int) Math.ceil(itemsWidth() + labelWidth() + 2 * margin) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(itemHeight() * VISIBLE) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = count();
		float ih = itemHeight();
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawRect(0, cy - ih / 2, getWidth(), cy + ih / 2, bandPaint);
		if (n == 0)
			return;
		float content = itemsWidth() + labelWidth();
		float right = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - content) / 2f + itemsWidth();
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		float base = -(fm.ascent + fm.descent) / 2; // baseline shift that centres the text on a row
		canvas.save();
		canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
		int half = VISIBLE / 2 + 1;
		for (int r = -half; r <= half; r++) {
			int i = current + r;
			if (cyclic)
				i = ((i % n) + n) % n;
			String text = i >= 0 && i < n ? adapter.getItem(i) : null;
			if (text == null)
				continue;
			float y = cy + r * ih + offset;
			int alpha = (int) Math.max(50, 255 - Math.abs(y - cy) / ih * 80);
			itemPaint.setColor(r == 0 ? Color.BLACK : Color.GRAY);
			itemPaint.setAlpha(alpha);
			canvas.drawText(text, right, y + base, itemPaint);
		}
		canvas.restore();
		if (labelWidth() > 0)
			canvas.drawText(label, right + itemPaint.measureText("0") / 2, cy + base, labelPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || count() == 0)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			drag(ev.getY() - lastY);
			lastY = ev.getY();
			return true;
		// On release the wheel only snaps by at most one item. There is no fling or animated
		// scroll as in android-wheel, and no changing or scrolling listeners are notified.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float ih = itemHeight();
			if (Math.abs(offset) > ih / 2)
				step(offset > 0 ? -1 : 1);
			offset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Adds dy pixels of drag; each full item height moves one item (down = previous). */
	private void drag(float dy) {
		float ih = itemHeight();
		offset += dy;
		while (offset >= ih && step(-1))
			offset -= ih;
		while (offset <= -ih && step(1))
			offset += ih;
		int n = count();
		if (!cyclic && ((current == 0 && offset > 0) || (current == n - 1 && offset < 0)))
			offset = 0;
		invalidate();
	}

	/** Moves by d items; false when a non-cyclic wheel is already at that end. */
	private boolean step(int d) {
		int n = count(), next = current + d;
		if (!cyclic && (next < 0 || next >= n))
			return false;
		current = ((next % n) + n) % n;
		return true;
	}
}
