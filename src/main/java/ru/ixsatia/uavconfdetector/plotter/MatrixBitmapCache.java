package ru.ixsatia.uavconfdetector.plotter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;

import ru.ixsatia.uavconfdetpojo.ui.MatrixData;
import ru.ixsatia.uavconfdetpojo.ui.Range;

/**
 * MatrixBitmapCache – класс, представляющий собой обертку над
 * {@link android.graphics.Bitmap android.graphics.Bitmap}, для
 * отрисовки графика типа
 * {@link MatrixData ru.ixsatia.uavconfdetpojo.ui.MatrixData}
 */
public final class MatrixBitmapCache {
    /**
     * Растр. Пересоздаётся при изменении
     * размера (в пикселях) контрольной области
     */
    private Bitmap bitmap;

    /**
     * Цвета каждой из ячеек в виде 0xAARRGGBB.
     * Гистограмма, в свою очередь, раскладывается
     * в растровую матрицу пикселей
     */
    private int[] cellColors = new int[0];

    /**
     * Приоритеты каждой из ячеек
     */
    private int[] cellPriorities = new int[0];

    /**
     * Счётчик полных пересборов ячеек
     */
    private int cellRebuildNonce = 0;

    /**
     * Значение счётчика, при котором
     * была выполнена последняя растеризация.
     * Если значения {@code stage2CellIdentity}
     * и {@code cellRebuildNonce} не совпадают,
     * то {@code sync} перестраивает растр
     */
    private int stage2CellIdentity = -1;

    /**
     * Число столбцов = {@link MatrixData#getCountX() MatrixData.getCountX()}
     */
    private int cellsX;

    /**
     * Число строк = {@link MatrixData#getCountY() MatrixData.getCountY()}
     */
    private int cellsY;

    /**
     * Identity {@link MatrixData matrixData} для
     * определения, когда нужно перепостроить
     * {@code cellColors}
     */
    private int cellDataIdentity;

    /**
     * Коэффициенты преобразования X
     */
    private double lastCoefXScale = Double.NaN;
    /**
     * NaN never equals anything, itself included, so the first sync after construction always
     * fails the cache check and rasterises.
     */
    private double lastCoefXShift = Double.NaN;

    /**
     * Коэффициенты преобразования Y
     */
    private double lastCoefYScale = Double.NaN;
    private double lastCoefYShift = Double.NaN;

    /**
     * Границы контрольной области, при которой
     * была выполнена последняя отрисовка
     */
    private int lastPlotLeft = -1, lastPlotTop = -1, lastPlotW = -1, lastPlotH = -1;

    /**
     * Ширина растра
     */
    private int bmpW;

    /**
     * Высота растра
     */
    private int bmpH;

    /**
     * Внутренний массив с пикселями.
     * Используется как аккумулятор перед переносом на {@code bitmap}
     */
    private int[] pixels;

    /**
     * Pixel span [start, end) of each column and row, relative to the bitmap origin and clamped to
     * [0, size]. The arrays only grow, so their length can exceed the current cell count.
     */
    private int[] colStart = new int[0];
    private int[] colEnd = new int[0];
    private int[] rowStart = new int[0];
    private int[] rowEnd = new int[0];

    /**
     * Cells with priority at or above this threshold get the level floor and the minimum pixel
     * size, and overwrite lower-priority cells.
     */
    private int priorityThreshold = 1;
    private int emphasisMinWidthPx = 3;
    private int emphasisMinHeightPx = 2;
    private double emphasisLevelFloor = 0.75;

    private final Paint drawPaint = new Paint();

    /**
     * Массив с приоритетами пикселей.
     * Используется при растеризации
     */
    private int[] priBufScratch = new int[0];

    /**
     * Filtering, antialiasing and dithering are off so cell edges stay hard pixels when the bitmap
     * is drawn.
     */
    public MatrixBitmapCache() {
        drawPaint.setFilterBitmap(false);
        drawPaint.setAntiAlias(false);
        drawPaint.setDither(false);
    }

    public void setPriorityThreshold(int priorityThreshold) {
        this.priorityThreshold = priorityThreshold;
    }

    /**
     * Задаёт минимальную ширину "спасённой" ячейки
     * (по приоритету) в пикселях.
     * @param minWidthPx минимальная ширина ячейки
     */
    public void setEmphasisMinWidthPx(int minWidthPx) {
        emphasisMinWidthPx = Math.max(1, minWidthPx);
    }

    /**
     * Задаёт минимальную высоту "спасённой" ячейки
     * (по приоритету) в пикселях.
     * @param minHeightPx минимальная высота ячейки
     */
    public void setEmphasisMinHeightPx(int minHeightPx) {
        emphasisMinHeightPx = Math.max(1, minHeightPx);
    }

    /**
     * Минимальный уровень яркости для "спасённых"
     * ячеек с высоким приоритетом
     * @param emphasisLevelFloor 0.0 ... 1.0
     */
    public void setEmphasisLevelFloor(double emphasisLevelFloor) {
        this.emphasisLevelFloor = emphasisLevelFloor;
    }

    /**
     * Проверка, что "кэш" живой
     * @return true - можно отрисовывать
     */
    public boolean isReady() {
        return bitmap != null && bmpW > 0 && bmpH > 0;
    }

    /**
     * Перестраивает "кэш" при изменении данных,
     * границ контрольной области или коэффициентов преобразования.
     * @param data данные матрицы
     * @param rangeX диапазон значений по оси OX
     * @param rangeY диапазон значений по оси OY
     * @param boundsX границы контрольной области по оси OX, в пикселях
     * @param boundsY границы контрольной области по оси OY, в пикселях
     * @param coefsX коэффициенты преобразования координат по оси OX
     * @param coefsY коэффициенты преобразования координат по оси OY
     */
    public void sync(MatrixData data, Range rangeX, Range rangeY, Range boundsX, Range boundsY, Range.TransformCoefs coefsX, Range.TransformCoefs coefsY) {
        final int hCells = data.getCountY();
        final int wCells = data.getCountX();
        // An empty matrix leaves the previous bitmap as it was, so draw keeps showing the old
        // raster.
        if (hCells <= 0 || wCells <= 0) {
            return;
        }
        rebuildCellCacheIfNeeded(data, hCells, wCells);

        // The origin is floored and the size ceiled. For example, bounds 10.4..110.2 give left 10
        // and width ceil(99.8) = 100. The size is at least 1, so createBitmap never gets a zero
        // dimension.
        final int plotLeft = (int) Math.floor(boundsX.getMin());
        final int plotTop = (int) Math.floor(boundsY.getMin());
        final int plotW = Math.max(1, (int) Math.ceil(boundsX.getMax() - boundsX.getMin()));
        final int plotH = Math.max(1, (int) Math.ceil(boundsY.getMax() - boundsY.getMin()));

        // A cache hit needs the same cell rebuild, exactly equal coefficients and the same plot
        // rectangle. Any change re-rasterises the whole bitmap.
        boolean cache = stage2CellIdentity == cellRebuildNonce
                && coefsX.scale == lastCoefXScale && coefsX.shift == lastCoefXShift
                && coefsY.scale == lastCoefYScale && coefsY.shift == lastCoefYShift
                && plotLeft == lastPlotLeft && plotTop == lastPlotTop
                && plotW == lastPlotW && plotH == lastPlotH
                && bitmap != null;

        if (cache) {
            return;
        }

        // The bitmap and pixel buffer are reallocated only when the size changes. The old bitmap
        // is recycled first to free its pixel memory.
        if (bitmap == null || bmpW != plotW || bmpH != plotH) {
            if (bitmap != null) {
                bitmap.recycle();
            }

            bitmap = Bitmap.createBitmap(plotW, plotH, Bitmap.Config.ARGB_8888);
            pixels = new int[plotW * plotH];
            bmpW = plotW;
            bmpH = plotH;
        }

        // Order matters: spans first, then pixels, then the copy into the bitmap.
        recomputeRanges(data, wCells, hCells, plotLeft, plotTop, plotW, plotH, rangeX, rangeY, coefsX, coefsY);
        rasterise(hCells, wCells, plotW, plotH);
        bitmap.setPixels(pixels, 0, plotW, 0, 0, plotW, plotH);

        // Фиксация "кэша" на переданных коэффициентах и размерах контрольной области
        stage2CellIdentity = cellRebuildNonce;

        // The state is recorded only after a full raster, so an exception above leaves the cache
        // invalid.
        lastCoefXScale = coefsX.scale;
        lastCoefXShift = coefsX.shift;
        lastCoefYScale = coefsY.scale;
        lastCoefYShift = coefsY.shift;

        lastPlotLeft = plotLeft;
        lastPlotTop = plotTop;
        lastPlotW = plotW;
        lastPlotH = plotH;
    }

    public void draw(Canvas canvas) {
        if (!isReady()) {
            return;
        }
        // The same origin was subtracted from the cell spans, so the bitmap lands back at the
        // plot's left and top edge.
        canvas.drawBitmap(bitmap, (float) lastPlotLeft, (float) lastPlotTop, drawPaint);
    }

    /**
     * Перестраивает кэш ячеек, если он неактуален
     * @param data контейнер с ячейками
     * @param hCells число строк
     * @param wCells число столбцов
     */
    private void rebuildCellCacheIfNeeded(MatrixData data, int hCells, int wCells) {
        // Rebuilds are keyed on the identity hash and the dimensions, not on contents. Changing
        // the same MatrixData object in place keeps the old colors.
        final int ident = System.identityHashCode(data);
        if (ident == cellDataIdentity && hCells == cellsY && wCells == cellsX) {
            return;
        }

        final int n = hCells * wCells;
        // The arrays only grow. Cells are stored row-major at row * wCells + col.
        if (cellColors.length < n) {
            cellColors = new int[n];
            cellPriorities = new int[n];
        }

        final double emphasisFloor = emphasisLevelFloor;
        final int threshold = priorityThreshold;

        int idx = 0;
        for (int row = 0; row < hCells; row++) {
            for (int col = 0; col < wCells; col++) {
                final int pri = data.getPriority(col, row);
                double level = data.getLevel(col, row);
                // Example: with floor 0.75, a priority cell at level 0.2 is shown at 0.75. The
                // floor and threshold are read only here, on rebuild.
                if (pri >= threshold && level < emphasisFloor) {
                    level = emphasisFloor;
                }
                cellColors[idx] = packARGB(data.getColor(col, row), level);
                cellPriorities[idx] = pri;
                idx++;
            }
        }

        cellsX = wCells;
        cellsY = hCells;
        cellDataIdentity = ident;
        // The new nonce differs from stage2CellIdentity, which forces sync to re-rasterise.
        cellRebuildNonce++;
    }

    /**
     * Вычисляет границы ячеек (по обеим осям)
     * @param data контейнер с данными
     * @param cellsX столбцы
     * @param cellsY строки
     * @param originPxX сдвиг начала растра по оси OX
     * @param originPxY сдвиг начала растра по оси OY
     * @param wBmp ширина растра
     * @param hBmp высота растра
     * @param rangeX диапазон значений по оси OX
     * @param rangeY диапазон значений по оси OY
     * @param coefsX коэффициенты преобразования координат по оси OX
     * @param coefsY коэффициенты преобразования координат по оси OY
     */
    private void recomputeRanges(MatrixData data, int cellsX, int cellsY, int originPxX, int originPxY, int wBmp, int hBmp, Range rangeX, Range rangeY, Range.TransformCoefs coefsX, Range.TransformCoefs coefsY) {
        if (colStart.length < cellsX) {
            colStart = new int[cellsX];
            colEnd = new int[cellsX];
        }

        if (rowStart.length < cellsY) {
            rowStart = new int[cellsY];
            rowEnd = new int[cellsY];
        }

        computeRanges(data, cellsX, originPxX, wBmp, rangeX.getMinInterv(), coefsX, colStart, colEnd, true);
        computeRanges(data, cellsY, originPxY, hBmp, rangeY.getMinInterv(), coefsY, rowStart, rowEnd, false);
    }

    /**
     * Вычисляет границы ячеек (по одной оси)
     * @param data контейнер с данными
     * @param cells число ячеек по оси
     * @param originPx сдвиг начала растра
     * @param bmpSize размер растра
     * @param minInterval минимально возможный интервал значений
     * @param coef коэффициенты преобразования координат по оси
     * @param startIdx начальные границы ячеек
     * @param endIdx конечные границы ячеек
     * @param isX true - ось OX, false - ось OY
     */
    private static void computeRanges(MatrixData data, int cells, int originPx, int bmpSize, double minInterval, Range.TransformCoefs coef, int[] startIdx, int[] endIdx, boolean isX) {
        // A cell covers [lo, lo + minInterval] in data units. The transform may flip the axis,
        // hence the swap.
        for (int c = 0; c < cells; c++) {
            final double lo = isX ? data.getX(c) : data.getY(c);
            double pLo = coef.transformCoord(lo);
            double pHi = coef.transformCoord(lo + minInterval);
            if (pHi < pLo) {
                double t = pLo;
                pLo = pHi;
                pHi = t;
            }

            // The floor and ceil make the span cover every touched pixel. For example, pLo 12.3,
            // pHi 14.1 and origin 10 give [2, 5). A span that collapses still gets 1 pixel before
            // clamping.
            int s = (int) Math.floor(pLo) - originPx;
            int e = (int) Math.ceil(pHi) - originPx;
            if (e <= s) {
                e = s + 1;
            }

            if (s < 0) {
                s = 0;
            }

            if (e > bmpSize) {
                e = bmpSize;
            }

            // A cell wholly outside the bitmap ends up with an empty span, such as [0, 0) or
            // [size, size), and rasterise skips it.
            if (e < s) {
                e = s;
            }

            startIdx[c] = s;
            endIdx[c] = e;
        }
    }

    /**
     * Растеризует гистограмму в массив пикселей
     * @param hCells число строк
     * @param wCells число столбцов
     * @param wBmp ширина растра
     * @param hBmp высота растра
     */
    private void rasterise(int hCells, int wCells, int wBmp, int hBmp) {
        // Each pixel keeps the color of the highest-priority cell covering it. Ties go to the
        // later cell in row-major order, because of the >= check.
        final int[] pix = pixels;
        final int[] colors = cellColors;
        final int[] pris = cellPriorities;
        final int[] sX = colStart;
        final int[] eX = colEnd;
        final int[] sY = rowStart;
        final int[] eY = rowEnd;
        final int pThr = priorityThreshold;
        final int wMin = emphasisMinWidthPx;
        final int hMin = emphasisMinHeightPx;
        final int nPix = wBmp * hBmp;

        // Чёрный, непрозрачный блок
        Arrays.fill(pix, 0, nPix, 0xFF000000);
        // MIN_VALUE lets any cell win an untouched pixel.
        final int[] pri = priBufOfSize(nPix);
        Arrays.fill(pri, 0, nPix, Integer.MIN_VALUE);

        for (int row = 0; row < hCells; row++) {
            final int y0 = sY[row];
            final int y1 = eY[row];
            if (y1 <= y0) {
                continue;
            }
            final int base = row * wCells;

            for (int col = 0; col < wCells; col++) {
                final int x0 = sX[col];
                final int x1 = eX[col];
                if (x1 <= x0) {
                    continue;
                }

                final int ci = base + col;
                final int p = pris[ci];
                final int c = colors[ci];
                int px0 = x0, px1 = x1;
                int py0 = y0, py1 = y1;

                // A priority cell is widened symmetrically to the minimum size. For example, w = 1
                // and wMin = 3 give dx = 2, which adds one pixel on each side. Past an edge, the
                // span shifts inward. If the bitmap is smaller than the minimum, the span is
                // clamped to [0, size].
                if (p >= pThr) {
                    final int w = x1 - x0;
                    if (w < wMin) {
                        final int dx = wMin - w;
                        final int half = dx / 2;
                        px0 = x0 - half;
                        px1 = x1 + (dx - half);
                        if (px0 < 0) {
                            px1 += -px0;
                            px0 = 0;
                        }
                        if (px1 > wBmp) {
                            px0 -= px1 - wBmp;
                            px1 = wBmp;
                            if (px0 < 0) {
                                px0 = 0;
                            }
                        }
                    }

                    final int h = y1 - y0;
                    if (h < hMin) {
                        final int dy = hMin - h;
                        final int half = dy / 2;
                        py0 = y0 - half;
                        py1 = y1 + (dy - half);
                        if (py0 < 0) {
                            py1 += -py0;
                            py0 = 0;
                        }
                        if (py1 > hBmp) {
                            py0 -= py1 - hBmp;
                            py1 = hBmp;
                            if (py0 < 0) {
                                py0 = 0;
                            }
                        }
                    }
                } else {
                    // Чуть-чуть по вертикали для разделения ячеек
                    if (y1 - y0 >= 2) {
                        // Dropping the bottom row leaves a line of black background between rows.
                        // Cells 1 pixel high keep their row.
                        py1 = y1 - 1;
                    }
                }

                for (int py = py0; py < py1; py++) {
                    final int rowOff = py * wBmp;
                    for (int px = px0; px < px1; px++) {
                        final int k = rowOff + px;
                        if (p >= pri[k]) {
                            pri[k] = p;
                            pix[k] = c;
                        }
                    }
                }
            }
        }
    }

    /**
     * Получить массив 'приоритетов'
     * @param n минимальная длина массива
     * @return массив длиной не меньше {@code n}
     */
    private int[] priBufOfSize(int n) {
        if (priBufScratch.length < n) {
            priBufScratch = new int[n];
        }
        return priBufScratch;
    }

    /**
     * Each channel is scaled by the level, and alpha is always opaque. For example, 0x80FF40 at
     * 0.5 gives 0xFF407F20, since 255 * 0.5 truncates to 0x7F. A level of 0 or below gives black,
     * and a level above 1 is clamped.
     */
    private static int packARGB(int rgb, double level01) {
        if (level01 <= 0.0) {
            return 0xFF000000;
        }
        if (level01 > 1.0) {
            level01 = 1.0;
        }
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        return 0xFF000000
                | ((int) (r * level01) << 16)
                | ((int) (g * level01) << 8)
                | (int) (b * level01);
    }
}
