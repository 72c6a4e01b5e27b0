package com.vallator.concurrent.model;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A thread safe re-implementation of the Integer class.
 *
 */
public class SafeInteger {
	
	/**
	 * Every operation takes the write or read lock, so concurrent increments and decrements are
	 * not lost.
	 */
	public SafeInteger() {}
	
	/**
	 * Sets this SafeInteger's internal value.
	 * @param value The value inputed.
	 */
	public SafeInteger(int value) {
		this.value = value;
	}
	
	/**
	 * The value being kept track of.
	 */
	private int value;
	/**
	 * The SafeInteger's ReentrantReadWriteLock.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The lock's ReadLock
	 */
	private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	/**
	 * The lock's WriteLock
	 */
	private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	
	/**
	 * Increments the SafeInteger's value.
	 */
	public void increment() {
		try {
			// An interrupt while waiting becomes a RuntimeException and leaves the value
			// unchanged.
			this.writeLock.lockInterruptibly();
			this.value++;
		} catch (InterruptedException ex) {
			throw new RuntimeException( ex);
		} finally {
			// Unlocks only if the lock was acquired, since an interrupted acquire leaves nothing
			// to release.
			if(this.writeLock.isHeldByCurrentThread()) {
				this.writeLock.unlock();
			}
		}
	}
	
	/**
	 * Decrements the SafeInteger's value.
	 */
	public void decrement() {
		try {
			this.writeLock.lockInterruptibly();
			this.value--;
		} catch (InterruptedException ex) {
			throw new RuntimeException( ex);
		} finally {
			if(this.writeLock.isHeldByCurrentThread()) {
				this.writeLock.unlock();
			}
		}
	}
	
	/**
	 * Sets the SafeInteger's value.
	 * @param value The new value to be set.
	 */
	public void set(int value) {
		try {
			this.writeLock.lockInterruptibly();
			this.value = value;
		} catch (InterruptedException ex) {
			throw new RuntimeException( ex);
		} finally {
			if(this.writeLock.isHeldByCurrentThread()) {
				this.writeLock.unlock();
			}
		}
	}
	
	/**
	 * Gets the SafeInteger's value.
	 * @return Returns the SafeInteger's value being kept track of.
	 */
	public int get() {
		try {
			this.readLock.lockInterruptibly();
			// The finally block releases the read lock after the value to return has been read.
			return this.value;
		} catch (InterruptedException ex) {
			throw new RuntimeException( ex);
		} finally {
			// getReadHoldCount counts only this thread's holds, so an interrupted acquire is not
			// unlocked.
			if(this.lock.getReadHoldCount() > 0) {
				this.readLock.unlock();
			}
		}
	}

}
