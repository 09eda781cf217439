// Stand-in for Play services' ObjectWrapper, which wraps one object to pass across a binder; nothing here reads it back.
package com.google.android.gms.dynamic;

public class ObjectWrapper<T> {
    public ObjectWrapper(T wrapped) {
    }
}
