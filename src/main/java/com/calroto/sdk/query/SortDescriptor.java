/*
 * An order of conversations or messages by one property. A missing value (a conversation without a
 * message, a message not yet sent) counts as the latest.
 */
package com.calroto.sdk.query;

import java.util.Comparator;

public class SortDescriptor implements Comparator<Object> {
    private final Enum<?> property;
    private final Order order;

    public SortDescriptor(Enum<?> property, Order order) {
        this.property = property;
        this.order = order;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object first, Object second) {
        Comparable firstValue = (Comparable) Query.valueOf(first, property);
        Comparable secondValue = (Comparable) Query.valueOf(second, property);
        int result;
        if (firstValue == null || secondValue == null) {
            result = firstValue == secondValue ? 0 : firstValue == null ? 1 : -1;
        } else {
            result = firstValue.compareTo(secondValue);
        }
        return order == Order.ASCENDING ? result : -result;
    }

    public enum Order {
        ASCENDING,
        DESCENDING
    }
}
