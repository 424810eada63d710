// Stand-in for android-wheel's NumericWheelAdapter: the integers min..max, optionally formatted with String.format.
package kankan.wheel.widget;

public class NumericWheelAdapter implements WheelAdapter {
	private final int min, max;
	private final String format;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, max - min + 1);
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		int v = min + index;
		return format != null ? String.format(format, v) : Integer.toString(v);
	}

	@Override
	public int getMaximumLength() {
		int n = getItemsCount();
		return n == 0 ? 0 : Math.max(getItem(0).length(), getItem(n - 1).length());
	}
}
