/*
 * Registers one native module with React Native: createNativeModules wraps the given context in a
 * new RNNeonUpdaterModule, and the package offers no view managers.
 */
package com.zalnoria.neonupdater;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the RNNeonUpdater module to React Native (an app adds it in getPackages()).
 */
public class RNNeonUpdaterPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, so each context passed in gets its own instance.
        return Collections.singletonList(new RNNeonUpdaterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
