/*
 * Base for preference holders that keep a Context and a list of Consumer listeners.
 * fireChangedValue passes a value to the listeners in the order they were added. Subclasses supply
 * accept and the root Preference.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Базовый класс настройки с возможностью прикрепить слушатель
 */
public abstract class DynPreferencer<T> implements Consumer<T> {
    List<Consumer<T>> listeners = new ArrayList<>();
    Context cx;

    public DynPreferencer(Context cx) {
        this.cx = cx;
    }

    public void addListener(Consumer<T> t) {
        listeners.add(t);
    }

    public void removeListener(Consumer<T> t) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        listeners.remove(t);
    }

    protected void fireChangedValue(T t) {
        listeners.forEach( c -> c.accept(t));
    }

    /**
     * Получить корневую настройку
     * @return экземпляр preference
     */
    public abstract Preference getRootPreference();
}
