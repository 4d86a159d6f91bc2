/*
 * A screen that sends airtime transfers and manages saved favorite numbers by issuing commands for
 * the main phone instead of acting locally. send, saveFavorite and each favorite's Delete build a
 * JSON payload and pass it to sendCommand, and their callbacks call refreshRemote with
 * renderLists. renderLists rebuilds both lists from the sambaza_favorites and sambaza_transfers
 * tables read through table(). The selected SIM lives in simSlot and is read only when a transfer
 * is sent.
 */
package com.ralrovo.controller;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SambazaActivity extends BaseActivity {
    private EditText number;
    private EditText amount;
    private EditText favoriteName;
    private Button sim1;
    private Button sim2;
    private LinearLayout favorites;
    private LinearLayout history;
    /**
     * Holds only 1 or 2. selectSim enforces this, and build selects 1 so that a SIM button is
     * marked from the start.
     */
    private int simSlot=1;

    @Override protected void onCreate(Bundle save){
        super.onCreate(save);
        // Without an account the screen closes before any views are built. renderLists returns
        // early when its lists are still null.
        if(account==null){finish();return;}
        build();
    }

    @Override protected void onResume(){
        super.onResume();
        // Each return to the screen refreshes remote data and then redraws both lists.
        refreshRemote(true,this::renderLists);
    }

    private void build(){
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfff5f7f6);
        Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this,"Sambaza credit"),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
        ScrollView scroll=new ScrollView(this);
        LinearLayout form=new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this,10),0,Ui.dp(this,10),Ui.dp(this,18));
        addHeading(form,"Send airtime silently",
                "Uses *140*amount*number# on the selected SIM of the main Bingwa phone. A transfer with an uncertain response is never retried automatically.");
        number=Ui.edit(this,"Safaricom number");
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(number,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));
        amount=Ui.edit(this,"Amount (KSh 5–10,000)");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(amount,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));

        LinearLayout sim=Ui.row(this);
        sim1=Ui.secondaryButton(this,"SIM 1");
        sim2=Ui.secondaryButton(this,"SIM 2");
        sim1.setOnClickListener(v->selectSim(1));
        sim2.setOnClickListener(v->selectSim(2));
        sim.addView(sim1,new LinearLayout.LayoutParams(0,Ui.dp(this,42),1f));
        LinearLayout.LayoutParams right=
                new LinearLayout.LayoutParams(0,Ui.dp(this,42),1f);
        right.setMargins(Ui.dp(this,6),0,0,0);
        sim.addView(sim2,right);
        Ui.addMargin(sim,0,7,0,0);
        form.addView(sim);
        // Marks SIM 1 at start, in line with the field's initial value.
        selectSim(1);

        Button send=Ui.button(this,"Send Sambaza credit");
        send.setOnClickListener(v->send());
        Ui.addMargin(send,0,8,0,0);
        form.addView(send,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));

        addHeading(form,"Favorite numbers",
                "Save a number once, then select it for future transfers.");
        LinearLayout favRow=Ui.row(this);
        favoriteName=Ui.edit(this,"Favorite name");
        favRow.addView(favoriteName,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1f));
        Button save=Ui.secondaryButton(this,"Save current no.");
        save.setOnClickListener(v->saveFavorite());
        LinearLayout.LayoutParams saveParams=
                new LinearLayout.LayoutParams(Ui.dp(this,125),Ui.dp(this,44));
        saveParams.setMargins(Ui.dp(this,6),0,0,0);
        favRow.addView(save,saveParams);
        form.addView(favRow);
        favorites=new LinearLayout(this);
        favorites.setOrientation(LinearLayout.VERTICAL);
        form.addView(favorites);

        addHeading(form,"Recent Sambaza activity",
                "Review means the carrier response was uncertain; confirm the airtime balance before sending again.");
        history=new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        form.addView(history);
        scroll.addView(form);
        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
        setContentView(root);
        // Draws once right away from the current table data. onResume draws again after its
        // refresh.
        renderLists();
    }

    private void selectSim(int slot){
        // Any slot other than 2 is treated as SIM 1.
        simSlot=slot==2?2:1;
        Ui.markSelected(simSlot==2?sim2:sim1);
    }

    private void send(){
        // An amount that cannot be parsed leaves value at 0, so the range check below rejects it
        // with the amount message. The number is checked only for being empty, not for its format.
        int value=0;
        try{value=Integer.parseInt(amount.getText().toString().trim());}
        catch(Exception ignored){}
        String target=number.getText().toString().trim();
        if(target.isEmpty()){toast("Enter a valid Kenyan mobile number");return;}
        // The range is inclusive: 5 and 10,000 pass, while 4 and 10,001 are rejected.
        if(value<5||value>10_000){
            toast("Enter an amount from KSh 5 to KSh 10,000");
            return;
        }
        try{
            JSONObject payload=new JSONObject();
            payload.put("number",target);
            payload.put("amount",value);
            payload.put("simSlot",simSlot);
            // Only the amount is cleared. The number and SIM choice stay for another transfer.
            amount.setText("");
            sendCommand("SAMBAZA_SEND",payload,"Sambaza queued on the main phone",
                    ()->refreshRemote(true,this::renderLists));
        }catch(Exception ignored){toast("Could not prepare Sambaza transfer");}
    }

    private void saveFavorite(){
        // Saves whatever is currently in the number field. An empty favorite name is still sent,
        // because only the number is required.
        String target=number.getText().toString().trim();
        if(target.isEmpty()){
            toast("Enter the favorite phone number first");
            return;
        }
        try{
            JSONObject payload=new JSONObject();
            payload.put("name",favoriteName.getText().toString().trim());
            payload.put("number",target);
            sendCommand("SAMBAZA_SAVE_FAVORITE",payload,"Favorite saved",()->{
                // The name field is cleared only inside the command callback, not when the command
                // is issued.
                favoriteName.setText("");
                refreshRemote(true,this::renderLists);
            });
        }catch(Exception ignored){toast("Could not save favorite");}
    }

    private void renderLists(){
        if(favorites==null||history==null)return;
        favorites.removeAllViews();
        JSONArray saved=table("sambaza_favorites");
        if(saved.length()==0)
            favorites.addView(Ui.text(this,"No favorite numbers saved.",11,false));
        // Null entries are skipped. Select copies that favorite's number into the transfer field,
        // and Delete sends the row id as favoriteId; the id is 0 when the row has none.
        for(int index=0;index<saved.length();index++){
            JSONObject row=saved.optJSONObject(index);
            if(row==null)continue;
            LinearLayout card=Ui.card(this);
            String target=row.optString("number","");
            card.addView(Ui.text(this,row.optString("name","")+" • "+target,11,true));
            LinearLayout actions=Ui.row(this);
            Button select=Ui.secondaryButton(this,"Select");
            select.setOnClickListener(v->number.setText(target));
            actions.addView(select,new LinearLayout.LayoutParams(0,Ui.dp(this,34),1f));
            Button delete=Ui.dangerButton(this,"Delete");
            final long id=row.optLong("id");
            delete.setOnClickListener(v->{
                JSONObject payload=new JSONObject();
                try{payload.put("favoriteId",id);}catch(Exception ignored){}
                sendCommand("SAMBAZA_DELETE_FAVORITE",payload,"Favorite deleted",
                        ()->refreshRemote(true,this::renderLists));
            });
            LinearLayout.LayoutParams deleteParams=
                    new LinearLayout.LayoutParams(0,Ui.dp(this,34),1f);
            deleteParams.setMargins(Ui.dp(this,6),0,0,0);
            actions.addView(delete,deleteParams);
            card.addView(actions);
            Ui.addMargin(card,0,5,0,0);
            favorites.addView(card);
        }

        history.removeAllViews();
        JSONArray rows=table("sambaza_transfers");
        if(rows.length()==0)
            history.addView(Ui.text(this,"No Sambaza transfers yet.",11,false));
        // Newest transfers first, at most 20 shown.
        for(int index=rows.length()-1,shown=0;index>=0&&shown<20;index--){
            // shown counts only cards actually added, so null entries do not use up the limit of
            // 20.
            JSONObject transfer=rows.optJSONObject(index);
            if(transfer==null)continue;
            String status=transfer.optString("status","");
            LinearLayout card=Ui.card(this);
            TextView title=Ui.text(this,"KSh "+transfer.optInt("amount",0)+" → "+
                    transfer.optString("number","")+" • "+status,11,true);
            title.setTextColor(statusColor(status));
            card.addView(title);
            // sim_slot defaults to 1 when missing, and a missing created_at shows as "Not
            // available".
            card.addView(Ui.text(this,"SIM "+transfer.optInt("sim_slot",1)+" • "+
                    RemoteTransactionDetailDialog.displayWithRelative(
                            transfer.optLong("created_at",0L)),10,false));
            String response=transfer.optString("response","");
            card.addView(Ui.text(this,response,10,false));
            Ui.addMargin(card,0,5,0,0);
            history.addView(card);
            shown++;
        }
    }

    /**
     * The check ignores case: SUCCESS is green and FAILED is red. Any other status, including an
     * empty one, gets the amber color.
     */
    private static int statusColor(String status){
        if("SUCCESS".equalsIgnoreCase(status))return 0xff0b6b3a;
        if("FAILED".equalsIgnoreCase(status))return 0xffb3261e;
        return 0xff8a5a00;
    }

    /**
     * Adds a colored heading with a top margin and a smaller subtitle beneath it, and is called
     * once for each section of the form.
     */
    private void addHeading(LinearLayout root,String title,String subtitle){
        TextView heading=Ui.text(this,title,15,true);
        heading.setTextColor(0xff0b6b3a);
        Ui.addMargin(heading,0,12,0,0);
        root.addView(heading);
        root.addView(Ui.text(this,subtitle,10,false));
    }
}
