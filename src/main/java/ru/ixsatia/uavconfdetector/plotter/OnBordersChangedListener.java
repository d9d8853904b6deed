package ru.ixsatia.uavconfdetector.plotter;

/**
 * Functional interface, so a lambda taking the four new bounds can serve as the listener.
 */
@FunctionalInterface
public interface OnBordersChangedListener {
    /**
     * Выполняет переданное действие при смене
     * границ значений для осей <b>OX</b> и <b>OY</b>
     * @param minX минимальное значение по оси OX
     * @param maxX максимальное значение по оси OX
     * @param minY минимальное значение по оси OY
     * @param maxY максимальное значение по оси OY
     */
    void onBordersChanged(double minX, double maxX, double minY, double maxY);
}
