// Stands in for the phone's EGL binding, whose class set-up needs native EGL (see README).
package com.google.android.gles_jni;

/**
 * The khronos EGL interface declares no methods, so this empty class satisfies it.
 */
public class EGLImpl implements javax.microedition.khronos.egl.EGL {}
