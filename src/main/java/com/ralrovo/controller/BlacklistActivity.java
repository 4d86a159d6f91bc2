/*
 * Lets the user block a number or unblock a listed one on the main phone. The list is drawn from
 * the blacklist table of the cached full snapshot, so each change is sent as a command and the
 * screen redraws only after a forced refresh brings the new snapshot.
 */
package com.ralrovo.controller;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Numbers the main phone refuses to serve: block one, or remove one from the list. */
public final class BlacklistActivity extends BaseActivity {
  /**
   * number is the entry field for the number to block; list holds one card per blacklisted row and
   * is rebuilt by render.
   */
  private EditText number;private LinearLayout list;

  /**
   * Without a selected account there is nothing to load or command, so the screen closes at once.
   */
  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}
    LinearLayout r=Ui.page(this,"Blacklist");LinearLayout row=Ui.row(this);number=Ui.edit(this,"Phone number to block");number.setInputType(InputType.TYPE_CLASS_PHONE);row.addView(number,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1f));
    Button block=Ui.button(this,"Block number");block.setOnClickListener(v->block());LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(Ui.dp(this,125),Ui.dp(this,44));bp.setMargins(Ui.dp(this,6),0,0,0);row.addView(block,bp);r.addView(row);
    ScrollView sv=new ScrollView(this);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);sv.addView(list);r.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(r);render();}
  /**
   * Forced, because the blacklist table lives only in the full snapshot; cached rows are already
   * drawn by onCreate.
   */
  @Override protected void onResume(){super.onResume();refreshRemote(true,this::render);}

  private void block(){String target=number.getText().toString().trim();if(target.isEmpty()){toast("Enter the number to block");return;}
    JSONObject p=new JSONObject();try{p.put("number",target);}catch(Exception ignored){}
    // On success the field is cleared and the table fetched again so the new row appears.
    sendCommand("BLACKLIST_ADD",p,"Number blocked",()->{number.setText("");refreshRemote(true,this::render);});}

  private void render(){list.removeAllViews();JSONArray rows=table("blacklist");if(rows.length()==0)list.addView(Ui.text(this,"No blocked numbers.",11,false));
    for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;long id=row.optLong("id");LinearLayout card=Ui.card(this);LinearLayout actions=Ui.row(this);
      actions.addView(Ui.text(this,row.optString("number",""),12,true),new LinearLayout.LayoutParams(0,Ui.dp(this,34),1f));Button remove=Ui.dangerButton(this,"Remove");
      // id is the row's own id; a row without one sends 0.
      remove.setOnClickListener(v->{JSONObject p=new JSONObject();try{p.put("blacklistId",id);}catch(Exception ignored){}sendCommand("BLACKLIST_REMOVE",p,"Number removed",()->refreshRemote(true,this::render));});
      actions.addView(remove,new LinearLayout.LayoutParams(Ui.dp(this,90),Ui.dp(this,34)));card.addView(actions);Ui.addMargin(card,0,5,0,0);list.addView(card);}}
}
