package com.ralrovo.controller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every screen: the selected account, the server client, background executors, the cached
 * state of the account and the command round trip to the main phone.
 */
public abstract class BaseActivity extends Activity {
  private static final ExecutorService IO=Executors.newCachedThreadPool(BaseActivity::daemon),COMMAND_IO=Executors.newCachedThreadPool(BaseActivity::daemon);
  final ExecutorService io=IO,commandIo=COMMAND_IO;
  SecureAccountStore store;
  /** The selected account, or null when none is saved or selected. */
  SecureAccountStore.Account account;
  ControllerApi api;

  @Override protected void onCreate(Bundle b){super.onCreate(b);store=new SecureAccountStore(this);account=store.selected();api=new ControllerApi(getString(R.string.api_base_url));}

  /** Safe from any thread. */
  void toast(String text){runOnUiThread(()->Toast.makeText(this,text,Toast.LENGTH_SHORT).show());}
  /** The server's error text when it sent one, else the error's own message or type. */
  String msg(Throwable e){String m=e==null?null:e.getMessage();return m==null||m.trim().isEmpty()?(e==null?"Unknown error":e.getClass().getSimpleName()):m;}

  StateCache.Entry stateEntry(){return account==null?null:StateCache.get(account.phone);}
  JSONObject state(){StateCache.Entry e=stateEntry();return e==null?new JSONObject():e.state;}
  private FullCache.Entry full(){return account==null?null:FullCache.get(account.phone);}
  JSONArray table(String name){FullCache.Entry f=full();return f==null?new JSONArray():f.table(name);}
  JSONObject prefs(){FullCache.Entry f=full();return f==null?new JSONObject():f.preferences;}

  /**
   * Fetches the live state (from revision 0 when forced or nothing is cached) and, when forced, the
   * full snapshot. done runs on the UI thread afterwards, also after a failed fetch so cached data
   * is drawn, unless the screen is finishing.
   */
  void refreshRemote(boolean force,Runnable done){SecureAccountStore.Account a=account;if(a==null)return;io.execute(()->{try{StateCache.Entry e=StateCache.get(a.phone);StateCache.put(a.phone,api.state(a,force||e==null?0:e.revision));if(force)FullCache.put(a.phone,api.full(a));}catch(Throwable ignored){}if(done!=null)runOnUiThread(()->{if(!isFinishing())done.run();});});}

  /**
   * Posts the command and waits for the main phone's answer. On success the state is refreshed,
   * okMessage shown and onDone run on the UI thread; on failure or time-out only the message is
   * shown.
   */
  void sendCommand(String type,JSONObject payload,String okMessage,Runnable onDone){SecureAccountStore.Account a=account;if(a==null)return;commandIo.execute(()->{try{JSONObject r=awaitCommand(api.command(a,type,payload).optString("commandId",""),20000);
    if(r==null||!"COMPLETED".equals(r.optString("status"))){toast(commandMessage(r,r==null?"The main phone did not answer in time":"The main phone could not complete the command"));return;}
    try{StateCache.put(a.phone,api.state(a,0));}catch(Throwable ignored){}toast(okMessage);if(onDone!=null)runOnUiThread(()->{if(!isFinishing())onDone.run();});}catch(Throwable e){toast(msg(e));}});}

  /** Polls the command until it is COMPLETED or FAILED; null when the time is up first. */
  JSONObject awaitCommand(String commandId,long timeoutMs)throws Exception{long end=System.currentTimeMillis()+timeoutMs;do{JSONObject s=api.commandStatus(account,commandId);String status=s.optString("status");if("COMPLETED".equals(status)||"FAILED".equals(status))return s;Thread.sleep(400);}while(System.currentTimeMillis()<end);return null;}

  String commandMessage(JSONObject completed,String fallback){String m=completed==null?"":completed.optString("message","").trim();return m.isEmpty()?fallback:m;}

  private static Thread daemon(Runnable r){Thread t=new Thread(r,"controller-io");t.setDaemon(true);return t;}
}
