/*
 * Contract for emitting one named count, gauge or service check with a numeric value, plus
 * optional tags, message and JSON extras; shorter overloads omit trailing arguments, and each may
 * throw IOException.
 */
package com.qualeria.readers.reporting;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public interface IReporter {
    void report(String name, ReportItemType reportType, double value, List<String> tags, String message, JsonObject extras) throws IOException;

    void report(String name, ReportItemType reportType, double value, List<String> tags, String message) throws IOException;

    void report(String name, ReportItemType reportType, double value, List<String> tags) throws IOException;

    void report(String name, ReportItemType reportType, double value) throws IOException;
}
