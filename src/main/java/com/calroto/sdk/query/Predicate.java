/*
 * A condition on a property of a conversation or message. A null value matches nothing.
 */
package com.calroto.sdk.query;

public class Predicate {
    private final Enum<?> property;
    private final Operator operator;
    private final Object value;

    public Predicate(Enum<?> property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    boolean matches(Object object) {
        switch (operator) {
            case EQUAL_TO:
                return value != null && value.equals(Query.valueOf(object, property));
        }
        return false;
    }

    public enum Operator {
        EQUAL_TO
    }
}
