package ru.ixsatia.uavconfdetector.plotter;

/**
 * Common interface of the composed border helpers. Border changes are reported through
 * OnBordersChangedListener.
 */
public interface PlotBordersController {
    void addOnBorderChangeListener(OnBordersChangedListener l);

    void removeOnBorderChangeListener(OnBordersChangedListener l);

    /**
     * @param minX минимальное значение по оси OX
     * @param maxX максимальное значение по оси OX
     * @param minY минимальное значение по оси OY
     * @param maxY максимальное значение по оси OY
     */
    void setBorders(Double minX, Double maxX, Double minY, Double maxY);

    /**
     * Предикат, проверяющий, можно ли продолжить движение по
     * оси <b>ОX</b>
     * @param x направление движения
     * @return да\нет
     */
    boolean canScrollHorizontally(int x);

    /**
     * Предикат, проверяющий, можно ли продолжить движение по
     * оси <b>ОY</b>
     * @param y направление движения
     * @return да\нет
     */
    boolean canScrollVertically(int y);
}
