/*
 * Fetches one route's calibration from the main phone and shows it as a highlighted menu. onCreate
 * reads offer_id and route from the intent, builds the frame and calls loadLatest. loadLatest
 * shows a loading line, sends GET_ROUTE_TRAINING on commandIo, waits up to 20000 for the reply and
 * hands the calibration object to render on the UI thread. render either shows a failure line or
 * retitles the screen and fills a selectable text box.
 */
package com.ralrovo.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class TrainingViewerActivity extends BaseActivity{

    /**
     * root is kept so render can swap its first child, the top bar; body holds the scrolling
     * content.
     */
    private LinearLayout root,body;

    @Override
    protected void onCreate(Bundle b){
        super.onCreate(b);
        if(account==null){finish();return;}

        // Missing extras default to 0, and those zeros are sent unchanged in the payload.
        long offerId=getIntent().getLongExtra("offer_id",0L);
        int route=getIntent().getIntExtra("route",0);

        root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfff5f7f6);
        Ui.keepAboveNavigationBar(root);

        root.addView(Ui.topBar(this,"Highlighted calibrated menu"),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50)));

        ScrollView scroll=new ScrollView(this);
        body=new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,14));
        scroll.addView(body);

        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);

        loadLatest(offerId,route);
    }

    private void loadLatest(long offerId,int route){
        body.removeAllViews();
        body.addView(Ui.text(this,"Loading calibrated menu…",13,false));

        // The command and the wait run on commandIo, off the UI thread; view changes are posted
        // back through runOnUiThread.
        commandIo.execute(()->{
            JSONObject calibration=null;
            try{
                JSONObject payload=new JSONObject();
                payload.put("offerId",offerId);
                payload.put("route",route);
                JSONObject command=api.command(account,"GET_ROUTE_TRAINING",payload);
                JSONObject result=awaitCommand(command.optString("commandId",""),20000);
                // A null reply, a missing result object or a missing calibration each leave
                // calibration null.
                JSONObject data=result==null?null:result.optJSONObject("result");
                calibration=data==null?null:data.optJSONObject("calibration");
            }catch(Throwable ignored){}

            // Needed because calibration is reassigned inside the try, so the lambda cannot
            // capture it directly.
            final JSONObject loaded=calibration;
            runOnUiThread(()->render(loaded));
        });
    }

    private void render(JSONObject calibration){
        body.removeAllViews();

        if(calibration==null){
            body.addView(Ui.text(this,
                    "The calibrated menu could not be loaded from the main phone.",
                    13,false));
            return;
        }

        String offerName=calibration.optString("offerName","Offer");
        String routeCode=calibration.optString("routeCode","");
        String snapshots=calibration.optString("snapshots","");
        boolean trained=calibration.optBoolean("trained",false);

        // Replace the top bar so the title includes the offer name.
        root.removeViewAt(0);
        // Inserting at index 0 keeps the new bar above the scroll view at the same 50dp height.
        root.addView(Ui.topBar(this,"Highlighted calibrated menu — "+offerName),
                0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50)));

        // With blank snapshots the text depends on trained: trained gives the no-snapshot line and
        // untrained the not-calibrated line. With snapshots present it starts blank and is filled
        // below.
        String content=snapshots.trim().isEmpty()
                ? (trained?"No menu snapshot stored.":"This route is not verified/calibrated yet.")
                :"";
        TextView details=Ui.text(this,content,13,false);
        details.setTextIsSelectable(true);
        details.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12));
        details.setBackground(Ui.round(Color.WHITE,Ui.dp(this,10),0xffd7e0da,Ui.dp(this,1)));

        if(!snapshots.trim().isEmpty()){
            details.setText(CalibratedMenuRenderer.render(snapshots,routeCode));
        }

        body.addView(details);
    }
}
