/*
 * Single-argument callback that, unlike Consumer, may throw checked exceptions.
 */
package com.calvodex.eum.enterpriseapp.func;

@FunctionalInterface
public interface CheckedConsumer<T> {
    void accept(T value) throws Exception;
}
