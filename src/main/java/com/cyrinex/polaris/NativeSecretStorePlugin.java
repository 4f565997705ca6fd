package com.cyrinex.polaris;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity; nothing in the app calls a member of its own yet.
 */
@CapacitorPlugin(name = "NativeSecretStore")
public class NativeSecretStorePlugin extends Plugin {}
