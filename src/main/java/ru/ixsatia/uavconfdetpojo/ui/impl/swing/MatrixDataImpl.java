/*
 * Serves a grid of cells over x and y axis values through the MatrixData interface, reading each
 * cell's level, color and priority from a two-dimensional array of immutable units.
 */
package ru.ixsatia.uavconfdetpojo.ui.impl.swing;

import ru.ixsatia.uavconfdetpojo.ui.MatrixData;

public class MatrixDataImpl implements MatrixData {

    double[] x;
    double[] y;
    /**
     * Indexed as matrix[xIndex][yIndex], with no bounds checks in the getters, so it needs
     * getCountX() rows of getCountY() units each; the constructor keeps the caller's arrays rather
     * than copies.
     */
    MatrixDataUnit[][] matrix;

    public MatrixDataImpl(double[] x, double[] y, MatrixDataUnit[][] matrix) {
        this.x = x;
        this.y = y;
        this.matrix = matrix;
    }

    @Override
    public int getCountX() {
        return x.length;
    }

    @Override
    public int getCountY() {
        return y.length;
    }

    @Override
    public double getX(int id) {
        return x[id];
    }

    @Override
    public double getY(int id) {
        return y[id];
    }

    @Override
    public double getLevel(int x, int y) {
        return matrix[x][y].level;
    }

    @Override
    public int getColor(int x, int y) {
        return matrix[x][y].color;
    }

    @Override
    public int getPriority(int x, int y) {
        return matrix[x][y].priority;
    }

    /**
     * One immutable cell; the enclosing class reads its private fields directly.
     */
    public static class MatrixDataUnit {
        private final int color;
        private final double level;
        private final int priority;


        public MatrixDataUnit(int color, double level, int priority) {
            this.color = color;
            this.level = level;
            this.priority = priority;
        }
    }
}
