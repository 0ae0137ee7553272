package com.zalnoria.mirroring;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;

/** The JS side of the React Native host: a context whose event emitter records what the modules emit. */
public class JsHost {
    public final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    public final ReactApplicationContext context = mock(ReactApplicationContext.class);

    public JsHost() {
        when(context.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        when(context.getContentResolver()).thenReturn(RuntimeEnvironment.getApplication().getContentResolver());
    }
}
