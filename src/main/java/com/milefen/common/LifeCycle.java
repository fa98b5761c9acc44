/*
 * Defines the started and stopped states shared by components that are started and stopped.
 */
package com.milefen.common;

public interface LifeCycle {

	enum State { STARTED, STOPPED }
}
