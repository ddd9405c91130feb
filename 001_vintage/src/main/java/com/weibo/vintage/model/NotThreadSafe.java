/*
 * Marker annotation for parameters, methods and fields. SOURCE retention means the compiler
 * discards it, so it has no runtime effect.
 */
package com.weibo.vintage.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在本类中的方法不是线程安全的。
 */
@Retention(RetentionPolicy.SOURCE)
@Target({
        ElementType.PARAMETER,
        ElementType.METHOD,
        ElementType.FIELD })
public @interface NotThreadSafe {
}
