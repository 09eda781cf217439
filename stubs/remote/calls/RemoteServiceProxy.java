// Stand-in for the analytics client's service proxy (the service interface backed by a binder).
package remote.calls;

public interface RemoteServiceProxy extends RemoteApi, RemoteService {
}
