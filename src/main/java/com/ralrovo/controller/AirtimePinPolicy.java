package com.ralrovo.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds strict 4x4 scratch-card PINs in one OCR line. */
final class AirtimePinPolicy {
  // Four groups of exactly four digits, one space or hyphen between groups, no digit touching either end.
  private static final Pattern STRICT=Pattern.compile("(?<!\\d)(\\d{4})[ -](\\d{4})[ -](\\d{4})[ -](\\d{4})(?!\\d)");
  private AirtimePinPolicy(){}
  /** Every strict PIN in order of appearance, separators removed; null or empty gives an empty list. */
  static List<String> extractStrictGroupedPins(String line){ List<String> pins=new ArrayList<>(); if(line==null||line.isEmpty())return pins; Matcher m=STRICT.matcher(line); while(m.find())pins.add(m.group(1)+m.group(2)+m.group(3)+m.group(4)); return pins; }
}
