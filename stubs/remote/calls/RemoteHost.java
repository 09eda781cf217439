// Stand-in for the analytics (app-measurement) client's service host: it holds the service binding and is the
// outer class of the queued calls. Only the members the calls use.
package remote.calls;

import android.os.Bundle;
import android.os.RemoteException;

public class RemoteHost {
    public RemoteApi service;

    public abstract class RemoteCall {
        public final long timestamp;

        public RemoteCall(boolean flag) {
            this.timestamp = System.currentTimeMillis();
        }

        public abstract void execute() throws RemoteException;

        public void fail() {
        }
    }

    public interface RemoteCallback {
        void deliver(Bundle result);
    }
}
