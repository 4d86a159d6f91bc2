/*
 * Shows the emergency switch and the minimum airtime field filled from the current preferences and
 * saves both together as one UPDATE_PREFERENCES command. Preferences come from the live state when
 * it has any, else from the cached full snapshot; the refresh on resume is not forced, so that
 * snapshot is only what an earlier forced refresh left.
 */
package com.ralrovo.controller;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONObject;

/** Emergency limits of the main phone, kept as preferences like the general settings page. */
public final class EmergencySettingsActivity extends BaseActivity {
  private LinearLayout body;

  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}
    LinearLayout r=Ui.page(this,"Emergency");body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);r.addView(body);setContentView(r);}
  @Override protected void onResume(){super.onResume();refreshRemote(false,this::render);}

  /** Like the settings pages, an empty preferences object in the state falls back to the full snapshot. */
  private void render(){JSONObject s=state().optJSONObject("preferences"),p=s!=null&&s.length()>0?s:prefs();body.removeAllViews();
    // Missing keys default to off and 0.
    Switch enabled=new Switch(this);enabled.setText("Enable emergency limits");enabled.setTextSize(12);enabled.setChecked(p.optBoolean("emergency_enabled",false));body.addView(enabled,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,44)));
    body.addView(Ui.text(this,"Minimum airtime (KSh)",11,true));EditText min=Ui.edit(this,"Minimum airtime in KSh");min.setInputType(InputType.TYPE_CLASS_NUMBER);min.setText(String.valueOf(p.optInt("emergency_min_airtime",0)));body.addView(min,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,44)));
    Button save=Ui.button(this,"Save emergency settings");save.setOnClickListener(v->save(enabled.isChecked(),min.getText().toString().trim()));body.addView(save,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,44)));Ui.addMargin(save,0,10,0,0);}

  /**
   * parseInt rejects an empty field, non-digits and values past the int range such as
   * "3000000000", so nothing is sent for them.
   */
  private void save(boolean enabled,String min){int value;try{value=Integer.parseInt(min);}catch(Exception e){toast("Enter the minimum airtime in KSh");return;}
    JSONObject c=new JSONObject();try{c.put("values",new JSONObject().put("emergency_enabled",enabled).put("emergency_min_airtime",value));}catch(Exception ignored){}
    // sendCommand refreshes the state before running render, so the redraw shows the saved values
    // when the state carries preferences.
    sendCommand("UPDATE_PREFERENCES",c,"Emergency settings saved",this::render);}
}
