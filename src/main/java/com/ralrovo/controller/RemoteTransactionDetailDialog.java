/*
 * Builds and shows a scrollable detail dialog for one remote transaction held as a JSON row, and
 * provides static helpers that read such rows. show lays out the content in this order: amount and
 * status, customer, received time, phone numbers with copy buttons, the stored M-Pesa and
 * confirmation texts, the reason, and any scheduled retry. It ends with Retry and Delete actions,
 * and each asks for confirmation before passing a command to the activity's sendCommand. The read
 * helpers try a camelCase key first and fall back to a snake_case key, so rows in either shape
 * render the same. SambazaActivity also uses displayWithRelative for its own timestamps.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class RemoteTransactionDetailDialog {
    private RemoteTransactionDetailDialog(){}

    /**
     * Shortcut with no dismiss callback. refresh may be null; then Retry and Delete only close the
     * dialog in their sendCommand callback.
     */
    static void show(BaseActivity activity, JSONObject t, Runnable refresh){
        show(activity,t,refresh,null);
    }

    static void show(BaseActivity activity,JSONObject t,Runnable refresh,
                     Runnable afterDismiss){
        // When there is nothing to show, afterDismiss still runs, so a caller that relies on it is
        // called even though no dialog appears.
        if(activity==null||t==null){
            if(afterDismiss!=null)afterDismiss.run();
            return;
        }
        ScrollView scroll=new ScrollView(activity);
        LinearLayout root=new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(activity,16),Ui.dp(activity,8),Ui.dp(activity,16),Ui.dp(activity,10));
        scroll.addView(root);
        // status comes back upper-cased. It is reused for the status badge, the confirmation
        // label, the fallback texts, the reason, the retry section and canRetry.
        String status=status(t);
        long received=time(t);

        LinearLayout top=Ui.row(activity);
        // A missing or non-numeric amount shows as KSh 0. money drops the decimals for whole
        // amounts, so 250.0 shows as KSh 250.
        TextView amount=Ui.text(activity,"KSh "+money(t.optDouble("amount",0.0)),17,true);
        top.addView(amount,new LinearLayout.LayoutParams(0,Ui.dp(activity,40),1f));
        top.addView(Ui.status(activity,status),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(activity,30)));
        root.addView(top);

        addLabel(root,"Customer");
        root.addView(value(activity,name(t)));

        addLabel(root,"Transaction received");
        root.addView(value(activity,displayWithRelative(received)));

        addLabel(root,"Customer phone number");
        LinearLayout numberRow=Ui.row(activity);
        String recipient=recipient(t);
        // recipient falls back to the payer number. The row reads "Not available", and Copy is
        // disabled, only when both numbers are empty.
        TextView number=value(activity,recipient.isEmpty()?"Not available":recipient);
        number.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
        numberRow.addView(number,new LinearLayout.LayoutParams(0,Ui.dp(activity,42),1f));
        Button copy=Ui.secondaryButton(activity,"Copy");
        copy.setEnabled(!recipient.isEmpty());
        copy.setOnClickListener(v->copy(activity,recipient));
        numberRow.addView(copy,new LinearLayout.LayoutParams(Ui.dp(activity,76),Ui.dp(activity,36)));
        root.addView(numberRow);

        String payer=field(t,"payerNumber","payer_number");
        String recipientNumber=field(t,"recipientNumber","recipient_number");
        // The sender row appears only when both numbers are present and differ. When
        // recipientNumber is empty, the row above already shows the payer number, so it is not
        // repeated here.
        if(!payer.isEmpty()&&!recipientNumber.isEmpty()&&!payer.equals(recipientNumber)){
            addLabel(root,"M-Pesa sender number");
            LinearLayout payerRow=Ui.row(activity);
            TextView payerValue=value(activity,payer);
            payerValue.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
            payerRow.addView(payerValue,new LinearLayout.LayoutParams(0,Ui.dp(activity,42),1f));
            Button copyPayer=Ui.secondaryButton(activity,"Copy");
            copyPayer.setOnClickListener(v->copy(activity,payer));
            payerRow.addView(copyPayer,new LinearLayout.LayoutParams(Ui.dp(activity,76),Ui.dp(activity,36)));
            root.addView(payerRow);
        }

        addLabel(root,"M-Pesa message received");
        root.addView(messageBox(activity,empty(field(t,"mpesaMessage","mpesa_message"),
                "M-Pesa message not stored.")));

        addLabel(root,"ERROR".equals(status)?"Safaricom / USSD error message":
                "Safaricom purchase confirmation");
        // Used only when no confirmation text is stored, and chosen by status. For example,
        // SUBMITTED with an empty confirmationMessage shows the waiting-for-SMS text, and any
        // status not listed gets the generic not-received text.
        String fallbackConfirmation="SUBMITTED".equals(status)?
                "USSD submitted. Waiting for Safaricom confirmation SMS.":
                "UNCONFIRMED".equals(status)?
                        "No definitive Safaricom success or failure was received before the confirmation safety timeout.":
                        "ERROR".equals(status)?
                        "Safaricom returned an error, but the carrier text was not available.":
                        "Confirmation has not been received yet.";
        root.addView(messageBox(activity,empty(field(t,"confirmationMessage","confirmation_message"),
                fallbackConfirmation)));

        addLabel(root,"Transaction result / reason");
        // Both key arguments are "reason", so the fallback lookup reads the same key again.
        String reason=field(t,"reason","reason");
        if(reason.isEmpty())reason="SUCCESS".equals(status)?
                "Purchase confirmed successfully.":"No additional reason recorded.";
        root.addView(messageBox(activity,reason));

        // longField returns 0 when neither key is present, and then the retry section is skipped
        // even for a RETRY_WAIT row.
        long nextAttempt=longField(t,"processAfter","process_after");
        if("RETRY_WAIT".equals(status)&&nextAttempt>0L){
            addLabel(root,"Automatic retry");
            // The attempt number shows as 0 when neither retry-count key is present.
            int retry=intField(t,"failureRetryCount","failure_retry_count");
            root.addView(value(activity,"Attempt "+retry+" is scheduled "+
                    displayWithRelative(nextAttempt)));
        }

        LinearLayout actionRow=Ui.row(activity);
        Ui.addMargin(actionRow,0,12,0,0);
        // A one-element array lets the Retry and Delete lambdas, which are created before the
        // dialog exists, reach the dialog later to dismiss it.
        AlertDialog[] out=new AlertDialog[1];
        Button retry=null;
        // Retry is offered only when canRetry allows the status. For example, FAILED or ERROR
        // qualify, but SUBMITTED and RETRY_WAIT do not.
        if(canRetry(status)){
            retry=Ui.secondaryButton(activity,"↻ Retry");
            retry.setContentDescription("Retry this transaction");
            actionRow.addView(retry,new LinearLayout.LayoutParams(
                    0,Ui.dp(activity,40),1f));
        }
        Button delete=Ui.dangerButton(activity,"✕ Delete");
        delete.setContentDescription("Delete this transaction");
        LinearLayout.LayoutParams deleteParams=
                new LinearLayout.LayoutParams(0,Ui.dp(activity,40),1f);
        // Delete gets a left gap only when a Retry button sits before it. Otherwise it fills the
        // row alone.
        if(actionRow.getChildCount()>0){
            deleteParams.setMargins(Ui.dp(activity,6),0,0,0);
        }
        actionRow.addView(delete,deleteParams);
        root.addView(actionRow);

        // Close has no listener, so it simply dismisses the dialog, which still fires the dismiss
        // listener set below.
        out[0]=new AlertDialog.Builder(activity)
                .setTitle(name(t)+" — KSh "+money(t.optDouble("amount",0.0)))
                .setView(scroll)
                .setPositiveButton("Close",null)
                .create();
        if(retry!=null){
            // Confirmation opens as a second dialog. The detail dialog stays open until the
            // sendCommand callback dismisses it and runs refresh.
            retry.setOnClickListener(ignored->new AlertDialog.Builder(activity)
                    .setTitle("Retry transaction?")
                    .setMessage("Retry only after confirming Safaricom did not already complete the purchase. If Bingwa automation is OFF, switch it ON first.")
                    .setNegativeButton("Cancel",null)
                    .setPositiveButton("Retry",(d,w2)->{
                        JSONObject payload=new JSONObject();
                        // The id is read with optLong, which yields 0 when the row has no id.
                        try{payload.put("transactionId",t.optLong("id"));}
                        catch(Exception ignoredJson){}
                        activity.sendCommand("RETRY_TRANSACTION",payload,"Retry command sent",
                                ()->{
                                    out[0].dismiss();
                                    if(refresh!=null)refresh.run();
                                });
                    })
                    .show());
        }
        delete.setOnClickListener(ignored->new AlertDialog.Builder(activity)
                .setTitle("Delete transaction?")
                .setMessage("This removes this transaction from the main Bingwa Express history. This action cannot be undone.")
                .setNegativeButton("Cancel",null)
                .setPositiveButton("Delete",(d,w2)->{
                    JSONObject payload=new JSONObject();
                    try{payload.put("transactionId",t.optLong("id"));}
                    catch(Exception ignoredJson){}
                    activity.sendCommand("DELETE_TRANSACTION",payload,"Delete command sent",
                            ()->{
                                out[0].dismiss();
                                if(refresh!=null)refresh.run();
                            });
                })
                .show());
        // The listener is set before show, so closing by Close, by back, or from a command
        // callback all reach afterDismiss.
        if(afterDismiss!=null)out[0].setOnDismissListener(ignored->afterDismiss.run());
        out[0].show();
    }

    /**
     * Adds a colored caption above the value that follows it. The top and bottom margins separate
     * one section from the next.
     */
    private static void addLabel(LinearLayout parent,String label){
        TextView view=Ui.text(parent.getContext(),label,11,true);
        view.setTextColor(0xff52635a);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,Ui.dp(parent.getContext(),9),0,Ui.dp(parent.getContext(),2));
        parent.addView(view,params);
    }

    private static TextView value(Context context,String value){
        TextView view=Ui.text(context,value,13,true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Used for the longer carrier and reason texts: aligned to the top start, padded, and drawn on
     * a bordered background.
     */
    private static TextView messageBox(Context ctx,String text){
        TextView view=Ui.text(ctx,text,12,false);
        view.setTextIsSelectable(false);
        view.setGravity(Gravity.START|Gravity.TOP);
        view.setPadding(Ui.dp(ctx,9),Ui.dp(ctx,8),Ui.dp(ctx,9),Ui.dp(ctx,8));
        view.setBackground(Ui.round(0xfff4f7f5,Ui.dp(ctx,8),0xffd7e0da,Ui.dp(ctx,1)));
        return view;
    }

    /**
     * Empty or null values return early without a toast. The clip label reads "Customer phone
     * number" even when the sender number is copied.
     */
    private static void copy(Context ctx,String value){
        if(value==null||value.isEmpty())return;
        ClipboardManager manager=(ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if(manager!=null){
            manager.setPrimaryClip(ClipData.newPlainText("Customer phone number",value));
        }
        SilentToast.makeText(ctx,"Phone number copied",Toast.LENGTH_SHORT).show();
    }

    /**
     * Works by exclusion: any status outside the eight listed, including empty, null or unknown
     * ones, allows a retry. Case is normalized, so "failed" and "FAILED" both return true.
     */
    static boolean canRetry(String status){
        String normalized=status==null?"":status.toUpperCase(Locale.ROOT);
        return !"SUCCESS".equals(normalized)&&!"QUEUED".equals(normalized)&&
                !"PROCESSING".equals(normalized)&&!"SUBMITTED".equals(normalized)&&
                !"RETRY_WAIT".equals(normalized)&&!"INVALID".equals(normalized)&&
                !"UNCONFIRMED".equals(normalized)&&!"COMBINED".equals(normalized);
    }

    /**
     * A missing status becomes an empty string, and canRetry treats that as retryable.
     */
    static String status(JSONObject row){
        return row.optString("status","").toUpperCase(Locale.ROOT);
    }

    /**
     * Used both in the dialog title and in the Customer row, so a missing name shows as "Customer"
     * in both places.
     */
    static String name(JSONObject row){
        String name=field(row,"payerName","payer_name");
        return name.isEmpty()?"Customer":name;
    }

    static String recipient(JSONObject row){
        String number=field(row,"recipientNumber","recipient_number");
        return number.isEmpty()?field(row,"payerNumber","payer_number"):number;
    }

    /**
     * Prefers createdAt or created_at. A value of zero or less falls back to history_sort_at, and
     * then to 0, which displayWithRelative shows as "Not available".
     */
    static long time(JSONObject row){
        long value=longField(row,"createdAt","created_at");
        return value>0L?value:row.optLong("history_sort_at",0L);
    }

    /**
     * An empty primary value counts as missing. For example, {"payerName":"","payer_name":"A1"}
     * yields A1, and when both are absent the result is an empty string, never null.
     */
    static String field(JSONObject row,String primary,String legacy){
        String value=row.optString(primary,"");
        return value.isEmpty()?row.optString(legacy,""):value;
    }

    // Long.MIN_VALUE marks a missing primary key so the legacy key is consulted.
    static long longField(JSONObject row,String primary,String legacy){
        long value=row.optLong(primary,Long.MIN_VALUE);
        return value==Long.MIN_VALUE?row.optLong(legacy,0L):value;
    }

    /**
     * Uses the same sentinel scheme as longField with Integer.MIN_VALUE, and returns 0 when both
     * keys are absent.
     */
    static int intField(JSONObject row,String primary,String legacy){
        int value=row.optInt(primary,Integer.MIN_VALUE);
        return value==Integer.MIN_VALUE?row.optInt(legacy,0):value;
    }

    /**
     * Amounts within 0.001 of a whole number print without decimals. For example, 150.0004 gives
     * 150, while 150.5 gives 150.50. Locale.US keeps the decimal point whatever the device locale.
     */
    static String money(double amount){
        if(Math.abs(amount-Math.rint(amount))<0.001){
            return String.valueOf((long)Math.rint(amount));
        }
        return String.format(Locale.US,"%.2f",amount);
    }

    static String displayWithRelative(long time){
        if(time<=0L)return "Not available";
        // A future timestamp (a scheduled retry) reads "in ..."; under a minute either way, such
        // as clock skew, reads "just now".
        long age=System.currentTimeMillis()-time;
        String ahead=age<0L?"in ":"",ago=age<0L?"":" ago";
        age=Math.abs(age);
        String relative;
        // Integer division truncates. For example, an age of 5,400,000 ms (90 minutes) is under a
        // day, and 5,400,000/3,600,000 gives "1 hour ago". A retry 2.5 days ahead reads "in 2
        // days".
        if(age<60_000L)relative="just now";
        else if(age<3_600_000L){
            long minutes=age/60_000L;
            relative=ahead+minutes+(minutes==1L?" minute":" minutes")+ago;
        }else if(age<86_400_000L){
            long hours=age/3_600_000L;
            relative=ahead+hours+(hours==1L?" hour":" hours")+ago;
        }else{
            long days=age/86_400_000L;
            relative=ahead+days+(days==1L?" day":" days")+ago;
        }
        // The absolute part uses the device locale's medium date and short time. The relative part
        // follows it after a bullet separator.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT)
                .format(new Date(time))+"  •  "+relative;
    }

    /**
     * Returns the trimmed value. A null or whitespace-only value gives the fallback instead.
     */
    private static String empty(String value,String fallback){
        return value==null||value.trim().isEmpty()?fallback:value.trim();
    }
}
