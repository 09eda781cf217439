package app.board;

/**
 * Runs a command's response handler, then lowers the controller's pending UI call count.
 */
public class TaskRunnable implements Runnable {
  public final MoveValidator controller;
  public final MoveValidator.Command task;

  public TaskRunnable(MoveValidator controller, MoveValidator.Command task) {
    this.controller = controller;
    this.task = task;
  }

  @Override
  public void run() {
    task.onResponse();
    controller.pendingUiCalls.getAndDecrement();
  }
}
