/*
 * Holds a set of data checks, each pairing a code and an ordered list of reported column names
 * with the Source whose rows it reports. The factories copy their inputs into immutable
 * collections, so the objects do not change after creation.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.source.Source;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Checks of the data: each reports the rows of its source.
 */
public final class Control {
    private final Set<ControlItem> items;

    private Control(Set<ControlItem> items) {
        this.items = items;
    }

    public static Control control(Set<ControlItem> items) {
        // ImmutableSet.copyOf drops repeats by equals and keeps first-seen order; ControlItem does
        // not override equals, so only a repeated instance is dropped.
        return new Control(ImmutableSet.copyOf(items));
    }

    public Set<ControlItem> getItems() {
        return items;
    }

    /**
     * One check: its code, the columns it reports and the rows it reports.
     */
    public static final class ControlItem {
        private final String code;
        private final List<String> columns;
        private final Source source;

        private ControlItem(String code, List<String> columns, Source source) {
            this.code = code;
            this.columns = columns;
            this.source = source;
        }

        public static ControlItem controlItem(String code, List<String> columns, Source source) {
            // Only the columns are copied, in order, so a null list or a null name throws
            // NullPointerException; the code and source are stored unchecked.
            return new ControlItem(code, ImmutableList.copyOf(columns), source);
        }

        public String getCode() {
            return code;
        }

        public List<String> getColumns() {
            return columns;
        }

        public Source getSource() {
            return source;
        }
    }
}
