// Stand-in for the platform's native EGL driver behind javax.microedition.khronos.egl
// (com.google.android.gles_jni.EGLImpl), pure Java. Handles are plain numbers, every call on a
// display succeeds, and what is current is kept per thread as EGL does. Nothing is drawn.
// It is loaded outside Robolectric's sandbox (javax.* is not instrumented), so it uses no android.*.
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL10 without a native library.
 */
public class EGLImpl implements EGL10 {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final EGLDisplayImpl sDefaultDisplay = new EGLDisplayImpl(1);
    private static final AtomicLong sNextHandle = new AtomicLong(2);

    /** What is current on the calling thread: display, draw surface, read surface, context. */
    private static final ThreadLocal<Object[]> sCurrent = new ThreadLocal<Object[]>() {
        @Override
        protected Object[] initialValue() {
            return new Object[]{EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT};
        }
    };
    private static final ThreadLocal<int[]> sError = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[]{EGL_SUCCESS};
        }
    };

    private static boolean check(EGLDisplay display) {
        boolean valid = display instanceof EGLDisplayImpl && ((EGLDisplayImpl) display).mEGLDisplay != 0;
        sError.get()[0] = valid ? EGL_SUCCESS : EGL_BAD_DISPLAY;
        return valid;
    }

    private static int valueOf(int[] attribs, int name, int fallback) {
        for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2) {
            if (attribs[i] == name) {
                return attribs[i + 1];
            }
        }
        return fallback;
    }

    private static EGLSurface newSurface(EGLDisplay display, int width, int height) {
        if (!check(display)) {
            return EGL_NO_SURFACE;
        }
        EGLSurfaceImpl surface = new EGLSurfaceImpl(sNextHandle.getAndIncrement());
        surface.mWidth = width;
        surface.mHeight = height;
        return surface;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs,
                                   int config_size, int[] num_config) {
        if (!check(display)) {
            return false;
        }
        // Exactly one config is offered whatever attributes are asked for, and eglGetConfigAttrib
        // later answers from those attributes (0 for any not given), whereas a real driver lists
        // only matching configs and reports each one's actual values.
        int count = configs == null ? 1 : Math.min(1, config_size);
        if (configs != null && count > 0) {
            configs[0] = new EGLConfigImpl(sNextHandle.getAndIncrement(),
                    attrib_list == null ? null : attrib_list.clone());
        }
        if (num_config != null) {
            num_config[0] = count;
        }
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return check(display);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
                                       int[] attrib_list) {
        if (!check(display)) {
            return EGL_NO_CONTEXT;
        }
        EGLContextImpl context = new EGLContextImpl(sNextHandle.getAndIncrement());
        context.mClientVersion = valueOf(attrib_list, EGL_CONTEXT_CLIENT_VERSION, 1);
        return context;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return newSurface(display, valueOf(attrib_list, EGL_WIDTH, 0), valueOf(attrib_list, EGL_HEIGHT, 0));
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
                                             int[] attrib_list) {
        return newSurface(display, 0, 0);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
                                             int[] attrib_list) {
        // Window and pixmap surfaces report a size of 0x0 here, unlike a real driver, which takes
        // the size of the native window or pixmap.
        return newSurface(display, 0, 0);
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return check(display);
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        // Only the display is checked: an unknown surface or context is not refused with
        // EGL_BAD_SURFACE or EGL_BAD_CONTEXT as real EGL does.
        return check(display);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (!check(display)) {
            return false;
        }
        int[] attribs = config instanceof EGLConfigImpl ? ((EGLConfigImpl) config).mAttribs : null;
        value[0] = valueOf(attribs, attribute, 0);
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
        return eglChooseConfig(display, null, configs, config_size, num_config);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return (EGLContext) sCurrent.get()[3];
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return (EGLDisplay) sCurrent.get()[0];
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return (EGLSurface) sCurrent.get()[readdraw == EGL_READ ? 2 : 1];
    }

    @Override
    public EGLDisplay eglGetDisplay(Object native_display) {
        return sDefaultDisplay;
    }

    @Override
    public int eglGetError() {
        int[] error = sError.get();
        int last = error[0];
        error[0] = EGL_SUCCESS;
        return last;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (!check(display)) {
            return false;
        }
        if (major_minor != null && major_minor.length >= 2) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (EGL_NO_CONTEXT.equals(context)) {
            sError.get()[0] = EGL_SUCCESS;
            return eglReleaseThread();
        }
        if (!check(display)) {
            return false;
        }
        Object[] current = sCurrent.get();
        current[0] = display;
        current[1] = draw;
        current[2] = read;
        current[3] = context;
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        if (!check(display)) {
            return false;
        }
        value[0] = attribute == EGL_CONTEXT_CLIENT_VERSION && context instanceof EGLContextImpl
                ? ((EGLContextImpl) context).mClientVersion : 0;
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // Vendor, version and extension queries all give an empty string here, not the driver's
        // strings.
        return check(display) ? "" : null;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        if (!check(display)) {
            return false;
        }
        EGLSurfaceImpl impl = surface instanceof EGLSurfaceImpl ? (EGLSurfaceImpl) surface : new EGLSurfaceImpl();
        value[0] = attribute == EGL_WIDTH ? impl.mWidth : attribute == EGL_HEIGHT ? impl.mHeight : 0;
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return check(display);
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        // Terminating changes nothing, and no call needs eglInitialize first, whereas real EGL
        // fails calls on an uninitialised display with EGL_NOT_INITIALIZED.
        return check(display);
    }

    @Override
    public boolean eglReleaseThread() {
        Object[] current = sCurrent.get();
        current[0] = EGL_NO_DISPLAY;
        current[1] = EGL_NO_SURFACE;
        current[2] = EGL_NO_SURFACE;
        current[3] = EGL_NO_CONTEXT;
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
