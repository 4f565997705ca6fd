// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One alias for a group of Android permission strings that are requested together.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Both alias and strings have defaults in Capacitor but are required in this stub.
     */
    String alias();

    String[] strings();
}
