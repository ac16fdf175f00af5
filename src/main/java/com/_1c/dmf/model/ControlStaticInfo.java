package com._1c.dmf.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The fixed description of a control: its code and the names of the reported columns.
 */
public final class ControlStaticInfo {
    private final String code;
    private final List<String> columns;

    public ControlStaticInfo(String code, List<String> columns) {
        this.code = Preconditions.checkNotNull(code, "code must not be null");
        this.columns = ImmutableList.copyOf(Preconditions.checkNotNull(columns, "columns must not be null"));
    }

    public String getCode() {
        return code;
    }

    public List<String> getColumns() {
        return columns;
    }
}
