package com.qualeria.interval;

/**
 * Observers run one after another in subscription order, and an exception thrown by one stops the
 * rest.
 */
public interface IIntervalObserver {
	
	/**
	 * Receive the execution control from the subject in the interval execution sequence.
	 *
	 * @param ctx the context passed by the subject
	 */
	void notifyMe(Object ctx) throws Exception;

}
