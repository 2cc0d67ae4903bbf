/*
 * Generic callback that receives one result object.
 */
package com.velvira;

public interface ResultCallback<T> {
    void onResult(T obj);
}
