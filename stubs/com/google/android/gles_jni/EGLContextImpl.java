// Stand-in for the platform's native EGL context (com.google.android.gles_jni), pure Java:
// getGL() hands back a GL10 whose calls do nothing and return default values.
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * An EGL context known by its handle; 0 is EGL_NO_CONTEXT.
 */
public class EGLContextImpl extends EGLContext {
    private GL mGLContext;
    long mEGLContext;
    int mClientVersion = 1;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public synchronized GL getGL() {
        if (mGLContext == null) {
            // Every GL10 call other than equals, hashCode and toString does nothing here and
            // returns false, 0, "" or null, whereas the platform's context hands back a GL that
            // issues real OpenGL ES calls.
            mGLContext = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                    new Class<?>[]{GL10.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("equals")) {
                                return proxy == args[0];
                            } else if (name.equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            } else if (name.equals("toString")) {
                                return "GL10@" + mEGLContext;
                            }
                            return defaultValue(method.getReturnType());
                        }
                    });
        }
        return mGLContext;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return (int) (mEGLContext ^ (mEGLContext >>> 32));
    }
}
