/*
 * Bundles a GtpConnection with one of its commands as a Runnable, so the response handling can be
 * run later on whichever thread executes it.
 */
package app.board;

/**
 * Runs a command's response handler, then lowers the controller's pending UI call count.
 */
public class ResponseTask implements Runnable {
  public final GtpConnection controller;
  public final GtpConnection.Command task;

  public ResponseTask(GtpConnection controller, GtpConnection.Command task) {
    this.controller = controller;
    this.task = task;
  }

  @Override
  public void run() {
    task.onResponse();
    controller.pendingUiCalls.getAndDecrement();
  }
}
