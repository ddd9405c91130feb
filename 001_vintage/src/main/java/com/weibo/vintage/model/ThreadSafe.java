package com.weibo.vintage.model;

/**
 * 在本类中的方法是线程安全的，使用了一定的方法保证线程安全，比如 <ul>
 * <li>immutable</li> <li>use ConcurrentMap</li> <li>use ConcurrentList</li>
 * <li>use AtomicReference</li> <li>use CopyOnWriteArraySet</li>
 * <li>synchronized</li> <li>等等方法</li>
 * </ul>
 */
public @interface ThreadSafe {

}
