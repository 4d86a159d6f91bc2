// Stand-in for Play services tasks, used by the ML Kit text recognition stand-in that hands the image to tesseract.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  private Tasks(){}
  /** Runs work on executor; an exception it throws fails the task. */
  public static <T> Task<T> call(Executor executor,Callable<T> work){ FutureTask<T> future=new FutureTask<>(work); executor.execute(future); return new Task<>(future); }
  /** Blocks for the result; a failed task throws ExecutionException, a late one TimeoutException. */
  public static <T> T await(Task<T> task,long timeout,TimeUnit unit) throws ExecutionException,InterruptedException,TimeoutException{ return task.future.get(timeout,unit); }
}
