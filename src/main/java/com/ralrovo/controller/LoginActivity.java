/*
 * Lets the user sign in to an account with a phone number and four-digit PIN, and lists already
 * saved accounts as one-tap buttons. build lays out the page once in onCreate, while renderSaved
 * rebuilds the saved list on every resume so it reflects the store's current contents. login
 * checks the input, calls api.login on the io executor, saves the returned account and opens the
 * dashboard on the UI thread; on any failure it restores the button and shows a toast.
 */
package com.ralrovo.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
  private EditText phone,pin;private LinearLayout saved;
  @Override protected void onCreate(Bundle b){super.onCreate(b);build();}
  @Override protected void onResume(){super.onResume();renderSaved();}
  private void build(){LinearLayout r=Ui.page(this,"RalroVo Controller");r.addView(Ui.muted(this,"Sign in to one or more Bingwa Express accounts. Controller sign-in does not log the main Bingwa phone out."));
    saved=new LinearLayout(this);saved.setOrientation(LinearLayout.VERTICAL);Ui.margin(saved,12);r.addView(saved);LinearLayout c=Ui.card(this);Ui.margin(c,14);c.addView(Ui.text(this,"Add account",17,true));
    phone=Ui.edit(this,"07XXXXXXXX");phone.setInputType(InputType.TYPE_CLASS_PHONE);pin=Ui.edit(this,"4-digit PIN");pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);c.addView(phone,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));c.addView(pin,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));Button b=Ui.button(this,"Sign in and add account");b.setOnClickListener(v->login(b));c.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));r.addView(c);setContentView(r);}
  /**
   * The container is cleared first so repeated resumes do not stack duplicate buttons; with no
   * saved accounts even the heading is omitted. Tapping an account marks it selected in the store
   * before opening the dashboard.
   */
  private void renderSaved(){saved.removeAllViews();var accounts=store.accounts();if(accounts.isEmpty())return;saved.addView(Ui.text(this,"Saved accounts",16,true));for(SecureAccountStore.Account a:accounts){Button b=Ui.secondaryButton(this,a.phone);b.setOnClickListener(v->{store.select(a.phone);openDashboard();});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46));p.topMargin=Ui.dp(this,6);saved.addView(b,p);}}
  /**
   * Validation needs a non-empty phone and exactly four characters of PIN after trimming. The
   * button is disabled until the call ends, which blocks double submits. The response's phone
   * falls back to the typed one, while an empty token throws so it reaches the catch and the
   * button is re-enabled.
   */
  private void login(Button b){String p=phone.getText().toString().trim(),enteredPin=pin.getText().toString().trim();if(p.isEmpty()||enteredPin.length()!=4){toast("Enter the Bingwa account phone number and 4-digit PIN");return;}b.setEnabled(false);b.setText("Signing in…");io.execute(()->{try{JSONObject o=api.login(p,enteredPin);SecureAccountStore.Account a=new SecureAccountStore.Account(o.optString("phone",p),o.optString("token",""),o.optString("controllerSessionId",""));if(a.token.isEmpty())throw new IllegalStateException("Controller login did not return a session token");store.save(a);runOnUiThread(this::openDashboard);}catch(Throwable e){runOnUiThread(()->{b.setEnabled(true);b.setText("Sign in and add account");toast(msg(e));});}});}
  /**
   * finish removes this screen from the back stack, so Back from the dashboard does not return
   * here.
   */
  private void openDashboard(){startActivity(new Intent(this,DashboardActivity.class));finish();}
}
