// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    /**
     * Capacitor also has PROMPT_WITH_RATIONALE, which this stub lacks.
     */
    PROMPT
}
