/*
 * Holds one RemoteHost, fixed at construction.
 */
package remote.state;

import remote.calls.RemoteHost;

public class RemoteHolder {
    public final RemoteHost host;

    public RemoteHolder(RemoteHost remoteHost) {
        this.host = remoteHost;
    }
}
