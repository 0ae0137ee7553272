/*
 * Registers one native module with React Native: createNativeModules wraps the given context in a
 * new SecureWebSocket, and the package offers no view managers.
 */
package com.BravaLia.WebSockets;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the SecureWebSocket module to React Native (an app adds it in getPackages()).
 */
public class SecureWebSocketPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, so each context passed in gets its own instance.
        return Collections.singletonList(new SecureWebSocket(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
