/*
 * A single metric generation step that reports failure by throwing.
 */
package com.qualeria.readers;

public interface IMetricGenerator {

    void execute() throws Exception;

}
