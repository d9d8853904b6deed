/*
 * Indexed bar source read by the bar plotter: position, value, color, level and priority for each
 * bar.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public interface BarChartData {
	public int getCountX();
	public double getX(int indexX);
	public double getLevel(int indexX);
	public int getColor(int indexX);
	public double getValue(int indexX);
	public int getPriority(int indexX);
}
