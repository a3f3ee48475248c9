/*
 * Value-producing callback that, unlike Supplier, may throw checked exceptions.
 */
package com.calvodex.eum.enterpriseapp.func;

@FunctionalInterface
public interface ThrowingSupplier<T> {
    T get() throws Exception;
}
