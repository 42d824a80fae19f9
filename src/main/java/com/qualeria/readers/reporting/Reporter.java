/*
 * Turns each report call into one JSON object and writes it as one line to the stream given at
 * construction. The three shorter overloads pass nulls to the six-argument report, which leaves
 * any null tags, message or extras out of the object. One shared lock orders the writes so lines
 * from concurrent callers do not interleave.
 */
package com.qualeria.readers.reporting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Reporter extends BaseReporter {
    final static Logger logger = LogManager.getLogger(Reporter.class);

    private OutputStream os;
    /**
     * Private monitor around writeLine, so a JSON line and its separator go out together with no
     * other thread's bytes between them.
     */
    private final Object lock = new Object();

    public Reporter(OutputStream os) {
        this.os = os;
    }

    public void report(String name, ReportItemType reportType, double value, List<String> tags, String message, JsonObject extras) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        // Written as its number, not the enum name: GAUGE becomes 2.
        item.addProperty("report_type", reportType.getNumVal());
        item.addProperty("value", value);
        if (tags != null) {
            JsonArray jsonTags = new JsonArray();
            for (String tag : tags) {
                jsonTags.add(tag);
            }

            item.add("tags", jsonTags);
        }
        if (message != null) {
            item.addProperty("message", message);
        }

        if (extras != null) {
            item.add("extras", extras);
        }

        synchronized (lock) {
            writeLine(item.toString());
        }
    }

    /**
     * Writes the data, then the platform line separator, both in the default charset, without
     * flushing the stream.
     */
    private void writeLine(String data) throws IOException {
        os.write(data.getBytes());
        os.write(System.lineSeparator().getBytes());
    }

    public void report(String name, ReportItemType reportType, double value, List<String> tags, String message) throws IOException {
        this.report(name, reportType, value, tags, message, null);
    }

    public void report(String name, ReportItemType reportType, double value, List<String> tags) throws IOException {
        this.report(name, reportType, value, tags, null, null);
    }

    public void report(String name, ReportItemType reportType, double value) throws IOException {
        this.report(name, reportType, value, null, null, null);
    }
}
