// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Empty in this stub, unlike Capacitor's JSArray, which adds helpers such as toList.
 */
public class JSArray extends JSONArray {}
