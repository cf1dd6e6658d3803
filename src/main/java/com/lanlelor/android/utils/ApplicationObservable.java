/*
 * Observable base whose broadcast methods set the changed flag first, because notifyObservers
 * skips observers while it is clear.
 */
package com.lanlelor.android.utils;

import java.util.Observable;

public abstract class ApplicationObservable extends Observable {
	
	/**
	 * Updates Observers of this object
	 */
	public void broadcastUpdate() {
		setChanged();
		this.notifyObservers();
	}

	/**
	 * Updates Observers with the specified object .
	 */
	public void broadcastUpdateWith(Object object) {
		setChanged();
		this.notifyObservers(object);
	}
}
