/*
 * Shows one transaction passed in as a JSON string extra and lets the user copy numbers, retry it
 * or delete it on the main phone. onCreate parses the extra and finishes when the account or the
 * parsed JSON is missing. build then lays out a centred card whose scrolling section reads each
 * field through RemoteTransactionDetailDialog helpers. Retry and delete each go through a
 * confirmation dialog and a sendCommand call whose callback sets RESULT_OK and finishes, so the
 * caller learns that an action was sent.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class TransactionDetailActivity extends BaseActivity {
    /**
     * Callers must put the transaction under this extra key. tx holds the parsed transaction for
     * build and for the retry and delete payloads.
     */
    static final String EXTRA_TRANSACTION_JSON="transaction_json"; private JSONObject tx;
    /**
     * A missing extra, an empty one and unparseable JSON all leave tx null, and the activity
     * finishes, so build never sees a null tx.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); if(account==null){finish();return;} try{String raw=getIntent()==null?"":getIntent().getStringExtra(EXTRA_TRANSACTION_JSON); tx=raw!=null&&!raw.isEmpty()?new JSONObject(raw):null;}catch(Throwable ignored){tx=null;} if(tx==null){finish();return;} build(); }
    /**
     * The scroll height is min(Ui.dp(620), screen pixels minus Ui.dp(150)), raised to at least
     * Ui.dp(300). With Ui.dp(x)=x, an 800-pixel screen gives min(620,650)=620, and a 400-pixel
     * screen gives 250, raised to 300.
     */
    private void build(){ FrameLayout root=new FrameLayout(this); root.setPadding(Ui.dp(this,18),Ui.dp(this,28),Ui.dp(this,18),Ui.dp(this,28)); LinearLayout card=Ui.card(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(Ui.dp(this,16),Ui.dp(this,13),Ui.dp(this,16),Ui.dp(this,10)); root.addView(card,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); TextView title=Ui.text(this,RemoteTransactionDetailDialog.name(tx)+" — KSh "+RemoteTransactionDetailDialog.money(tx.optDouble("amount",0)),18,false); card.addView(title,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,44))); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(false); LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); scroll.addView(c,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)); int maxDialogHeight=Math.min(Ui.dp(this,620),getResources().getDisplayMetrics().heightPixels-Ui.dp(this,150)); card.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.max(Ui.dp(this,300),maxDialogHeight)));
 // With no recipient, the row shows Not available and the Copy button is disabled.
 String s=RemoteTransactionDetailDialog.status(tx); LinearLayout status=Ui.row(this); status.addView(Ui.text(this,"KSh "+RemoteTransactionDetailDialog.money(tx.optDouble("amount",0)),17,true),new LinearLayout.LayoutParams(0,Ui.dp(this,40),1)); status.addView(Ui.status(this,s),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(this,30))); c.addView(status); addLabel(c,"Customer"); c.addView(value(RemoteTransactionDetailDialog.name(tx))); addLabel(c,"Transaction received"); c.addView(value(RemoteTransactionDetailDialog.displayWithRelative(RemoteTransactionDetailDialog.time(tx)))); addLabel(c,"Customer phone number"); LinearLayout phoneRow=Ui.row(this); String phone=RemoteTransactionDetailDialog.recipient(tx); TextView customerPhone=value(phone.isEmpty()?"Not available":phone); customerPhone.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); phoneRow.addView(customerPhone,new LinearLayout.LayoutParams(0,Ui.dp(this,42),1)); Button copy=Ui.secondaryButton(this,"Copy"); copy.setEnabled(!phone.isEmpty()); copy.setOnClickListener(v->copy(phone)); phoneRow.addView(copy,new LinearLayout.LayoutParams(Ui.dp(this,76),Ui.dp(this,36))); c.addView(phoneRow);
 // The sender row appears only when both numbers exist and differ; payer A with recipient B adds
 // it, while equal numbers would only repeat the customer line. field is given a camel-case and a
 // snake-case key for each value.
 String payer=RemoteTransactionDetailDialog.field(tx,"payerNumber","payer_number"); String recipient=RemoteTransactionDetailDialog.field(tx,"recipientNumber","recipient_number"); if(!payer.isEmpty()&&!recipient.isEmpty()&&!payer.equals(recipient)){ addLabel(c,"M-Pesa sender number"); LinearLayout payerRow=Ui.row(this); TextView payerValue=value(payer); payerValue.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); payerRow.addView(payerValue,new LinearLayout.LayoutParams(0,Ui.dp(this,42),1)); Button payerCopy=Ui.secondaryButton(this,"Copy"); payerCopy.setOnClickListener(v->copy(payer)); payerRow.addView(payerCopy,new LinearLayout.LayoutParams(Ui.dp(this,76),Ui.dp(this,36))); c.addView(payerRow); }
 // The confirmation fallback depends on status: SUBMITTED, UNCONFIRMED and ERROR each get their
 // own text, and any other status gets a generic pending line. A stored message that is non-blank
 // after trimming replaces it. Only ERROR switches the label to the error wording.
 addLabel(c,"M-Pesa message received"); c.addView(messageBox(or(RemoteTransactionDetailDialog.field(tx,"mpesaMessage","mpesa_message"),"M-Pesa message not stored."))); addLabel(c,"ERROR".equals(s)?"Safaricom / USSD error message":"Safaricom purchase confirmation"); String fallback="SUBMITTED".equals(s)?"USSD submitted. Waiting for Safaricom confirmation SMS.":"UNCONFIRMED".equals(s)?"No definitive Safaricom success or failure was received before the confirmation safety timeout.":"ERROR".equals(s)?"Safaricom returned an error, but the carrier text was not available.":"Confirmation has not been received yet."; c.addView(messageBox(or(RemoteTransactionDetailDialog.field(tx,"confirmationMessage","confirmation_message"),fallback))); addLabel(c,"Transaction result / reason"); String reason=RemoteTransactionDetailDialog.field(tx,"reason","reason"); if(reason.isEmpty())reason="SUCCESS".equals(s)?"Purchase confirmed successfully.":"No additional reason recorded."; c.addView(messageBox(reason));
 // Retry is added only when canRetry accepts the status. Delete is always added and gets a 6dp
 // left margin only when Retry precedes it.
 LinearLayout actions=Ui.row(this); Ui.addMargin(actions,0,12,0,0); if(RemoteTransactionDetailDialog.canRetry(s)){ Button retry=Ui.secondaryButton(this,"↻ Retry"); retry.setOnClickListener(v->confirmRetry()); actions.addView(retry,new LinearLayout.LayoutParams(0,Ui.dp(this,40),1)); } Button delete=Ui.dangerButton(this,"✕ Delete"); delete.setOnClickListener(v->confirmDelete()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,40),1); if(actions.getChildCount()>0)lp.setMargins(Ui.dp(this,6),0,0,0); actions.addView(delete,lp); c.addView(actions);
 // Close is added to the card, not the scroll content, so it stays visible however long the
 // details run.
 Button close=Ui.secondaryButton(this,"CLOSE"); close.setOnClickListener(v->finish()); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(Ui.dp(this,90),Ui.dp(this,42)); cp.gravity=Gravity.END; cp.setMargins(0,Ui.dp(this,8),0,0); card.addView(close,cp); setContentView(root);
 }
    /**
     * optLong sends 0 when the id is missing. The callback returns RESULT_OK and closes the
     * screen.
     */
    private void confirmRetry(){ new AlertDialog.Builder(this).setTitle("Retry transaction?").setMessage("Retry only after confirming Safaricom did not already complete the purchase. If Bingwa automation is OFF, switch it ON first.").setNegativeButton("Cancel",null).setPositiveButton("Retry",(d,w)->{ JSONObject p=new JSONObject(); try{p.put("transactionId",tx.optLong("id"));}catch(Exception ignored){} sendCommand("RETRY_TRANSACTION",p,"Retry command sent",()->{setResult(RESULT_OK);finish();}); }).show(); }
    /**
     * Follows the retry flow with DELETE_TRANSACTION; nothing changes locally, and the result code
     * is the only signal back to the caller.
     */
    private void confirmDelete(){ new AlertDialog.Builder(this).setTitle("Delete transaction?").setMessage("This removes this transaction from the main Bingwa Express history. This action cannot be undone.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{ JSONObject p=new JSONObject(); try{p.put("transactionId",tx.optLong("id"));}catch(Exception ignored){} sendCommand("DELETE_TRANSACTION",p,"Delete command sent",()->{setResult(RESULT_OK);finish();}); }).show(); }
    /**
     * or substitutes the fallback for null or blank text and otherwise returns the trimmed text.
     * copy ignores empty numbers and skips the clip when no clipboard service comes back, but it
     * still shows the toast in that case.
     */
    private void addLabel(LinearLayout c,String s){TextView v=Ui.text(this,s,11,true);v.setTextColor(0xff52635a);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,Ui.dp(this,9),0,Ui.dp(this,2));c.addView(v,p);}    private TextView value(String s){TextView v=Ui.text(this,s,13,true);v.setGravity(Gravity.CENTER_VERTICAL);return v;}    private TextView messageBox(String s){TextView v=Ui.text(this,s,12,false);v.setTextIsSelectable(false);v.setGravity(Gravity.START|Gravity.TOP);v.setPadding(Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,9),Ui.dp(this,8));v.setBackground(Ui.round(0xfff4f7f5,Ui.dp(this,8),0xffd7e0da,Ui.dp(this,1)));return v;}    private void copy(String phone){ if(phone==null||phone.isEmpty())return; ClipboardManager m=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(m!=null)m.setPrimaryClip(ClipData.newPlainText("Customer phone number",phone)); toast("Phone number copied"); }private static String or(String s,String f){return s==null||s.trim().isEmpty()?f:s.trim();}
}
