/*
 * Collects the current PIN and the new PIN twice, checks them locally and sends a CHANGE_PIN
 * command; on failure the screen stays open with the main phone's message, and on success it
 * closes.
 */
package com.ralrovo.controller;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Changes the account PIN on the main phone; closes once the main phone confirms. */
public final class ChangePinActivity extends BaseActivity {
  private EditText current,next,repeat;

  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}
    LinearLayout r=Ui.page(this,"Change PIN");LinearLayout c=Ui.card(this);Ui.margin(c,10);current=pin(c,"Current PIN");next=pin(c,"New 4-digit PIN");repeat=pin(c,"Repeat new PIN");
    Button save=Ui.button(this,"Save new PIN");save.setOnClickListener(v->change());c.addView(save,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));r.addView(c);setContentView(r);}

  /**
   * Each field takes digits only and masks them as a password.
   */
  private EditText pin(LinearLayout c,String hint){EditText e=Ui.edit(this,hint);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48));p.bottomMargin=Ui.dp(this,6);c.addView(e,p);return e;}

  private void change(){String a=current.getText().toString().trim(),n=next.getText().toString().trim(),x=repeat.getText().toString().trim();
    // All three must be four digits, checked before the match test, so "12a4" or "123" is rejected
    // without a request; the current PIN itself is only judged by the main phone.
    if(!a.matches("\\d{4}")||!n.matches("\\d{4}")||!x.matches("\\d{4}")){toast("Each PIN must be exactly 4 digits");return;}
    if(!n.equals(x)){toast("The new PINs do not match");return;}
    JSONObject p=new JSONObject();try{p.put("currentPin",a).put("newPin",n);}catch(Exception ignored){}
    sendCommand("CHANGE_PIN",p,"PIN changed",this::finish);}
}
