/*
 * A single boolean callback; ChangeObserverTest sees it run on the main looper with true.
 */
package com.selrotor;

/**
 * Told once a burst of content changes has settled.
 */
interface ChangeListener {

    void onFinished(boolean changed);
}
