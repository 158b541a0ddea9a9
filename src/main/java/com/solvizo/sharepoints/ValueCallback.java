/*
 * Single-method callback that receives one value of type T.
 */
package com.solvizo.sharepoints;

interface ValueCallback<T> {
    void accept(T value);
}
