/*
 * Runs a GtpConnection's read loop on its own thread. It calls readResponses, then either forwards
 * engine output or sleeps 50 ms, and repeats until the owner's reading flag clears or
 * connectionLost is set. Any IOException calls abort and ends the loop.
 */
package app.board;

import java.io.IOException;

public class CommandReaderThread extends Thread
{
    public final GtpConnection owner;

    public CommandReaderThread(GtpConnection gtp)
    {
        owner = gtp;
    }

    @Override
    public void run()
    {
        owner.reading = true;
        while(owner.reading && !owner.connectionLost) {
            try {
                GtpConnection.readResponses(owner);
            } catch (IOException e) {
                GtpConnection.abort(owner);
                break;
            }

            // interruptible is true only during the wait or forward step, and the finally clears
            // it even on break. An InterruptedException just starts the next pass.
            owner.interruptible = true;
            try {
                // Output is forwarded only when an activity is attached and its gtpEr setting is
                // on.
                if(!(owner.activity==null || !owner.activity.settings.gtpEr)) {
                    owner.forwardEngineOutput();
                } else {
                    Thread.sleep(50);
                }
            } catch(InterruptedException ie) {
                // keep reading
            } catch(IOException ie) {
                GtpConnection.abort(owner);
                break;
            } finally { // this is passed also when 'break' is used
                owner.interruptible = false;
            }
        }
        owner.reading = false;
    }
}
