/*
 * Stand-in for the SingEngine SDK's CoreProvideTypeEnum (com.constraint, a vendor's native
 * speech-scoring SDK that no registry serves): where the scoring runs; the app scores on the device.
 */
package com.constraint;

public enum CoreProvideTypeEnum {
    NATIVE
}
