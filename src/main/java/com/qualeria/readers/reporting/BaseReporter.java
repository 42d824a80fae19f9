/*
 * Abstract base that adds nothing to IReporter; Reporter extends it for its report overloads.
 */
package com.qualeria.readers.reporting;

public abstract class BaseReporter implements IReporter {
}
