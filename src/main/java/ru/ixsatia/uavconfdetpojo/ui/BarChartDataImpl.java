/*
 * Backs bar data with two parallel arrays, positions in x and per-bar attributes in arr, both read
 * by the same index.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public class BarChartDataImpl implements BarChartData {
	ListDataUnit arr[];
	double x[];
	@Override
	public int getCountX() {
		// The count comes from x alone, so arr must hold at least as many entries or attribute
		// getters throw ArrayIndexOutOfBoundsException.
		return x.length;
	}
	/**
	 * Both arrays are stored as given, so later changes by the caller show through.
	 */
	public BarChartDataImpl(double x[], ListDataUnit[] arr) {
		this.arr = arr;
		this.x = x;
	}

	@Override
	public double getX(int indexX) {
		return x[indexX];
	}

	@Override
	public double getLevel(int indexX) {
		return arr[indexX].level;
	}

	@Override
	public int getColor(int indexX) {
		return arr[indexX].color;
	}

	@Override
	public double getValue(int indexX) {
		return arr[indexX].value;
	}

	@Override
	public int getPriority(int indexX) {
		return arr[indexX].prior;
	}

	/**
	 * Immutable attribute holder; the outer class reads its private fields directly, which Java
	 * allows inside the enclosing class.
	 */
	public static class ListDataUnit {
		private final double value;
		private final int color;
		private final double level;
		private final int prior;

		public ListDataUnit(double value, int color, double level, int prior) {
			this.value = value;
			this.color = color;
			this.level = level;
			this.prior = prior;
		}
	}

}
