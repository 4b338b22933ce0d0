/*
 * A single no-argument callback; implementers must read any new value themselves, because none is
 * passed.
 */
package com.seldazo.go.Listener;

public interface IOnPointsChangeListener {
    void onPointsChange();
}
