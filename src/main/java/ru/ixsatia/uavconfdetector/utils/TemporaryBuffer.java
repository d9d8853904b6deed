package ru.ixsatia.uavconfdetector.utils;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Потокобезопасный временной буфер с автоматическим удалением старых элементов.
 *
 * <p>Класс хранит элементы вместе с привязанной к ним эпохой времени в миллисекундах и
 * автоматически вытесняет записи, которые находятся вне заданного окна хранения (retention).
 * Окно задаётся через {@link TimeUnit} и целочисленное значение либо через конфигурационный
 * объект {@link Config}. Элементы можно добавлять по одному, массово вычитывать с очисткой или
 * читать без изменения состояния.</p>
 *
 * @param <T> тип хранимых элементов
 */
public class TemporaryBuffer<T> {

  /**
   * Epoch milliseconds, taken from each item by epochExtractor in add().
   */
  private final long retentionMs;
  private final Function<T, Long> epochExtractor;
  private final Deque<TempItem<T>> buffer = new ArrayDeque<>();

  /**
   * Создаёт буфер с окном хранения, заданным единицей измерения времени и количеством единиц.
   *
   * @param unit            единица измерения времени хранения
   * @param retentionAmount количество единиц длительности хранения
   * @param epochExtractor  функция, возвращающая эпоху времени в миллисекундах для переданного элемента
   */
  public TemporaryBuffer(TimeUnit unit, int retentionAmount, Function<T, Long> epochExtractor) {
    // Example: MINUTES and 5 give 300000 ms.
    this.retentionMs = unit.toMillis(retentionAmount);
    this.epochExtractor = epochExtractor;
  }

  /**
   * Создаёт буфер, считывая параметры хранения из конфигурационного объекта.
   *
   * @param config         конфигурация окна хранения
   * @param epochExtractor функция, возвращающая эпоху времени в миллисекундах для переданного элемента
   */
  public TemporaryBuffer(Config config, Function<T, Long> epochExtractor) {
    this.retentionMs = config.getRetentionMs();
    this.epochExtractor = epochExtractor;
  }

  /**
   * Добавляет элемент в буфер и выполняет вытеснение устаревших записей.
   * Время добавления берётся из значения, полученного через {@code epochExtractor}.
   *
   * @param item элемент для сохранения
   */
  public synchronized void add(T item) {
    // The item's own epoch is the reference time here, not the wall clock.
    long now = epochExtractor.apply(item);
    buffer.addLast(new TempItem<>(now, item));
    evict(now);
  }

  /**
   * Возвращает все элементы, находящиеся в пределах окна хранения, и очищает буфер.
   * Предварительно выполняется вытеснение просроченных элементов.
   */
  public synchronized List<T> drainAll() {
    // peekAll() evicts first, so expired items are dropped rather than returned. The lock is
    // reentrant, so the nested call does not block.
    List<T> result = peekAll();
    buffer.clear();
    return result;
  }

  /**
   * Возвращает все элементы, находящиеся в пределах окна хранения, сохраняя исходное содержимое
   * буфера. Перед формированием списка выполняет вытеснение устаревших записей.
   */
  public synchronized List<T> peekAll() {
    // Here the cutoff comes from the wall clock, unlike add(), which uses the item's epoch.
    evict(System.currentTimeMillis());
    List<T> result = new ArrayList<>(buffer.size());
    for (TempItem<T> entry : buffer) {
      result.add(entry.item);
    }
    return result;
  }

  /**
   * Текущее количество элементов, находящихся в буфере (с учётом последнего вытеснения).
   */
  public synchronized int size() {
    return buffer.size();
  }

  /**
   * Удаляет элементы, эпоха которых раньше границы удержания, основанной на {@code now} и
   * {@link #retentionMs}.
   *
   * @param now эталонное время, относительно которого вычисляется граница удержания
   */
  private void evict(long now) {
    // Eviction stops at the first item inside the window. Items are expected in non-decreasing
    // epoch order; an older item behind a newer one stays until everything before it expires.
    long cutoff = now - retentionMs;
    if(buffer.peekFirst()!=null)
      Log.d("TEST", "evict[ cutoff: " + new Date(cutoff) +  ", curr: " + new Date(buffer.peekFirst().epoch));
    // An item exactly at the cutoff is kept; only strictly older ones are removed.
    while (!buffer.isEmpty() && buffer.peekFirst().epoch < cutoff) {
      buffer.pollFirst();
    }
  }

  /**
   * Внутренняя структура, связывающая элемент с меткой времени добавления.
   */
  private static class TempItem<T> {

    final long epoch;
    final T item;

    TempItem(long epoch, T item) {
      this.epoch = epoch;
      this.item = item;
    }
  }

  /**
   * Описание настроек окна удержания для {@link TemporaryBuffer}.
   */
  public interface Config {

    /**
     * Единица измерения времени хранения элементов.
     *
     * @return единица измерения времени хранения
     */
    TimeUnit getTimeUnit();

    /**
     * Длина окна хранения в единицах, полученных из {@link #getTimeUnit()}.
     *
     * @return количество единиц, определяющих продолжительность хранения
     */
    long getRetention();

    /**
     * Производное значение: длина окна хранения в миллисекундах.
     *
     * @return продолжительность окна хранения в миллисекундах
     */
    default long getRetentionMs() {
      return getTimeUnit().toMillis(getRetention());
    }

  }
}
