/*
 * Keeps one int counter per enum constant, indexed by ordinal. Each single update is atomic, and
 * reset() swaps in a new zeroed array rather than clearing the old one.
 */
package com.zoho.ear.common.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * ATOMIC thread safe operations on Integer based metrics.
 *
 * @param <E> Enumerable field for which the metric applies to.
 */
public class Metrics<E extends Enum> {

    private E[] values;
    /**
     * Volatile so that other threads see the array that reset() puts in; an update racing a reset
     * may land in the discarded array.
     */
    private volatile AtomicIntegerArray array;

    public Metrics(Class<E> enumClass)
    {
        this.values = enumClass.getEnumConstants();
        // Must follow the values assignment, because the array length comes from the constant
        // count.
        reset();
    }

    public void inc(E e)
    {
        int index = e.ordinal();
        array.incrementAndGet(index);
    }

    public void inc(E e, int delta)
    {
        int index = e.ordinal();
        array.getAndAdd(index, delta);
    }

    public void set(E e, int newValue)
    {
        int index = e.ordinal();
        array.set(index, newValue);
    }

    public int getAndSet(E e, int newValue)
    {
        int index = e.ordinal();
        return array.getAndSet(index, newValue);
    }

    public int get(E e)
    {
        int index = e.ordinal();
        return array.get(index);
    }

    public void reset()
    {
        array = new AtomicIntegerArray(values.length);
    }

    public Map<E, Integer> getNumbers()
    {
        Map<E, Integer> map = new TreeMap<>();
        for (E e: values) {
            // Each counter is read separately, so the map is not an atomic snapshot; the TreeMap
            // orders keys by ordinal.
            map.put(e, get(e));
        }
        return map;
    }

}
