/*
 * Collects QFilter conditions in insertion order through a fluent Builder and hands them out as an
 * array or a list for queries that combine them.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 依次添加、以 and 连接的过滤条件
 */
public class QFilterUtil {

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(String field, String compare, Object value) {
        return new Builder().put(field, compare, value);
    }

    public static class Builder {

        private final List<QFilter> filters = new ArrayList<>();

        public Builder put(String field, String compare, Object value) {
            filters.add(new QFilter(field, compare, value));
            return this;
        }

        public Builder put(QFilter[] qFilters) {
            filters.addAll(java.util.Arrays.asList(qFilters));
            return this;
        }

        public QFilter[] build() {
            return filters.toArray(new QFilter[0]);
        }

        /**
         * Returns a copy, so later puts do not change lists already handed out; build likewise
         * returns a new array each time.
         */
        public List<QFilter> buildList() {
            return new ArrayList<>(filters);
        }
    }
}
