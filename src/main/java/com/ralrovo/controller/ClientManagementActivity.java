/*
 * Shows one card per customer profile row of the cached full snapshot, with a count above, and
 * refreshes that snapshot each time the screen resumes.
 */
package com.ralrovo.controller;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the clients known to the main phone from its customer profiles. */
public final class ClientManagementActivity extends BaseActivity {
  /**
   * Holds the count and the cards; cleared and refilled by each render.
   */
  private LinearLayout body;

  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}
    LinearLayout r=Ui.page(this,"Client management");ScrollView sv=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);sv.addView(body);r.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(r);render();}
  /**
   * Forced, since customer_profiles is only in the full snapshot.
   */
  @Override protected void onResume(){super.onResume();refreshRemote(true,this::render);}

  private void render(){body.removeAllViews();JSONArray rows=table("customer_profiles");body.addView(Ui.muted(this,rows.length()+" client(s)"));
    // A blank or missing payer name is shown as "Customer", and a missing first_success_day as
    // "--".
    for(int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i);if(o==null)continue;String name=o.optString("payer_name","").trim();LinearLayout c=Ui.card(this);
      c.addView(Ui.text(this,name.isEmpty()?"Customer":name,12,true));c.addView(Ui.text(this,o.optString("payer_number",""),11,false));c.addView(Ui.muted(this,"First purchase: "+o.optString("first_success_day","--")));Ui.addMargin(c,0,5,0,0);body.addView(c);}}
}
