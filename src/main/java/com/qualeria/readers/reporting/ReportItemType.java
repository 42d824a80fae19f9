/*
 * Kinds of reported item, each tied to the fixed number that Reporter writes as report_type.
 */
package com.qualeria.readers.reporting;

public enum ReportItemType {
    COUNT(1),
    GAUGE(2),
    SERVICE_CHECK(3);

    private int numVal;

    ReportItemType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return this.numVal;
    }
}
