/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrinex.polaris;

public final class PersonalDataPlugin$$ExternalSyntheticBackport0 {}
