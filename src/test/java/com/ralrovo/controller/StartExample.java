package com.ralrovo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the launcher activity that the manifest names in its host, Robolectric, against
 * the server stand-in, and prints what its screen shows. Not a test: run it with
 * mvn -q test -Dtest=StartExample
 */
public class StartExample extends Harness {
  @Test public void start() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    idle();
    System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + texts(root(a)));
  }
}
