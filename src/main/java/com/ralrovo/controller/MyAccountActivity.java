/*
 * Shows the current account's phone and access status and offers billing, PIN change, backup,
 * update checks, remote logout of the main phone and removal of this controller session. onCreate
 * closes the screen when no account is current; otherwise build creates the fixed frame once and
 * render rebuilds the scrolling body from state(). Each resume renders the cached state at once,
 * then renders again when refreshRemote calls back. A check_update intent extra triggers one
 * update check and is then removed from the intent.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class MyAccountActivity extends BaseActivity {
  private LinearLayout body;

  /**
   * Returning before build leaves body null, which render checks for.
   */
  @Override protected void onCreate(Bundle b){super.onCreate(b);if(account==null){finish();return;}build();}
  /**
   * Removing the extra after use means later resumes of the same intent skip the automatic update
   * check.
   */
  @Override protected void onResume(){super.onResume();render();refreshRemote(false,this::render);if(getIntent().getBooleanExtra("check_update",false)){getIntent().removeExtra("check_update");ControllerAppUpdateManager.checkNow(this,account);}}

  private void build(){
    LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(0xfff5f7f6);
    // Inset the page above the navigation bar.
    Ui.keepAboveNavigationBar(r);
    r.addView(Ui.topBar(this,"My account"),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
    ScrollView sv=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,22));sv.addView(body);r.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(r);
  }

  /**
   * Both guards let render be called safely from callbacks that arrive before build or after the
   * account is gone.
   */
  private void render(){if(body==null||account==null)return;JSONObject s=state();body.removeAllViews();
    body.addView(Ui.text(this,"Phone number",11,true));body.addView(Ui.text(this,account.phone,15,true));
    // An explicit accessAllowed value wins; without it access is derived, e.g. subscriptionActive
    // false and freeAccessActive true gives access true.
    boolean subActive=s.optBoolean("subscriptionActive",false),freeActive=s.optBoolean("freeAccessActive",false),access=s.has("accessAllowed")?s.optBoolean("accessAllowed",false):subActive||freeActive;
    long subExpiry=s.optLong("subscriptionExpiresAt",0),freeUntil=s.optLong("freeAccessUntil",0);
    // Free access takes precedence in the label, but the colour follows access: accessAllowed
    // false with an active subscription shows the "Active until" text in red.
    TextView sub=Ui.text(this,freeActive?"Free until "+fmt(freeUntil):subActive?"Subscription: Active until "+fmt(subExpiry):"Subscription: Inactive",13,true);sub.setTextColor(access?0xff087a38:0xffb02a2a);Ui.addMargin(sub,0,12,0,8);body.addView(sub);
    Button billing=Ui.button(this,subActive?"Subscription — Active":"Subscription by airtime");billing.setOnClickListener(v->startActivity(new Intent(this,SubscriptionActivity.class)));body.addView(billing,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
    Button pin=Ui.secondaryButton(this,"Change PIN");pin.setOnClickListener(v->startActivity(new Intent(this,ChangePinActivity.class)));Ui.addMargin(pin,0,8,0,0);body.addView(pin,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
    // The button stays disabled while BACKUP_NOW is pending; the callback passed to sendCommand
    // restores its label and enables it.
    Button backup=Ui.secondaryButton(this,"Back up account now");backup.setOnClickListener(v->{backup.setEnabled(false);backup.setText("Backing up…");sendCommand("BACKUP_NOW",new JSONObject(),"Account backup completed",()->{backup.setEnabled(true);backup.setText("Back up account now");});});Ui.addMargin(backup,0,8,0,0);body.addView(backup,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
    Button update=Ui.secondaryButton(this,"Check for app updates");update.setOnClickListener(v->ControllerAppUpdateManager.checkNow(this,account));Ui.addMargin(update,0,8,0,0);body.addView(update,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
    // LOGOUT_MAIN affects the main phone, so it is sent only after confirmation, and the body is
    // re-rendered afterwards.
    Button out=Ui.dangerButton(this,"Log out");out.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Log out main Bingwa phone?").setMessage("This will log the main Bingwa Express phone out and stop remote execution until that phone signs in again.").setNegativeButton("Cancel",null).setPositiveButton("Log out",(d,w)->sendCommand("LOGOUT_MAIN",new JSONObject(),"Main Bingwa phone is logging out",this::render)).show());Ui.addMargin(out,0,12,0,0);body.addView(out,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
    TextView accountsTitle=Ui.text(this,"Controller accounts",12,true);Ui.addMargin(accountsTitle,0,16,0,6);body.addView(accountsTitle);
    Button add=Ui.secondaryButton(this,"Add another account");add.setOnClickListener(v->startActivity(new Intent(this,LoginActivity.class)));body.addView(add,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
    Button remove=Ui.dangerButton(this,"Remove this controller account");remove.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Remove account from Controller?").setMessage("This removes only this RalroVo Controller session. It does not log out or stop the main Bingwa Express phone.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->removeControllerAccount()).show());Ui.addMargin(remove,0,10,0,0);body.addView(remove,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
  }

  /**
   * The account is captured before going off the UI thread. Errors from api.logout are ignored so
   * the local entry is removed regardless. The next screen is login if no accounts remain,
   * otherwise the dashboard, with the task cleared so no earlier screen stays reachable through
   * Back.
   */
  private void removeControllerAccount(){var a=account;io.execute(()->{try{api.logout(a);}catch(Throwable ignored){}store.remove(a.phone);runOnUiThread(()->{startActivity(new Intent(this,store.accounts().isEmpty()?LoginActivity.class:DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));finish();});});}

  /**
   * Zero or negative times show as "--"; others use the device locale and default time zone.
   */
  private static String fmt(long ms){return ms<=0?"--":new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.getDefault()).format(new Date(ms));}
}
