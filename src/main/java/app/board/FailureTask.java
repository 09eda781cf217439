/*
 * Runnable that readResponses posts to the UI thread for a '?' reply. It runs the command's
 * onFailure, then lowers the connection's pendingUiCalls, which readResponses raised before
 * posting.
 */
package app.board;

public class FailureTask implements Runnable
{
    public final GtpConnection.Command task;
    public final GtpConnection owner;

    public FailureTask(GtpConnection gtp, GtpConnection.Command command)
    {
        owner = gtp;
        task = command;
    }

    @Override
    public void run()
    {
        // The counter is decremented only after the command has run.
        task.onFailure();
        owner.pendingUiCalls.getAndDecrement();
    }
}
