// Stand-in for ML Kit text recognition: hands out recognizers that pass the image to tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
  private TextRecognition(){}
  public static TextRecognizer getClient(TextRecognizerOptions options){ return new TextRecognizer(); }
}
