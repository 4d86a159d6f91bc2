/*
 * Lets the user pick or photograph scratch cards, reads PINs from the images with on-device text
 * recognition, sends them as a command and lists the cards reported back in the synced state.
 * Picker and camera results fill selectedImages and the preview strip. extractImages copies that
 * list and hands it to runScan on the io executor, which decodes each image through decodeBounded,
 * runs recognition, sends the PINs and returns to the UI thread. The card list is rebuilt from
 * state, and while any card is still in progress a main-thread Handler polls state until onPause
 * stops it. scanInFlight and cardRefreshInFlight are only read and written on the UI thread.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirtimeManagerActivity extends BaseActivity {
  /**
   * Request codes that tell onActivityResult whether a result came from the document picker or
   * from the camera app.
   */
  private static final int PICK_IMAGES = 201;
  private static final int TAKE_PHOTO = 202;
  /**
   * Images waiting to be scanned. Each entry holds a content Uri or an in-memory thumbnail. Only
   * the UI thread changes this list, and runScan works on a copy.
   */
  private final List<SelectedImage> selectedImages = new ArrayList<>();
  private final Set<String> extracted = new LinkedHashSet<>();
  private LinearLayout previews, cards, anotherRow;
  private TextView extractionState;
  private EditText destination;
  private Spinner anotherSim;
  private Button sim1Button, sim2Button, anotherButton;
  /**
   * 1 loads to SIM 1, 2 loads to SIM 2 and 3 loads to a typed customer number. setMode keeps it in
   * step with the highlighted button and the extra row.
   */
  private int mode = 1;
  /**
   * MediaStore row the camera app writes into. It is saved in the instance state because the
   * activity can be recreated while the camera app is in front.
   */
  private Uri pendingCameraUri;
  /**
   * Blocks a second scan from starting while one is still running in the background.
   */
  private boolean scanInFlight;
  private boolean cardRefreshInFlight;
  /**
   * Set in onPause so a background refresh that finishes later does not start polling again.
   */
  private boolean paused;
  private final Handler cardHandler = new Handler(Looper.getMainLooper());
  /**
   * Built once so that removeCallbacks matches the exact Runnable instance posted to cardHandler.
   */
  private final Runnable cardRefreshLoop = this::refreshActiveCardsSilently;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // account comes from the base class. Without it nothing can be sent, so the screen closes
    // before any view is built.
    if (account == null) { finish(); return; }
    if (b != null) pendingCameraUri = b.getParcelable("pendingCameraUri");
    build();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putParcelable("pendingCameraUri", pendingCameraUri);
  }

  @Override protected void onResume() {
    super.onResume();
    paused = false;
    // Cards are rendered before polling is scheduled, so hasActiveCards reads the same state the
    // list shows.
    refreshRemote(false, () -> {
      renderCards();
      if (state().optJSONArray("airtimeCards") == null) {
        // State has no airtime card list yet: show cached rows, then refresh once more.
        refreshRemote(true, () -> {
          renderCards();
          scheduleActiveCardRefresh();
        });
      } else scheduleActiveCardRefresh();
    });
  }

  @Override protected void onPause() {
    paused = true;
    // Drops any pending poll tick. onResume schedules it again after its refresh.
    cardHandler.removeCallbacks(cardRefreshLoop);
    super.onPause();
  }

  /**
   * The whole view tree is built in code. The cards container is created last and filled right
   * away from whatever state is already present.
   */
  private void build() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff5f7f6);
    Ui.keepAboveNavigationBar(root);
    root.addView(Ui.topBar(this, "Airtime manager"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
    ScrollView sc = new ScrollView(this); LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18));
    Button open = Ui.button(this, "Sambaza credit"); open.setOnClickListener(v -> startActivity(new Intent(this, SambazaActivity.class)));
    Ui.addMargin(open, 0, 0, 0, 10); c.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 46)));

    c.addView(Ui.text(this, "Load scratch cards to", 12, true)); LinearLayout modes=Ui.row(this);
    sim1Button=Ui.secondaryButton(this,"SIM 1"); sim2Button=Ui.secondaryButton(this,"SIM 2"); anotherButton=Ui.secondaryButton(this,"Another no.");
    sim1Button.setOnClickListener(v->setMode(1)); sim2Button.setOnClickListener(v->setMode(2)); anotherButton.setOnClickListener(v->setMode(3));
    // The weights are 1, 1 and 1.2, so the third button is slightly wider. SIM 1 starts
    // highlighted to match the initial mode of 1.
    modes.addView(sim1Button,new LinearLayout.LayoutParams(0,Ui.dp(this,42),1)); LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(0,Ui.dp(this,42),1); p2.setMargins(Ui.dp(this,5),0,0,0); modes.addView(sim2Button,p2); LinearLayout.LayoutParams p3=new LinearLayout.LayoutParams(0,Ui.dp(this,42),1.2f); p3.setMargins(Ui.dp(this,5),0,0,0); modes.addView(anotherButton,p3); c.addView(modes); Ui.markSelected(sim1Button);
    anotherRow=Ui.row(this); destination=Ui.edit(this,"Customer number"); destination.setInputType(InputType.TYPE_CLASS_PHONE); anotherRow.addView(destination,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1));
    // Spinner position 0 means SIM 1 and position 1 means SIM 2. extractImages adds 1 to get the
    // slot number.
    anotherSim=new Spinner(this); anotherSim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"via SIM 1","via SIM 2"})); LinearLayout.LayoutParams p4=new LinearLayout.LayoutParams(Ui.dp(this,120),Ui.dp(this,44)); p4.setMargins(Ui.dp(this,5),0,0,0); anotherRow.addView(anotherSim,p4); anotherRow.setVisibility(View.GONE); c.addView(anotherRow);

    LinearLayout actions=Ui.row(this); Button upload=Ui.button(this,"Upload images"); upload.setOnClickListener(v->openImages()); Button camera=Ui.secondaryButton(this,"Camera"); camera.setOnClickListener(v->openCamera()); actions.addView(upload,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,Ui.dp(this,44),1); cp.setMargins(Ui.dp(this,6),0,0,0); actions.addView(camera,cp); Ui.addMargin(actions,0,8,0,0); c.addView(actions);

    // The strip is 108dp tall, which fits the 100dp preview items from renderPreviews plus the
    // vertical padding.
    HorizontalScrollView strip=new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false); previews=Ui.row(this); previews.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,6)); strip.addView(previews); c.addView(strip,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,108)));
    extractionState=Ui.text(this,"Select any number of scratch-card images, then tap Extract.",11,false); extractionState.setTextColor(0xff607067); c.addView(extractionState);
    Button extract=Ui.button(this,"Advanced scan cards"); extract.setOnClickListener(v->extractImages()); Ui.addMargin(extract,0,6,0,0); c.addView(extract,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46)));

    // Load all sends an empty payload. Afterwards the list is redrawn and polling restarts,
    // because cards may now be loading.
    LinearLayout queueActions=Ui.row(this); Button clear=Ui.dangerButton(this,"Clear all"); clear.setOnClickListener(v->confirmClear()); Button all=Ui.button(this,"Load all"); all.setOnClickListener(v->sendCommand("AIRTIME_LOAD_ALL",new JSONObject(),"Load-all command sent",()->{renderCards();scheduleActiveCardRefresh();})); queueActions.addView(clear,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1)); LinearLayout.LayoutParams queueParams=new LinearLayout.LayoutParams(0,Ui.dp(this,44),1); queueParams.setMargins(Ui.dp(this,6),0,0,0); queueActions.addView(all,queueParams); Ui.addMargin(queueActions,0,10,0,6); c.addView(queueActions);
    cards=new LinearLayout(this); cards.setOrientation(LinearLayout.VERTICAL); c.addView(cards); sc.addView(c); root.addView(sc,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); renderCards();
  }

  private void setMode(int value){ mode=value; Ui.markSelected(value==1?sim1Button:value==2?sim2Button:anotherButton); anotherRow.setVisibility(value==3?View.VISIBLE:View.GONE); }
  /**
   * With EXTRA_ALLOW_MULTIPLE the picker may return several images in ClipData instead of getData.
   * onActivityResult handles both cases.
   */
  private void openImages(){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,PICK_IMAGES); }
  /**
   * If no MediaStore Uri could be created, the intent goes out without EXTRA_OUTPUT. The camera
   * app then returns a small bitmap in the "data" extra, which onActivityResult accepts as a
   * fallback.
   */
  private void openCamera(){ Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if(i.resolveActivity(getPackageManager())==null){toast("No camera app is available");return;} pendingCameraUri=createCameraUri(); if(pendingCameraUri!=null){i.putExtra(MediaStore.EXTRA_OUTPUT,pendingCameraUri); i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);} startActivityForResult(i,TAKE_PHOTO); }
  /**
   * RELATIVE_PATH is only set on Android Q and newer. Any failure returns null, which sends
   * openCamera down its thumbnail path.
   */
  private Uri createCameraUri(){ try{ ContentValues v=new ContentValues(); v.put(MediaStore.Images.Media.DISPLAY_NAME,"ralrovo_card_"+System.currentTimeMillis()+".jpg"); v.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg"); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)v.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/RalroVoController"); return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);}catch(Throwable ignored){return null;} }

  /**
   * The picker grant flags are masked down to the read and write bits before they are passed on. A
   * cancelled pick falls through to the TAKE_PHOTO check and is ignored. A successful photo adds
   * the saved Uri, or else the returned thumbnail. A cancelled photo deletes the empty MediaStore
   * row that was reserved. Either way pendingCameraUri is cleared afterwards, so a stale Uri is
   * never reused.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==PICK_IMAGES&&result==RESULT_OK&&data!=null){ int fl=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); ClipData cd=data.getClipData(); if(cd!=null){ for(int i=0;i<cd.getItemCount();i++) addUri(cd.getItemAt(i).getUri(),fl);} else if(data.getData()!=null) addUri(data.getData(),fl); renderPreviews(); return;} if(request==TAKE_PHOTO){ if(result==RESULT_OK){ if(pendingCameraUri!=null)selectedImages.add(new SelectedImage(pendingCameraUri,null)); else if(data!=null&&data.getExtras()!=null&&data.getExtras().get("data") instanceof Bitmap)selectedImages.add(new SelectedImage(null,(Bitmap)data.getExtras().get("data"))); renderPreviews(); } else if(pendingCameraUri!=null){ try{getContentResolver().delete(pendingCameraUri,null,null);}catch(Throwable ignored){} } pendingCameraUri=null; } }
  /**
   * Only the read bit is requested for the persistable grant. If the provider refuses it, the
   * failure is ignored and the image is still queued for this session.
   */
  private void addUri(Uri uri,int flags){ if(uri==null)return; try{getContentResolver().takePersistableUriPermission(uri,flags&Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Throwable ignored){} selectedImages.add(new SelectedImage(uri,null)); }

  /**
   * Every call rebuilds the whole strip and decodes each Uri again on the UI thread, at no more
   * than 240px. An image that fails to decode shows as an empty tile but keeps its 1-based label.
   */
  private void renderPreviews(){ previews.removeAllViews(); for(int i=0;i<selectedImages.size();i++){SelectedImage image=selectedImages.get(i); LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); ImageView view=new ImageView(this); view.setScaleType(ImageView.ScaleType.CENTER_CROP); Bitmap bitmap=image.bitmap; if(bitmap==null&&image.uri!=null){try{bitmap=decodeBounded(image.uri,240);}catch(Throwable ignored){}} if(bitmap!=null)view.setImageBitmap(bitmap); item.addView(view,new LinearLayout.LayoutParams(Ui.dp(this,82),Ui.dp(this,76))); TextView label=Ui.text(this,String.valueOf(i+1),10,true); label.setGravity(Gravity.CENTER); item.addView(label,new LinearLayout.LayoutParams(Ui.dp(this,82),Ui.dp(this,22))); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Ui.dp(this,82),Ui.dp(this,100)); if(i>0)params.setMargins(Ui.dp(this,6),0,0,0); previews.addView(item,params);} extractionState.setText(selectedImages.isEmpty()?"Select any number of scratch-card images, then tap Extract.":selectedImages.size()+" image(s) ready to extract"); }

  /**
   * Worked example: in mode 3 with "via SIM 2" selected, the spinner position is 1, so sim is 2.
   * In modes 1 and 2 the number is empty. The batch is a copy, so images added during the scan are
   * not touched by it.
   */
  private void extractImages(){ if(scanInFlight)return; if(selectedImages.isEmpty()){toast("Select or capture scratch-card images first");return;} String number=mode==3?destination.getText().toString().trim():""; if(mode==3&&number.isEmpty()){toast("Enter a valid customer number");return;} int sim=mode==2?2:mode==3?anotherSim.getSelectedItemPosition()+1:1; scanInFlight=true; extractionState.setText("Advanced scan starting…"); List<SelectedImage> batch=new ArrayList<>(selectedImages); io.execute(()->runScan(sim,number,batch)); }
  /**
   * One recognizer is used for the whole batch and closed in finally. Each image is decoded at up
   * to 1800px and waited on for at most 12 seconds. Text is split on LF or CRLF, and each line
   * goes to AirtimePinPolicy. The LinkedHashSet removes duplicate PINs and keeps them in the order
   * first seen. Only bitmaps decoded here are recycled, never a thumbnail the batch owns. The
   * failure count only chooses the message. SelectedImage does not override equals, so removeAll
   * drops exactly the scanned entries by identity.
   */
  private void runScan(int sim,String destinationNumber,List<SelectedImage> batch){ TextRecognizer recognizer=TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); LinkedHashSet<String> found=new LinkedHashSet<>(); int failures=0; try{ for(int i=0;i<batch.size();i++){ int position=i+1; runOnUiThread(()->extractionState.setText("Advanced scan "+position+" of "+batch.size()+"…")); Bitmap bitmap=null; try{ SelectedImage selected=batch.get(i); bitmap=selected.bitmap!=null?selected.bitmap:decodeBounded(selected.uri,1800); if(bitmap==null){failures++;continue;} InputImage image=InputImage.fromBitmap(bitmap,0); Text text=Tasks.await(recognizer.process(image),12,TimeUnit.SECONDS); for(String line:text.getText().split("\\r?\\n"))found.addAll(AirtimePinPolicy.extractStrictGroupedPins(line)); }catch(Throwable error){ failures++; }finally{ if(bitmap!=null&&bitmap!=batch.get(i).bitmap&&!bitmap.isRecycled())bitmap.recycle(); } } }finally{ recognizer.close(); } extracted.clear(); extracted.addAll(found); if(found.isEmpty()){int snapshot=failures;runOnUiThread(()->{scanInFlight=false;extractionState.setText(snapshot>0?"No strict 4x4 PIN found. Some images could not be read.":"No strict 4x4 PIN found.");});return;} try{ JSONArray array=new JSONArray(); for(String pin:found){JSONObject row=new JSONObject();row.put("pin",pin);row.put("simSlot",sim);row.put("destinationNumber",destinationNumber);row.put("sourceLabel","RalroVo Controller advanced scan");array.put(row);} JSONObject data=new JSONObject(); data.put("cards",array); runOnUiThread(()->extractionState.setText(found.size()+" PIN(s) found. Sending to main phone…")); JSONObject response=api.command(account,"AIRTIME_ADD_CARDS",data); JSONObject completed=awaitCommand(response.optString("commandId",""),18000); try{StateCache.put(account.phone,api.state(account));}catch(Throwable ignored){} String summary=commandMessage(completed,found.size()+" PIN(s) sent to main phone"); runOnUiThread(()->{scanInFlight=false;selectedImages.removeAll(batch);extracted.clear();renderPreviews();extractionState.setText(summary);renderCards();}); }catch(Throwable error){runOnUiThread(()->{scanInFlight=false;extractionState.setText("Could not send extracted cards: "+msg(error));});} }
  /**
   * Decodes in two passes. Worked example: a 4000x3000 image with max 1800 gets an inSampleSize of
   * 2, because 4000 is more than 3600 but 2000 is not. It decodes to 2000x1500, and a scale of 0.9
   * then gives 1800x1350. EXIF rotation and scaling are applied in one matrix, and the
   * intermediate bitmap is recycled when a new one was made. The Uri is opened three times: for
   * bounds, for decoding and for EXIF.
   */
  private Bitmap decodeBounded(Uri uri,int max) throws Exception{ if(uri==null)return null; BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; try(InputStream first=getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(first,null,bounds);} int width=Math.max(1,bounds.outWidth), height=Math.max(1,bounds.outHeight), sample=1; while(Math.max(width/sample,height/sample)>max*2)sample*=2; BitmapFactory.Options decode=new BitmapFactory.Options(); decode.inSampleSize=Math.max(1,sample); decode.inPreferredConfig=Bitmap.Config.ARGB_8888; Bitmap source; try(InputStream second=getContentResolver().openInputStream(uri)){source=BitmapFactory.decodeStream(second,null,decode);} if(source==null)return null; int rotation=readRotation(uri); if(rotation==0&&Math.max(source.getWidth(),source.getHeight())<=max)return source; float scale=Math.min(1f,max/(float)Math.max(source.getWidth(),source.getHeight())); Matrix matrix=new Matrix(); if(rotation!=0)matrix.postRotate(rotation); if(scale<0.999f)matrix.postScale(scale,scale); Bitmap normalized=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true); if(normalized!=source&&!source.isRecycled())source.recycle(); return normalized; }
  /**
   * Only the three pure rotations are mapped. Flipped or transposed orientations, missing tags and
   * any read error all give 0.
   */
  private int readRotation(Uri uri){ try(InputStream stream=getContentResolver().openInputStream(uri)){ if(stream==null)return 0; int value=new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); return value==ExifInterface.ORIENTATION_ROTATE_90?90:value==ExifInterface.ORIENTATION_ROTATE_180?180:value==ExifInterface.ORIENTATION_ROTATE_270?270:0; }catch(Throwable ignored){return 0;} }

  private void reload() { refreshRemote(false, () -> { renderCards(); scheduleActiveCardRefresh(); }); }
  /**
   * Prefers the live state's airtimeCards array and falls back to the cached airtime_cards table.
   * Rows use snake_case keys such as sim_slot, unlike the camelCase keys runScan sends.
   */
  private JSONArray liveAirtimeCards() { JSONArray liveCards = state().optJSONArray("airtimeCards"); return liveCards != null ? liveCards : table("airtime_cards"); }
  /**
   * Returns early if build has not yet created the container. Rows are numbered from 1 in list
   * order, and entries that are not objects are skipped.
   */
  private void renderCards(){ if(cards==null)return; cards.removeAllViews(); JSONArray rows=liveAirtimeCards(); if(rows.length()==0){TextView empty=Ui.text(this,"No extracted scratch cards yet.",12,false);empty.setTextColor(0xff607067);cards.addView(empty);return;} for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null)cards.addView(cardRow(i+1,row));} }
  /**
   * Status is upper-cased and defaults to PENDING. Retry appears only for FAILED, USED or INVALID.
   * Delete is disabled while a card is QUEUED, LOADING or WAITING_CONFIRMATION. Copy gets a left
   * margin only when Retry sits before it. Example meta line: sim_slot 2 with no destination gives
   * "SIM 2 • " followed by the response.
   */
  private View cardRow(int number,JSONObject row){ LinearLayout card=Ui.card(this); LinearLayout top=Ui.row(this); String pin=row.optString("pin",""); top.addView(Ui.text(this,number+".  "+pin,12,true),new LinearLayout.LayoutParams(0,Ui.dp(this,34),1)); String status=row.optString("status","PENDING").toUpperCase(Locale.ROOT); TextView badge=Ui.text(this,statusLabel(status),10,true); badge.setGravity(Gravity.CENTER); badge.setTextColor(statusColor(status)); badge.setBackground(Ui.round(statusBackground(status),Ui.dp(this,40))); top.addView(badge,new LinearLayout.LayoutParams(Ui.dp(this,80),Ui.dp(this,28))); card.addView(top); String destination=row.optString("destination_number",""); TextView meta=Ui.text(this,"SIM "+row.optInt("sim_slot",1)+(destination.isEmpty()?"":" → "+destination)+" • "+row.optString("response",""),10,false); meta.setTextColor(0xff607067); card.addView(meta); LinearLayout actions=Ui.row(this); if("FAILED".equals(status)||"USED".equals(status)||"INVALID".equals(status)){Button retry=Ui.secondaryButton(this,"Retry");long cardId=row.optLong("id");retry.setOnClickListener(v->sendCardCommand("AIRTIME_RETRY_CARD",cardId,"Airtime card queued for retry"));actions.addView(retry,new LinearLayout.LayoutParams(0,Ui.dp(this,34),1));} Button copy=Ui.secondaryButton(this,"Copy");copy.setOnClickListener(v->copy(pin));LinearLayout.LayoutParams copyParams=new LinearLayout.LayoutParams(0,Ui.dp(this,34),1);if(actions.getChildCount()>0)copyParams.setMargins(Ui.dp(this,5),0,0,0);actions.addView(copy,copyParams);Button delete=Ui.dangerButton(this,"Delete");delete.setEnabled(!"QUEUED".equals(status)&&!"LOADING".equals(status)&&!"WAITING_CONFIRMATION".equals(status));long cardId=row.optLong("id");delete.setOnClickListener(v->sendCardCommand("AIRTIME_DELETE_CARD",cardId,"Airtime card deleted"));LinearLayout.LayoutParams deleteParams=new LinearLayout.LayoutParams(0,Ui.dp(this,34),1);deleteParams.setMargins(Ui.dp(this,5),0,0,0);actions.addView(delete,deleteParams);Ui.addMargin(actions,0,5,0,0);card.addView(actions);Ui.addMargin(card,0,0,0,6);return card; }
  /**
   * Sends the row id as cardId. Afterwards the list is redrawn and polling restarts, since a
   * retried card becomes active again.
   */
  private void sendCardCommand(String type,long id,String message){ JSONObject data=new JSONObject(); try{data.put("cardId",id);}catch(Exception ignored){} sendCommand(type,data,message,()->{renderCards();scheduleActiveCardRefresh();}); }
  /**
   * Runs only after the user confirms. On success, reload fetches state again and restarts
   * polling.
   */
  private void confirmClear(){ new AlertDialog.Builder(this).setTitle("Clear all scratch cards?").setMessage("This removes every pending and completed card from Airtime Manager.").setNegativeButton("Cancel",null).setPositiveButton("Clear all",(d,w)->sendCommand("AIRTIME_CLEAR",new JSONObject(),"Scratch cards cleared",this::reload)).show(); }
  private void copy(String value){ ClipboardManager manager=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(manager!=null)manager.setPrimaryClip(ClipData.newPlainText("Scratch card",value)); toast("Card copied"); }

  /**
   * PENDING and any unknown status both show "Load". WAITING_CONFIRMATION is shown as "Pending".
   */
  private static String statusLabel(String status){ if("SUCCESS".equals(status))return "Success"; if("PENDING".equals(status))return "Load"; if("QUEUED".equals(status)||"LOADING".equals(status))return "Loading"; if("WAITING_CONFIRMATION".equals(status))return "Pending"; if("USED".equals(status))return "Used"; if("INVALID".equals(status))return "Invalid"; if("FAILED".equals(status))return "Failed"; return "Load"; }
  /**
   * Three colour groups: SUCCESS or PENDING, the three in-progress statuses, and everything else,
   * including unknown values.
   */
  private static int statusColor(String status){ return "SUCCESS".equals(status)||"PENDING".equals(status)?0xff0b6b3a:"QUEUED".equals(status)||"LOADING".equals(status)||"WAITING_CONFIRMATION".equals(status)?0xff8a5a00:0xffb3261e; }
  private static int statusBackground(String status){ return "SUCCESS".equals(status)||"PENDING".equals(status)?0xffd9f3e4:"QUEUED".equals(status)||"LOADING".equals(status)||"WAITING_CONFIRMATION".equals(status)?0xffffe8a3:0xffffdad6; }
  /**
   * Uses the same three in-progress statuses that disable Delete. Polling continues only while at
   * least one card has one of them.
   */
  private boolean hasActiveCards(){ JSONArray rows=liveAirtimeCards(); for(int i=0;i<rows.length();i++){ JSONObject row=rows.optJSONObject(i); if(row==null)continue; String status=row.optString("status","").toUpperCase(Locale.ROOT); if("QUEUED".equals(status)||"LOADING".equals(status)||"WAITING_CONFIRMATION".equals(status))return true; } return false; }
  /**
   * Any pending tick is removed first, so repeated calls leave at most one tick scheduled. Polling
   * stops by itself once no card is QUEUED, LOADING or WAITING_CONFIRMATION, and while paused.
   */
  private void scheduleActiveCardRefresh(){ cardHandler.removeCallbacks(cardRefreshLoop); if(!isFinishing()&&!paused&&hasActiveCards())cardHandler.postDelayed(cardRefreshLoop,1500); }
  /**
   * The account is captured before switching threads. The cached revision, or 0 when nothing is
   * cached, is passed to api.state, and fetch errors are swallowed. Back on the UI thread it
   * always reschedules unless the activity is finishing, so one failed fetch does not stop polling
   * while cards are still active.
   */
  private void refreshActiveCardsSilently(){ if(cardRefreshInFlight||isFinishing()||!hasActiveCards())return; SecureAccountStore.Account current=account; if(current==null)return; cardRefreshInFlight=true; io.execute(()->{ try{ StateCache.Entry entry=StateCache.get(current.phone); JSONObject remote=api.state(current,entry==null?0:entry.revision); StateCache.put(current.phone,remote); }catch(Throwable ignored){} runOnUiThread(()->{cardRefreshInFlight=false;if(isFinishing())return;renderCards();scheduleActiveCardRefresh();}); }); }

  /**
   * The shown callers set exactly one field: picker and camera Uris give (uri, null), and the
   * camera thumbnail gives (null, bitmap).
   */
  private static final class SelectedImage{ final Uri uri;final Bitmap bitmap;SelectedImage(Uri uri,Bitmap bitmap){this.uri=uri;this.bitmap=bitmap;} }
}
