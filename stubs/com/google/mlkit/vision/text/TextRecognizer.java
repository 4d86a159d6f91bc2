// Stand-in for ML Kit text recognition: writes the image as PNG and hands it to tesseract.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Recognises on one background thread; close() stops it. */
public final class TextRecognizer {
  private final ExecutorService worker=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"tesseract");t.setDaemon(true);return t;});
  TextRecognizer(){}
  /**
   * Runs `tesseract <png> stdout` on the image (rotated first when rotationDegrees is not 0). A
   * PNG that cannot be written, a failed start or a non-zero exit fails the task.
   */
  public Task<Text> process(InputImage image){ return Tasks.call(worker,()->{ Bitmap bitmap=image.getBitmap(); if(image.getRotationDegrees()!=0){Matrix m=new Matrix();m.postRotate(image.getRotationDegrees());bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);} File png=File.createTempFile("ocr",".png"); Process p=null; try{ try(FileOutputStream out=new FileOutputStream(png)){ if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,out))throw new IOException("Could not write PNG"); } p=new ProcessBuilder("tesseract",png.getPath(),"stdout").redirectError(ProcessBuilder.Redirect.INHERIT).start(); String read; try(InputStream in=p.getInputStream()){read=new String(in.readAllBytes(),StandardCharsets.UTF_8);} int code=p.waitFor(); if(code!=0)throw new IOException("tesseract exited with "+code); return new Text(read); }finally{ if(p!=null)p.destroy(); if(bitmap!=image.getBitmap())bitmap.recycle(); png.delete(); } }); }
  public void close(){ worker.shutdownNow(); }
}
