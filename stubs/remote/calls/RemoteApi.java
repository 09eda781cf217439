// Stand-in for the analytics client's service interface.
package remote.calls;

public interface RemoteApi {
}
