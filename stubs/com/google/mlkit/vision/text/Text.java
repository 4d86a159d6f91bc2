// Stand-in for ML Kit text recognition: the text tesseract read from the image.
package com.google.mlkit.vision.text;

public final class Text {
  private final String text;
  Text(String text){ this.text=text; }
  public String getText(){ return text; }
}
