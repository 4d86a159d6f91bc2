// Stand-in for Play services tasks, used by the ML Kit text recognition stand-in that hands the image to tesseract.
package com.google.android.gms.tasks;

import java.util.concurrent.Future;

/** A pending result, backed by a Future; read it with Tasks.await. */
public class Task<T> {
  final Future<T> future;
  Task(Future<T> future){ this.future=future; }
}
