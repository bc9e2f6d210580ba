/*
 * Lets a DeleteTask report completion or cancellation to its owner.
 */
package com.dorvalor.rocket.service;

public interface DeleteServiceCallback {
	public void deleteFinished();

	public void deleteCanceled();
}
