/*
 * Empty abstract base that adds nothing to the IMetricGenerator contract.
 */
package com.qualeria.readers;

public abstract class BaseMetricGenerator implements IMetricGenerator {
}
