// Stand-in for Play services' ObjectWrapper: holds one object to pass across a binder.
package remote.wrapper;

public class ObjectWrapper<T> {
    public final T wrapped;

    public ObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }
}
