/*
 * Builds a fixed top bar and a scrolling body once, then rebuilds the body on every render from
 * the cached live state (online flag and recent transactions) and the cached full snapshot (offer
 * routes). onResume draws the cache immediately and renders again after a forced refresh, and the
 * transaction dialog's callback does the same, so each redraw reads the caches rather than a
 * response.
 */
package com.ralrovo.controller;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home of the selected account: main phone status, the recent transactions, the calibrated menus
 * of the offer routes and the way to the other screens.
 */
public final class DashboardActivity extends BaseActivity {
  private LinearLayout body;

  /**
   * build needs account.phone for the top bar, so it runs only after the null check.
   */
  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}build();}
  /** Cached data is drawn at once; the forced refresh also brings the offer routes table. */
  @Override protected void onResume(){super.onResume();render();refreshRemote(true,this::render);}

  private void build(){
    LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(0xfff5f7f6);Ui.keepAboveNavigationBar(r);
    r.addView(Ui.topBar(this,account.phone),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
    ScrollView sv=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(Ui.dp(this,12),Ui.dp(this,6),Ui.dp(this,12),Ui.dp(this,22));sv.addView(body);r.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(r);
  }

  /**
   * body stays null until build has run, and the guard keeps render from failing then; OFFLINE is
   * shown both when the main phone reports offline and when no state is cached yet.
   */
  private void render(){if(body==null)return;body.removeAllViews();StateCache.Entry e=stateEntry();boolean online=e!=null&&e.mainOnline();
    TextView status=Ui.text(this,online?"Main phone: ONLINE":"Main phone: OFFLINE",14,true);status.setTextColor(online?0xff087a38:0xffb02a2a);body.addView(status);
    LinearLayout nav=Ui.row(this);open(nav,"All history",TransactionsActivity.class);open(nav,"Airtime manager",AirtimeManagerActivity.class);open(nav,"Settings",SettingsActivity.class);Ui.addMargin(nav,0,8,0,0);body.addView(nav);
    // rows is null when the state has no transactions array, so the loop below also tests it.
    heading("Recent transactions");JSONArray rows=state().optJSONArray("transactions");if(rows==null||rows.length()==0)body.addView(Ui.muted(this,"No recent transactions."));
    for(int i=0;rows!=null&&i<rows.length();i++){JSONObject t=rows.optJSONObject(i);if(t==null)continue;LinearLayout card=Ui.card(this);LinearLayout top=Ui.row(this);
      // Amount, name and status are formatted by the detail dialog's helpers, so the list and the
      // dialog show the same values; a missing amount shows as 0.
      top.addView(Ui.text(this,"KSh "+RemoteTransactionDetailDialog.money(t.optDouble("amount",0))+"  "+RemoteTransactionDetailDialog.name(t),12,true),new LinearLayout.LayoutParams(0,Ui.dp(this,32),1));top.addView(Ui.status(this,RemoteTransactionDetailDialog.status(t)),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(this,26)));card.addView(top);
      card.addView(Ui.muted(this,RemoteTransactionDetailDialog.displayWithRelative(RemoteTransactionDetailDialog.time(t))));card.setOnClickListener(v->RemoteTransactionDetailDialog.show(this,t,()->refreshRemote(true,this::render)));Ui.addMargin(card,0,5,0,0);body.addView(card);}
    heading("Calibrated menus");JSONArray routes=table("offer_routes");if(routes.length()==0)body.addView(Ui.muted(this,"No offer routes yet."));
    for(int i=0;i<routes.length();i++){JSONObject o=routes.optJSONObject(i);if(o==null)continue;long offer=o.optLong("offer_id");int route=o.optInt("route");
      // offer and route are copied into final locals so each button starts the viewer for its own
      // row.
      Button b=Ui.secondaryButton(this,o.optString("offer_name","Offer")+" • route "+route);b.setOnClickListener(v->startActivity(new Intent(this,TrainingViewerActivity.class).putExtra("offer_id",offer).putExtra("route",route)));body.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,42)));Ui.addMargin(b,0,5,0,0);}
  }

  /**
   * Buttons share the row equally by weight 1; every button after the first gets a 5dp left gap.
   */
  private void open(LinearLayout row,String label,Class<?> type){Button b=Ui.button(this,label);b.setOnClickListener(v->startActivity(new Intent(this,type)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,44),1);if(row.getChildCount()>0)p.setMargins(Ui.dp(this,5),0,0,0);row.addView(b,p);}
  private void heading(String title){TextView t=Ui.text(this,title,14,true);Ui.addMargin(t,0,14,0,4);body.addView(t);}
}
