/*
 * Starts a child process from a whitespace-split command line. Its stdout is read through a
 * buffered reader, its stdin is the writer, and its stderr stays a separate stream because it is
 * not merged into stdout.
 */
package app.board;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * a class to control communication (over streams) with child process
 */
public class ProcessPipe {
  public Process process;
  public BufferedReader reader;
  public OutputStream writer;
  public InputStream errorStream;

  public ProcessPipe(String commandLine, String workingDir) throws IOException {
    if (commandLine == null || commandLine.length() <= 0)
      throw new IOException("Missing command");
    final String[] args = commandLine.split("\\s+");

    // Without a working directory, the executable's folder is used: "/data/engine -m" runs in
    // /data, while a bare program name falls back to "/".
    if (workingDir == null || workingDir.length() == 0) {
      workingDir = new File(args[0]).getParent();
      if (workingDir == null || workingDir.length() == 0)
        workingDir = "/";
    }
    process = new ProcessBuilder().directory(new File(workingDir)).command(args).redirectErrorStream(false).start();
    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    errorStream = process.getErrorStream();
    writer = process.getOutputStream();
  }
}
