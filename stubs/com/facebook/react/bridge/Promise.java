package com.facebook.react.bridge;

/** Stand-in for React Native's Promise (README: stubs/): the JS promise a method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
