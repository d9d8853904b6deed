package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.utils.ColorHelper;
import ru.ixsatia.uavconfdetector.utils.SigTypeLabels;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;

/**
 * Карточка отображения результата сканирования: частота (МГц), RSSI и тип сигнала.
 *
 * <p>Класс хранит текущий {@link FreqScanResult} и обновляет UI-элементы внутри
 * переиспользуемой разметки. Цвет карточки определяется типом сигнала.</p>
 */
public class ScanResultCard extends MaterialCardView
{

    private static final float CORNER_RADIUS_DP = 12f;
    private static final float DEFAULT_DARKEN_COLOR_FACTOR = 0.55f;
    private static final float IMPORTANT_DARKEN_COLOR_FACTOR = 0.45f;
    private static final int STROKE_WIDTH_DP = 4;

    private TextView tvFreq;
    private TextView tvRssi;
    private TextView tvType;

    /**
     * Only the stored reference is atomic. The view updates in setSignal and clear still have to
     * run on the UI thread.
     */
    private AtomicReference<FreqScanResult> signal = new AtomicReference<>();

    private boolean isBlinkOnChange = true;

    public ScanResultCard(@NonNull Context context) {
        super(context);
        applyAttrs(null);
    }

    public ScanResultCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(attrs);
    }

    public ScanResultCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttrs(attrs);
    }

    /**
     * Применяет встроенную разметку карточки, подготавливает базовое оформление и считывает
     * пользовательские атрибуты. Метод также выставляет начальное «пустое» состояние.
     *
     * @param attrs набор атрибутов XML, описывающих поведение карточки
     */
    private void applyAttrs(@Nullable AttributeSet attrs) {
        // The layout is inflated into this card, so the text views exist before findViewById
        // below.
        LayoutInflater.from(getContext())
                .inflate(R.layout.scan_result_layout, this, true);

        tvFreq = findViewById(R.id.tvFreq);
        tvRssi = findViewById(R.id.tvRssi);
        tvType = findViewById(R.id.tvType);

        // Order matters: defaults first, then XML attributes, then the empty state. The empty
        // state recolors the stroke, replacing the black set in the defaults.
        applyCardDefaults();

        if (attrs != null) {
            readAttrs(attrs);
        }
        applyEmptyState();
    }

    /**
     * Устанавливает геометрию и границы карточки.
     */
    private void applyCardDefaults() {
        float density = getResources().getDisplayMetrics().density;
        setRadius(CORNER_RADIUS_DP * density);
        // The stroke width is truncated to whole pixels: 4 dp at density 2.75 gives 11 px.
        setStrokeWidth((int) (STROKE_WIDTH_DP * density));
        setStrokeColor(Color.BLACK);
    }

    /**
     * Обновляет текстовые поля и цвета по переданному сигналу и делает карточку интерактивной.
     *
     * @param fsd сигнал сканирования, содержащий актуальные значения
     */
    private void applySignalState(FreqScanResult fsd) {
        // "%.0f" rounds to a whole number, e.g. 2437.6 becomes "2438", using the default locale.
        tvFreq.setText(formatFloat(fsd.getFreqMHz(), "%.0f"));
        tvRssi.setText(formatFloat(fsd.getRssi(), "%.0f"));
        tvType.setText(SigTypeLabels.getLocalized(fsd.getType(), getContext()));
        setCardColor(fsd.getType().getColor());
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Возвращает карточку к состоянию ожидания данных, отключая обработку кликов и сбрасывая
     * цвета и текст в нейтральные значения.
     */
    private void applyEmptyState() {
        tvFreq.setText(R.string.search);
        tvRssi.setText("");
        tvType.setText("");
        setCardColor(getResources().getColor(R.color.gray_400, null));
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Централизованно управляет цветами карточки, чтобы согласовать фон, обводку и цвет текста
     * с базовым цветом.
     */
    private void setCardColor(int base) {
        setCardBackgroundColor(base);
        // Stroke, frequency and type share one darkening factor. RSSI uses the other so it reads
        // differently from them.
        setStrokeColor(ColorHelper.darken(base, IMPORTANT_DARKEN_COLOR_FACTOR));
        tvFreq.setTextColor(ColorHelper.darken(base, IMPORTANT_DARKEN_COLOR_FACTOR));
        tvRssi.setTextColor(ColorHelper.darken(base, DEFAULT_DARKEN_COLOR_FACTOR));
        tvType.setTextColor(ColorHelper.darken(base, IMPORTANT_DARKEN_COLOR_FACTOR));
    }

    /**
     * Читает пользовательские атрибуты в {@link TypedArray} и сохраняет выбранные параметры
     * (флаг моргания при изменении сигнала). Ресурс освобождается с помощью
     * конструкции try-with-resources.
     *
     * @param attrs набор атрибутов, переданных при инициализации
     */
    private void readAttrs(AttributeSet attrs) {
        try (TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ScanResultCard)) {
            // Blinking defaults to true when the attribute is absent.
            isBlinkOnChange = a.getBoolean(R.styleable.ScanResultCard_blinkOnChange, true);
        }
    }

    public void clear() {
        signal.set(null);
        applyEmptyState();
    }

    /**
     * s must not be null, because applySignalState reads from it. Use clear() to return to the
     * empty state.
     */
    public void setSignal(FreqScanResult s) {
        signal.set(s);
        applySignalState(s);
    }

    public FreqScanResult getSignal() {
        return signal.get();
    }

    private String formatFloat(float f, String format) {
        return String.format(Locale.getDefault(), format, f);
    }
}
