package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.source.Source;

import java.util.List;

/**
 * A check of the data that reports the rows of its source.
 */
public interface IDbControl {

    boolean isCritical();

    String getControlCode();

    List<String> getControlColumns();

    Source getControlSource();

    void setControlSource(Source controlSource);
}
