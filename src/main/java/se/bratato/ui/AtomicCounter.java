/*
 * An integer counter starting at zero whose changes go through AtomicInteger, so concurrent
 * increments and decrements are not lost; it can go negative.
 */
package se.bratato.ui;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicCounter {

    private AtomicInteger count = new AtomicInteger(0);

    public void increment() {
        count.incrementAndGet();
    }

    public void decrement() {
        count.decrementAndGet();
    }

    public int getCount() {
        return count.get();
    }
}
