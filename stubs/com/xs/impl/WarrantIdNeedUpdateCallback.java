/*
 * Stand-in for the SingEngine SDK's WarrantIdNeedUpdateCallback (com.xs.impl, a vendor's native
 * speech-scoring SDK that no registry serves): called when the warrant is missing or expired.
 */
package com.xs.impl;

public interface WarrantIdNeedUpdateCallback {
    void onWarrantIdNeedUpdate();
}
