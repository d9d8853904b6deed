/*
 * Grid source for the matrix plotter: column and row coordinates plus color, level and priority
 * for each cell.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public interface MatrixData {
	public int getCountX();

	public int getCountY();

	public double getX(int indexX);

	public double getY(int indexY);

	public int getColor(int indexX, int indexY);

	public double getLevel(int indexX, int indexY);
	public int getPriority(int indexX, int indexY);
}
