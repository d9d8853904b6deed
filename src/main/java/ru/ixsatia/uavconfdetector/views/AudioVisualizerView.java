package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * AudioVisualizerView — кастомный View для отображения амплитуды аудио с плавной анимацией.
 * <p>
 * Поддерживает три режима отображения:
 * <ul>
 *   • {@link Mode#BAR}    — столбцовая диаграмма с регулируемым количеством полос
 *   • {@link Mode#WAVE}   — плавная волновая кривая по Безье
 *   • {@link Mode#CIRCLE} — круговой спектр (радиальные лучи)
 * </ul>
 * <p>
 * Правила масштабирования амплитуды:
 * <ul>
 *   • ВСЕГДА clamp(0f, 1f) перед вычислением высоты
 *   • При значении 0.0 → столбец плоский (минимальная высота)
 *   • При максимальной амплитуде столбцы НЕ ВЫХОДЯТ ЗА ГРАНИЦЫ View
 * </ul>
 * <p>
 * Потокобезопасные методы обновления амплитуды можно вызывать из любого потока.
 */
public class AudioVisualizerView extends View {

    // ─────────────────────────────────────────────────────────────────────────
    // Режимы отображения
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Режим отображения аудио-данных.
     */
    public enum Mode {
        /**
         * Столбцовая диаграмма — каждый столбец отражает амплитуду.
         */
        BAR,
        /**
         * Плавная волновая кривая (функция Безье).
         */
        WAVE,
        /**
         * Круговой спектр: лучи исходят от внутреннего круга, длина = амплитуда.
         */
        CIRCLE
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Константы
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Минимальное допустимое количество столбцов.
     */
    public static final int MIN_BAR_COUNT = 4;
    /**
     * Период кадра анимации: около 60 FPS.
     */
    private static final int FRAME_INTERVAL_MS = 16;
    /**
     * Коэффициент линейной интерполяции (0 = нет движения, 1 = мгновенно).
     */
    private static final float LERP_FACTOR = 0.25f;

    // ─────────────────────────────────────────────────────────────────────────
    // Настраиваемые параметры
    // ─────────────────────────────────────────────────────────────────────────

    private int barCount = 64;
    private Mode mode = Mode.BAR;
    private int colorPrimary = Color.parseColor("#00E5FF");
    private int colorSecondary = Color.parseColor("#7B2FFF");

    // ─────────────────────────────────────────────────────────────────────────
    // Данные и синхронизация
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Текущие отображаемые амплитуды (плавно скользят к targetAmplitudes).
     */
    private float[] currentAmplitudes;
    /**
     * Целевые амплитуды (обновляются потокобезопасно).
     */
    private float[] targetAmplitudes;
    /**
     * Guards both amplitude arrays. Writers on any thread and tick() on the UI thread take it, so
     * a frame never blends a half-written target array.
     */
    private final Object lock = new Object();

    // ─────────────────────────────────────────────────────────────────────────
    // Paint-объекты
    // ─────────────────────────────────────────────────────────────────────────

    private Paint barPaint;
    private Paint wavePaint;
    private Paint glowPaint;
    private final Path wavePath = new Path();

    /**
     * Анимация
     */
    private boolean animating = false;
    /**
     * Bound to the main looper, so tick() and invalidate() run on the UI thread whichever thread
     * calls startAnimation().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // stopAnimation() clears this flag and removes the pending post; the check also ends a
            // run that was already dequeued.
            if (!animating) return;
            tick();
            invalidate();
            // Reposts itself, giving one frame about every 16 ms while animating.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    // ─────────────────────────────────────────────────────────────────────────
    //  ПУБЛИЧНЫЙ API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Обновляет полный массив амплитуд.
     *
     * Длина массива должна равняться {@link #getBarCount()}.
     * Значения будут автоматически зафиксированы в [0f, 1f].
     * Потокобезопасно.
     *
     * @param values нормализованные амплитуды (0.0–1.0)
     */
    public void updateAmplitudes(float[] values) {
        if (values == null) return;
        synchronized (lock) {
            // Null is ignored. A shorter array updates only the leading slots and leaves the rest
            // at their old targets; values past barCount are dropped.
            int len = Math.min(values.length, barCount);
            for (int i = 0; i < len; i++) {
                targetAmplitudes[i] = clamp(values[i], 0f, 1f);
            }
        }
    }

    /**
     * Обновляет одну амплитуду (помещается в крайний правый слот).
     *
     * Старые значения съезжают влево. Подходит для реал-тайм потоков.
     * Потокобезопасно.
     *
     * @param value нормализованная амплитуда (0.0–1.0)
     */
    public void updateAmplitude(float value) {
        // Clamped before taking the lock; only the array shift needs it.
        value = clamp(value, 0f, 1f);
        synchronized (lock) {
            // Slot 0 falls off and the value goes into the last slot. Only targets move; the
            // displayed bars follow through tick().
            shiftAndInsert(targetAmplitudes, value);
        }
    }

    /**
     * Устанавливает режим отображения.
     *
     * @param mode {@link Mode#BAR}, {@link Mode#WAVE} или {@link Mode#CIRCLE}
     */
    public void setMode(Mode mode) {
        // Takes effect on the next frame. All modes read the same amplitudes, so switching keeps
        // them.
        this.mode = mode;
        invalidate();
    }

    /**
     * Устанавливает основной цвет.
     * Градиент перестраивается автоматически.
     *
     * @param color цвет в формате ARGB
     */
    public void setBarColor(int color) {
        this.colorPrimary = color;
        // rebuildPaints() creates a new barPaint without a shader, so the gradient must be rebuilt
        // after it. While the view has no size, rebuildGradient does nothing and onSizeChanged
        // supplies it later. Only the primary colour changes.
        rebuildPaints();
        rebuildGradient(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Устанавливает количество столбцов/точек.
     *
     * @param count ≥ {@link #MIN_BAR_COUNT}
     */
    public void setBarCount(int count) {
        // Values below 4 are raised to 4. New arrays start at zero, so earlier amplitudes are lost
        // and bars rise from flat again.
        synchronized (lock) {
            barCount = Math.max(MIN_BAR_COUNT, count);
            initArrays();
        }
        invalidate();
    }

    /**
     * @return текущее количество столбцов
     */
    public int getBarCount() {
        return barCount;
    }

    /**
     * Запускает плавную анимацию.
     * Вызывайте в {@code onResume()} или когда View становится видимым.
     */
    public void startAnimation() {
        animating = true;
        handler.removeCallbacks(animationRunnable);
        handler.post(animationRunnable);
    }

    /**
     * Останавливает анимацию.
     * Вызывайте в {@code onPause()} или когда View скрыт.
     */
    public void stopAnimation() {
        animating = false;
        handler.removeCallbacks(animationRunnable);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  КОНСТРУКТОРЫ
    // ─────────────────────────────────────────────────────────────────────────

    public AudioVisualizerView(Context context) {
        super(context);
        init(context, null);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ИНИЦИАЛИЗАЦИЯ
    // ─────────────────────────────────────────────────────────────────────────

    private void init(Context context, AttributeSet attrs) {
        // Цвета текущей Material3-темы — значения по умолчанию для XML-атрибутов
        TypedArray themeColors = context.getTheme().obtainStyledAttributes(
                new int[]{
                        com.google.android.material.R.attr.colorOnPrimaryContainer,
                        com.google.android.material.R.attr.colorOnSecondaryContainer
                });
        // If the theme lacks the attribute, the field default is kept.
        int themePrimary = themeColors.getColor(0, colorPrimary);
        int themeSecondary = themeColors.getColor(1, colorSecondary);
        themeColors.recycle();

        // Читаем кастомные XML-атрибуты (переопределяют тему)
        if (attrs != null) {
            // XML colours override the theme ones. Without attrs the theme colours are read but
            // never applied, so the field defaults stay.
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    ru.ixsatia.uavconfdetector.R.styleable.AudioVisualizerView);
            colorPrimary = ta.getColor(
                    ru.ixsatia.uavconfdetector.R.styleable.AudioVisualizerView_avColorPrimary,
                    themePrimary);
            colorSecondary = ta.getColor(
                    ru.ixsatia.uavconfdetector.R.styleable.AudioVisualizerView_avColorSecondary,
                    themeSecondary);
            barCount = ta.getInt(
                    ru.ixsatia.uavconfdetector.R.styleable.AudioVisualizerView_avBarCount,
                    barCount);
            int modeIndex = ta.getInt(
                    ru.ixsatia.uavconfdetector.R.styleable.AudioVisualizerView_avMode,
                    0);
            // avMode is an index into Mode in declaration order: 0 BAR, 1 WAVE, 2 CIRCLE.
            // Reordering the enum changes what XML values mean.
            mode = Mode.values()[modeIndex];
            ta.recycle();
        }

        // Arrays are sized only after barCount is read, and paints are built only after the
        // colours are known.
        initArrays();
        rebuildPaints();
        setLayerType(LAYER_TYPE_SOFTWARE, null); // BlurMaskFilter требует software
    }

    private void initArrays() {
        currentAmplitudes = new float[barCount];
        targetAmplitudes = new float[barCount];
    }

    private void rebuildPaints() {
        // Paint для режима BAR — градиент задаётся в onSizeChanged
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        // Paint для WAVE — однотонная обводка
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(4f);
        wavePaint.setColor(colorPrimary);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);

        // Paint для glow-эффекта (только software layer)
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(8f);
        glowPaint.setColor(colorPrimary);
        // 80 is the base glow alpha that drawWave restores after its mirror pass.
        glowPaint.setAlpha(80);
        glowPaint.setMaskFilter(new BlurMaskFilter(18f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Вызывается системой при каждом изменении размера View.
     * Здесь пересоздаём {@link LinearGradient}.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildGradient(w, h);
    }

    private void rebuildGradient(int w, int h) {
        // With zero size no gradient is made, and barPaint has no shader until onSizeChanged.
        if (w <= 0 || h <= 0) return;
        // Вертикальный градиент: colorPrimary снизу → colorSecondary сверху
        LinearGradient gradient = new LinearGradient(
                0f, h, 0f, 0f,
                colorPrimary, colorSecondary,
                Shader.TileMode.CLAMP);
        barPaint.setShader(gradient);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  АНИМАЦИОННЫЙ ТИК (запускается на UI-потоке через Handler)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Один кадр анимации: плавно сближает {@code currentAmplitudes}
     * с {@code targetAmplitudes} через линейную интерполяцию.
     */
    private void tick() {
        synchronized (lock) {
            for (int i = 0; i < barCount; i++) {
                // Each frame closes 25% of the remaining gap and never overshoots: 0.75^8 ≈ 0.10,
                // so after 8 frames (about 130 ms) a jump is 90% done.
                currentAmplitudes[i] += (targetAmplitudes[i] - currentAmplitudes[i]) * LERP_FACTOR;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ОТРИСОВКА
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (mode) {
            case BAR:
                drawBars(canvas);
                break;
            case WAVE:
                drawWave(canvas);
                break;
            case CIRCLE:
                drawCircle(canvas);
                break;
        }

    }

    // ── BAR MODE ─────────────────────────────────────────────────────────────

    /**
     * Матовые вертикальные столбцы.
     *
     * Высота: amplitude → [2 * cornerRadius, 0.9 * height]
     * При amplitude = 0.0 столбец рисуется как плоская полоска высотой 2 * cornerRadius.
     */
    private void drawBars(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing can be laid out before the first measure.
        if (width == 0 || height == 0) return;

        // Расчёт ширины столбца и промежутка
        float gapRatio = 0.35f;           // 35% View — промежутки между столбцами
        // 65 gaps and 64 bars fill the width exactly. For width 1000: gap = 350 / 65 ≈ 5.38, bar =
        // 650 / 64 ≈ 10.16, corner radius ≈ 4.06.
        float totalGap = width * gapRatio;
        float gapWidth  = totalGap / (barCount + 1);
        float barWidth  = (width - totalGap) / barCount;
        float cornerRadius = barWidth * 0.4f;

        for (int i = 0; i < barCount; i++) {
            float amp = currentAmplitudes[i]; // уже clamp-нут через updateAmplitudes

            // Высота столбца: от нижней грани View + масштабированная амплитуда.
            // При amp=0 → столбец = 2 * cornerRadius (плоский, но видимый).
            // При amp=1 → столбец = 90% высоты View.
            float barHeight = Math.max(2f * cornerRadius, amp * height * 0.90f);

            // Bars stand on the bottom edge. At amp 1, top = 0.1 × height.
            float left   = gapWidth + i * (barWidth + gapWidth);
            float right  = left + barWidth;
            float top    = height - barHeight;
            float bottom = height;

            RectF rect = new RectF(left, top, right, bottom);

            // Скруглённые углы (матовый эффект)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, barPaint);
        }
    }

    // ── WAVE MODE ────────────────────────────────────────────────────────────

    /**
     * Плавная кривая по точкам через {@link Path#cubicTo}.
     *
     * Добавлен GlowPass для эффекта свечения.
     */
    private void drawWave(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;

        float centerY = height / 2f;
        // Points span the full width, with the first at 0 and the last at width; 64 points give 63
        // steps.
        float step    = (float) width / (barCount - 1);

        // wavePath is a reused field and must be reset each frame; the mirror path is created anew
        // per frame.
        wavePath.reset();

        // Первая точка
        float x0 = 0;
        // At amp 1 the point sits 0.1 × centerY below the top, so the curve stays inside the view.
        float y0 = centerY - currentAmplitudes[0] * centerY * 0.9f;
        wavePath.moveTo(x0, y0);

        // Плавные сегменты Безье
        for (int i = 1; i < barCount; i++) {
            float x = i * step;
            float y = centerY - currentAmplitudes[i] * centerY * 0.9f;

            // Контрольные точки на половине шага
            float cx = (x0 + x) / 2f;
            // Both control points share the midpoint x and take the y of each end. The curve is
            // therefore flat at every sample and joins its neighbours without kinks.
            wavePath.cubicTo(cx, y0, cx, y, x, y);

            x0 = x;
            y0 = y;
        }

        // Glow-слой (рисуется первым, под основной линией)
        canvas.drawPath(wavePath, glowPaint);

        // Основная линия (выше центра)
        canvas.drawPath(wavePath, wavePaint);

        // Зеркальная кривая (ниже центра) в отдельном Path
        Path mirrorPath = new Path();
        float mx0 = 0, my0 = centerY + currentAmplitudes[0] * centerY * 0.9f;
        mirrorPath.moveTo(mx0, my0);
        for (int i = 1; i < barCount; i++) {
            float x = i * step;
            float y = centerY + currentAmplitudes[i] * centerY * 0.9f;
            float cx = (mx0 + x) / 2f;
            mirrorPath.cubicTo(cx, my0, cx, y, x, y);
            mx0 = x; my0 = y;
        }
        // Зеркальный glow
        glowPaint.setAlpha(50);
        // Alphas 50 and 120 apply only to the mirror pass. They are restored to 80 and 255 because
        // the same paints draw the upper curve on the next frame.
        canvas.drawPath(mirrorPath, glowPaint);
        glowPaint.setAlpha(80);
        // Зеркальная линия (полупрозрачная)
        wavePaint.setAlpha(120);
        canvas.drawPath(mirrorPath, wavePaint);
        wavePaint.setAlpha(255);
    }

    // ── CIRCLE MODE ──────────────────────────────────────────────────────────

    /**
     * Круговой спектр: лучи исходят от внутреннего круга.
     *
     * Длина луча = currentAmplitudes[i] * maxRadius.
     * При 0.0 → луч нулевой длины на границе внутреннего круга.
     * Стиль: лучи + glow.
     */
    private void drawCircle(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;

        float cx = width  / 2f;
        float cy = height / 2f;
        // Rays start at 0.35 of the half-extent and reach at most 0.85 (0.35 + 0.50), so even at
        // amp 1 they end inside the view.
        float innerRadius = Math.min(cx, cy) * 0.35f;
        float maxRadius   = Math.min(cx, cy) * 0.50f;
        // 64 rays give 5.625° between neighbours.
        float angleStep   = 360f / barCount;

        // Paint для лучей
        Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rayPaint.setStyle(Paint.Style.STROKE);
        rayPaint.setStrokeWidth(4f);
        rayPaint.setStrokeCap(Paint.Cap.ROUND);
        // Shares the BAR gradient, which is vertical in view coordinates, so colour follows screen
        // height rather than ray length.
        rayPaint.setShader(barPaint.getShader()); // тот же градиент что и BAR

        // Glow для лучей
        Paint rayGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        rayGlow.setStyle(Paint.Style.STROKE);
        rayGlow.setStrokeWidth(8f);
        rayGlow.setColor(colorPrimary);
        rayGlow.setAlpha(60);
        rayGlow.setMaskFilter(new BlurMaskFilter(12f, BlurMaskFilter.Blur.NORMAL));

        for (int i = 0; i < barCount; i++) {
            float amp  = currentAmplitudes[i];
            // -90° puts ray 0 straight up; the rays then run clockwise, since screen y grows
            // downward.
            float angleDeg = i * angleStep - 90f; // начинаем сверху
            float rad   = (float) Math.toRadians(angleDeg);
            float outerR = innerRadius + amp * maxRadius;

            float x0 = cx + innerRadius * (float) Math.cos(rad);
            float y0 = cy + innerRadius * (float) Math.sin(rad);
            float x1 = cx + outerR      * (float) Math.cos(rad);
            float y1 = cy + outerR      * (float) Math.sin(rad);

            // Glow first, so the sharp ray lies on top.
            canvas.drawLine(x0, y0, x1, y1, rayGlow);
            canvas.drawLine(x0, y0, x1, y1, rayPaint);
        }

        // Центральный круг
        Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(colorPrimary);
        centerPaint.setAlpha(30);
        canvas.drawCircle(cx, cy, innerRadius, centerPaint);

        // Обводка центрального круга
        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStrokeWidth(2f);
        centerPaint.setAlpha(180);
        canvas.drawCircle(cx, cy, innerRadius, centerPaint);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Ограничивает значение в диапазоне [min, max].
     * Используем static — метод не зависит от состояния объекта.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Сдвигает массив влево на 1 позицию, новое значение записывает в последний слот.
     * Используется в {@link #updateAmplitude(float)}.
     */
    private static void shiftAndInsert(float[] array, float newValue) {
        // Works in place; System.arraycopy treats overlapping ranges as if copied through a
        // temporary buffer.
        System.arraycopy(array, 1, array, 0, array.length - 1);
        array[array.length - 1] = newValue;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ЖИЗНЕННЫЙ ЦИКЛ
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops posts to a detached view; startAnimation() must be called again after reattaching.
        stopAnimation(); // Останавливаем таймер
    }
}
