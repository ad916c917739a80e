package com.belvavik.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks classes, methods and fields that native code reaches through JNI, so they keep their names.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UsedByNativeCode {
}
