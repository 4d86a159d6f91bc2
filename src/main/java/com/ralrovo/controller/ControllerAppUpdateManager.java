/*
 * Fetches the server's update record on the shared io pool, compares its versionCode with the
 * installed one and, back on the UI thread, either toasts that the app is current or shows a
 * dialog whose Download button opens the given URL. For example latest 12 over installed 11 with a
 * URL offers the update; any failure is toasted.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Asks the server for the newest controller version and offers it when it is newer than this one. */
final class ControllerAppUpdateManager {
  private ControllerAppUpdateManager(){}

  @SuppressWarnings("deprecation")
  static void checkNow(BaseActivity a,SecureAccountStore.Account account){if(account==null)return;a.io.execute(()->{try{JSONObject u=a.api.appUpdate(account);long latest=u.optLong("versionCode",0),installed=a.getPackageManager().getPackageInfo(a.getPackageName(),0).versionCode;String url=u.optString("url","");
    a.runOnUiThread(()->{if(a.isFinishing())return;if(latest<=installed||url.isEmpty()){a.toast("RalroVo Controller is up to date");return;}
      new AlertDialog.Builder(a).setTitle("Update available").setMessage("Version "+u.optString("versionName",String.valueOf(latest))+" of RalroVo Controller is available.").setNegativeButton("Later",null).setPositiveButton("Download",(d,w)->a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)))).show();});
  }catch(Throwable e){a.toast("Could not check for updates: "+a.msg(e));}});}
}
