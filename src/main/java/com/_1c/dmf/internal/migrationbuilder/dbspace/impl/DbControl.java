/*
 * Control object: a critical flag and static info are fixed at construction, and the code and
 * columns are read through that info. The source query is empty until setControlSource assigns it.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.Source;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Implementation of {@link IDbControl}.
 */
public class DbControl implements IDbControl {
    private final boolean critical;
    private final ControlStaticInfo staticInfo;
    /**
     * Null until setControlSource is called; the setter does not reject null, so getControlSource
     * can return null.
     */
    private Source controlSource;

    public DbControl(boolean critical, ControlStaticInfo staticInfo) {
        Preconditions.checkNotNull(staticInfo, "staticInfo must not be null");

        this.critical = critical;
        this.staticInfo = staticInfo;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    @Override
    public String getControlCode() {
        // Delegates to the static info on each call instead of keeping a copy.
        return staticInfo.getCode();
    }

    @Override
    public List<String> getControlColumns() {
        return staticInfo.getColumns();
    }

    @Override
    public Source getControlSource() {
        return controlSource;
    }

    @Override
    public void setControlSource(Source controlSource) {
        this.controlSource = controlSource;
    }
}
