package com.qualeria.interval;

import java.util.ArrayList;
import java.util.List;

public class IntervalSubject {

	private List<IIntervalObserver> observers = new ArrayList<IIntervalObserver>();
	
	/**
	 * Allows to subscribe an IIntervalObserver.
	 *
	 * @param observer the IIntervalObserver implementation instance to be added to the list in the same order
	 */
	public void subscribe(IIntervalObserver observer) {
		// Null observers are dropped without error, so notifyAllObservers never meets a null
		// entry.
		if (observer != null) {
			observers.add(observer);
		}
	}
	
	/**
	 * Notifies all the subscribed observers in subscription order.
	 *
	 * @param ctx the context passed to each observer
	 */
	public void notifyAllObservers(Object ctx) throws Exception{
		// The first exception ends the loop, and later observers are not notified.
		for (IIntervalObserver observer : observers) {
			observer.notifyMe(ctx);
		}
	}
}
