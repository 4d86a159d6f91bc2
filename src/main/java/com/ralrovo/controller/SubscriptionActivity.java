/*
 * Shows a subscription screen. build creates the fixed frame once, and render refills the
 * scrolling body from the JSON that state() returns. render runs on every resume and again from
 * the refreshRemote and sendCommand callbacks. Each plan card opens a confirmation dialog, then a
 * SIM picker, then a final confirm, and only that last step calls subscribe. subscribe packs the
 * plan id and SIM slot into a SUBSCRIBE command.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class SubscriptionActivity extends BaseActivity {
    /**
     * Holds the rebuilt plan cards; it stays null until build runs, and render checks for that.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b){super.onCreate(b); if(account==null){finish();return;} build();}
    /**
     * Draws the current state at once, then passes render to refreshRemote as the callback so the
     * screen redraws when it completes.
     */
    @Override protected void onResume(){super.onResume(); render(); refreshRemote(false, this::render);}

    private void build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xfff5f7f6);Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this,"Subscription"),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
        ScrollView scroll=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,22));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(root);
    }

    private void render(){
        if(body==null)return;
        // Clearing every view first means repeated calls replace the header and cards instead of
        // stacking duplicates.
        JSONObject s=state();body.removeAllViews();
        boolean active=s.optBoolean("subscriptionActive",false);
        boolean accessActive=s.optBoolean("freeAccessActive",false);
        // A present accessAllowed key wins even when false. Only when it is absent does access
        // fall back to either flag, so subscriptionActive false with freeAccessActive true gives
        // true.
        boolean canUseAutomation=s.has("accessAllowed")?s.optBoolean("accessAllowed",false):(active||accessActive);
        long expires=s.optLong("subscriptionExpiresAt",0);
        long freeUntil=s.optLong("freeAccessUntil",0);
        // Free access is checked before the paid subscription, so when both are active the header
        // shows the free-access end time.
        String status=accessActive?"Free access active until "+format(freeUntil):(active?"Subscription: Active until "+format(expires):"Subscription: Inactive");
        TextView h=Ui.text(this,status,14,true);h.setTextColor(canUseAutomation?0xff087a38:0xffb02a2a);body.addView(h);
        body.addView(Ui.text(this,"Choose a package. The main Bingwa Express phone will ask for the SIM and perform the airtime payment using the existing subscription routine.",11,false));
        body.addView(Ui.text(this,"Remote subscription requires both phones to be online. Offline subscription remains available directly on the main Bingwa phone.",10,false));
        addPlan("daily","Daily",20,s.optString("subscriptionPlan",""));
        addPlan("weekly","Weekly",100,s.optString("subscriptionPlan",""));
        addPlan("monthly","Monthly",300,s.optString("subscriptionPlan",""));
    }

    private void addPlan(String id,String label,int price,String active){
        LinearLayout card=Ui.card(this);Ui.addMargin(card,0,10,0,0);card.addView(Ui.text(this,label+" — KSh "+price,15,true));
        // Reads Active only when this card's id matches the stored plan and subscriptionActive is
        // true; a matching plan on an inactive subscription shows Subscribe.
        Button buy=Ui.button(this,id.equals(active)&&state().optBoolean("subscriptionActive",false)?"Active":"Subscribe");
        buy.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(label+" subscription").setMessage("Are you ready to pay KSh "+price+" by airtime on the main Bingwa phone?").setNegativeButton("Cancel",null).setPositiveButton("Yes",(d,w)->chooseSim(id,label,price)).show());
        Ui.addMargin(buy,0,7,0,0);card.addView(buy,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,42)));body.addView(card);
    }

    private void chooseSim(String id,String label,int price){
        // List index 1 maps to slot 2 and any other index to slot 1, so the slot sent is 1-based.
        new AlertDialog.Builder(this).setTitle("Select SIM to pay").setItems(new String[]{"SIM 1","SIM 2"},(d,w)->{int slot=w==1?2:1;new AlertDialog.Builder(this).setTitle("Confirm payment").setMessage("Pay KSh "+price+" for "+label+" using SIM "+slot+" on the main phone?").setNegativeButton("Cancel",null).setPositiveButton("Confirm",(x,y)->subscribe(id,slot)).show();}).show();
    }

    private void subscribe(String plan,int slot){
        JSONObject p=new JSONObject();try{p.put("plan",plan).put("simSlot",slot);}catch(Exception ignored){}
        // render is the completion callback, so the header and buttons are redrawn after the
        // command is sent.
        sendCommand("SUBSCRIBE",p,"Subscription payment command sent to the main phone",this::render);
    }

    /**
     * Non-positive times print as --, so a missing subscriptionExpiresAt, which defaults to 0,
     * shows --. Other epoch milliseconds are formatted in the device locale.
     */
    private static String format(long time){if(time<=0)return "--";return new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.getDefault()).format(new Date(time));}
}
