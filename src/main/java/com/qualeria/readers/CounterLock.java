package com.qualeria.readers;

import java.util.concurrent.locks.ReentrantLock;

public class CounterLock {
	private volatile int count = 0;
	private ReentrantLock lock = new ReentrantLock();
	
	public void increase() {
		this.lock.lock();
		this.count = this.count + 1;
		this.lock.unlock();
	}
	 public void decrease() {
		 this.lock.lock();
		 this.count = this.count - 1;
		 this.lock.unlock();
	 }
	 
	 /** 
	  * Wait till the counter gets back to zero
	  * 
	  * @param time in seconds
	  * @return true if all finished correctly and false if the time runs out
	  */
	 public boolean wait(int time) {
		 // Polls once a second, so a zero count may be noticed up to a second late. With time 0
		 // the count is checked once, with no sleep.
		 int iteration = 0;
		 while (true) {
			 if (this.count == 0)
				 return true;
			 else {
				 if (iteration < time) {
					 try {
						Thread.sleep(1000);
						iteration++;
					} catch (InterruptedException e) {
						// An interrupt ends the wait as if the time had run out.
						return false;
					}
				 }
				 else {
					 return false;
				 }
			 }
		 }
	 }
}
