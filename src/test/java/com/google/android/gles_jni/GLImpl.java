// Stands in for the phone's GL binding, whose class set-up needs native EGL (see README).
package com.google.android.gles_jni;

/**
 * The khronos GL interface declares no methods, so this empty class satisfies it.
 */
public class GLImpl implements javax.microedition.khronos.opengles.GL {}
