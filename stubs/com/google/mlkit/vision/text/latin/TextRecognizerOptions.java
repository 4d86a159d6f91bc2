// Stand-in for ML Kit text recognition options; the tesseract-backed recognizer has nothing to configure.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS=new TextRecognizerOptions();
  private TextRecognizerOptions(){}
}
