// Stand-in for the renderer behind libGDX's Android backend, a Robolectric shadow of
// com.badlogic.gdx.backends.android.AndroidFragmentApplication: Robolectric has no EGL, so the real
// initializeForView fails in AndroidGraphics. Here initializeForView keeps the listener, sets up
// the parts without GL (logger, handler, files, Gdx.app, Gdx.files) and returns a plain view; the
// fragment's lifecycle touches no graphics, input or audio. The listener's create() and render()
// are never called.
package com.zalvatra.stubs;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

@Implements(AndroidFragmentApplication.class)
public class ShadowAndroidFragmentApplication {

    @RealObject
    private AndroidFragmentApplication realApplication;

    @Implementation
    protected View initializeForView(ApplicationListener listener) {
        return initializeForView(listener, new AndroidApplicationConfiguration());
    }

    @Implementation
    protected View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        realApplication.setApplicationLogger(new AndroidApplicationLogger());
        ReflectionHelpers.setField(realApplication, "files",
                ReflectionHelpers.callInstanceMethod(realApplication, "createFiles"));
        ReflectionHelpers.setField(realApplication, "listener", listener);
        realApplication.handler = new Handler(Looper.getMainLooper());
        Gdx.app = realApplication;
        Gdx.files = realApplication.getFiles();
        return new FrameLayout(realApplication.requireActivity());
    }

    @Implementation
    protected void onResume() {
        Gdx.app = realApplication;
        Gdx.files = realApplication.getFiles();
        callFragment("onResume", MethodType.methodType(void.class));
    }

    @Implementation
    protected void onPause() {
        callFragment("onPause", MethodType.methodType(void.class));
    }

    @Implementation
    protected void onConfigurationChanged(Configuration config) {
        callFragment("onConfigurationChanged", MethodType.methodType(void.class, Configuration.class), config);
    }

    /** Runs androidx Fragment's own method on the real object, as the real override's super call does. */
    private void callFragment(String name, MethodType type, Object... args) {
        try {
            Object[] receiverAndArgs = new Object[args.length + 1];
            receiverAndArgs[0] = realApplication;
            System.arraycopy(args, 0, receiverAndArgs, 1, args.length);
            MethodHandles.privateLookupIn(AndroidFragmentApplication.class, MethodHandles.lookup())
                    .findSpecial(Fragment.class, name, type, AndroidFragmentApplication.class)
                    .invokeWithArguments(receiverAndArgs);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
