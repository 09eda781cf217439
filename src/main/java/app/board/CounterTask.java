package app.board;

public class CounterTask implements Runnable
{
    public final MoveValidator.Command task;
    public final MoveValidator owner;

    public CounterTask(MoveValidator gtp, MoveValidator.Command command)
    {
        owner = gtp;
        task = command;
    }

    @Override
    public void run()
    {
        // The counter is decremented only after the command has run.
        task.execute();
        owner.pendingUiCalls.getAndDecrement();
    }
}
