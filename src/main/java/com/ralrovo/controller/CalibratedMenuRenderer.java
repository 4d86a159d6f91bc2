package com.ralrovo.controller;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Renders calibrated USSD menu snapshots step by step, highlighting the option the route picks. */
final class CalibratedMenuRenderer {
  private CalibratedMenuRenderer(){}
  /**
   * snapshots is a JSON array of screen texts; anything else is shown as a single screen. The
   * numbers in routeCode after the first are the picks for screens 1, 2, ... so *180*5*2# picks 5
   * then 2. A line is highlighted when its trimmed text starts with "pick.".
   */
  static CharSequence render(String snapshots,String routeCode){
    List<String> screens=new ArrayList<>(); String raw=snapshots==null?"":snapshots;
    try{ JSONArray array=new JSONArray(raw.trim()); for(int i=0;i<array.length();i++)screens.add(array.optString(i,"")); }catch(Exception notArray){ screens.clear(); screens.add(raw); }
    List<String> picks=new ArrayList<>(); String[] parts=(routeCode==null?"":routeCode).split("[^0-9]+"); boolean service=true;
    for(String part:parts){ if(part.isEmpty())continue; if(service){service=false;continue;} picks.add(part); }
    SpannableStringBuilder out=new SpannableStringBuilder();
    for(int i=0;i<screens.size();i++){
      if(i>0)out.append("\n\n");
      int start=out.length(); out.append("Step ").append(String.valueOf(i+1)); out.setSpan(new StyleSpan(Typeface.BOLD),start,out.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      String pick=i<picks.size()?picks.get(i)+".":null;
      for(String line:screens.get(i).split("\\r?\\n",-1)){
        out.append("\n"); int from=out.length(); out.append(line);
        if(pick!=null&&line.trim().startsWith(pick)){ int to=out.length(); out.setSpan(new StyleSpan(Typeface.BOLD),from,to,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); out.setSpan(new ForegroundColorSpan(0xff0b6b3a),from,to,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); out.setSpan(new BackgroundColorSpan(0xffd9f3e4),from,to,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
      }
    }
    return out;
  }
}
