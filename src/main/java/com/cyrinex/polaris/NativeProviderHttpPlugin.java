package com.cyrinex.polaris;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity; nothing in the app calls a member of its own yet.
 */
@CapacitorPlugin(name = "NativeProviderHttp")
public class NativeProviderHttpPlugin extends Plugin {}
