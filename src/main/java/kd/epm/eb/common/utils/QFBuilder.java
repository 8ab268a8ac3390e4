/*
 * Collects query filters that all must hold. Each add or and call appends one QFilter and returns
 * the same builder, so calls can be chained. toArray then gives the list in the array form that
 * the query helpers take.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Collects conditions that all must hold. */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /**
     * Each call returns a new array in insertion order; a builder with nothing added gives an
     * empty array.
     */
    public QFilter[] toArrays() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArray() {
        return toArrays();
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }
}
