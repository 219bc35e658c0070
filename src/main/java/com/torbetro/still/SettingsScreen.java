/*
 * Builds a full-screen settings dialog over the activity's shared preferences, with sections for
 * the Immich connection, frame export, hold-to-step response, updates and save folders. show must
 * run before save or gateway, since it creates the dialog, the content column and the server and
 * key fields they read. Preferences are written at three points. The update switch writes at once,
 * and save validates and writes the connection fields whenever a button needing them is pressed.
 * The format, quality and hold choices stay in fields until Save settings writes them. The
 * connection test runs on the activity's executor and reports back on the UI thread.
 */
package com.torbetro.still;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class SettingsScreen { final MainActivity activity;
/**
 * png, quality and hold hold unsaved choices; leaving through the back button discards them.
 */
Dialog dialog; LinearLayout content; EditText server, key; TextView status; boolean png; int quality;int hold;
SettingsScreen(MainActivity activity){this.activity=activity;}


TextView text(String s, int sp, int color){return Ui.text(activity,s,sp,color);}

/**
 * Section labels are added to content, so show must have created it first.
 */
void section(String label){TextView t=text(label.toUpperCase(Locale.ROOT),11,Ui.MINT);
t.setLetterSpacing(.13f);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
p.setMargins(0,Ui.dp(activity,24),0,Ui.dp(activity,10));content.addView(t,p);} 

/**
 * Each card is appended to content at call time, so sections and cards appear in call order.
 */
LinearLayout card(){LinearLayout c=Ui.column(activity);c.setPadding(Ui.dp(activity,16),Ui.dp(activity,14),Ui.dp(activity,16),Ui.dp(activity,14));Ui.surface(c,Ui.CARD,20,Ui.BORDER);content.addView(c);return c;}

/**
 * Secret fields use the password input variation to mask the key; others use the URI variation.
 */
EditText field(String value,String hint,boolean secret){EditText e=new EditText(activity);e.setText(value);e.setHint(hint);e.setSingleLine(true);e.setTextSize(14);e.setTextColor(Ui.TEXT);e.setHintTextColor(Ui.MUTED);e.setInputType(secret?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);e.setPadding(Ui.dp(activity,12),0,Ui.dp(activity,12),0);Ui.surface(e,Ui.BG,12,Ui.BORDER);return e;}

void addField(LinearLayout c,EditText e){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,50));p.setMargins(0,Ui.dp(activity,8),0,Ui.dp(activity,12));c.addView(e,p);} 

void show(){dialog=new Dialog(activity);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
LinearLayout root=Ui.column(activity);root.setBackgroundColor(Ui.BG);root.setPadding(Ui.dp(activity,20),Ui.dp(activity,18),Ui.dp(activity,20),Ui.dp(activity,16));
LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);
Button back=Ui.button(activity,"‹",dialog::dismiss);Ui.surface(back,Ui.BG,14,0);
back.setTextSize(26);header.addView(back,new LinearLayout.LayoutParams(Ui.dp(activity,44),Ui.dp(activity,48)));TextView title=text("Settings",25,Ui.TEXT);title.setTypeface(null,Typeface.BOLD);
header.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(header);ScrollView scroll=new ScrollView(activity);
// Zero height with weight 1 lets the scroll view take the space left between header and save
// button.
scroll.setFillViewport(true);content=Ui.column(activity);scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

section("Immich");LinearLayout conn=card();
LinearLayout titleRow=new LinearLayout(activity);titleRow.addView(text("Connect to Immich",17,Ui.TEXT),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
Button info=Ui.button(activity,"ⓘ",()->Ui.message(activity,"Why connect?","Local frame capture and trimming work without a connection.\n\nAn Immich API key lets Freeze identify the original video, preserve its albums and supported metadata, upload a copy and move the original to trash when replacing it.\n\nCreate a key in Immich’s Account settings → API keys. It needs asset read/upload/update/delete, album read/update and tag read/update permissions. Keep the key private.","Got it",null));
titleRow.addView(info,new LinearLayout.LayoutParams(Ui.dp(activity,42),Ui.dp(activity,42)));conn.addView(titleRow);
// Shows the last stored connection status, not a live check.
status=text(activity.prefs.getString("connection","Not connected · local editing available"),13,Ui.MUTED);conn.addView(status);
// The server field falls back to a placeholder address when none is stored, and the key field to
// empty.
server=field(activity.prefs.getString("server","https://photos.example"),"https://your-immich-server",false);key=field(activity.prefs.getString("key",""),"Paste your Immich API key",true);addField(conn,server);addField(conn,key);
// save runs first, so a rejected address stops the test. On success the request to /users/me
// stores "Connected", clears the gateway flag and rematches the loaded video. On failure it shows
// the error and adds the gateway button when the stored flag is set.
Button test=Ui.button(activity,"Save & test connection",()->{if(!save())return;status.setText("Checking connection…");activity.work.execute(()->{try{new Immich(activity).request("/users/me","GET",null);activity.prefs.edit().putString("connection","Connected").putBoolean("gateway",false).apply();activity.runOnUiThread(()->{status.setText("Connected");if(activity.video!=null)activity.matchSource();});}catch(Exception e){activity.runOnUiThread(()->{status.setText("Connection needs attention");Ui.message(activity,"Could not connect",e.getMessage(),"Got it",null);if(activity.prefs.getBoolean("gateway",false))gateway(conn);});}});});
Ui.primary(test);conn.addView(test,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,48)));if(activity.prefs.getBoolean("gateway",false))gateway(conn);

section("Frame export");LinearLayout output=card();
output.addView(text("Image format",16,Ui.TEXT));LinearLayout formatRow=new LinearLayout(activity);
// Toggling only updates png and the highlight; paint runs once at the end so the stored choice
// starts highlighted.
png=activity.prefs.getBoolean("png",false);Button jpg=Ui.button(activity,"JPEG",()->{}),pngButton=Ui.button(activity,"PNG",()->{});Runnable paint=()->{Ui.selected(jpg,!png);Ui.selected(pngButton,png);};jpg.setOnClickListener(v->{png=false;paint.run();});pngButton.setOnClickListener(v->{png=true;paint.run();});activity.rowButton(formatRow,jpg,44);activity.rowButton(formatRow,pngButton,44);output.addView(formatRow);paint.run();
// Progress 0–30 maps to quality 70–100; the default 95 starts the bar at 25.
quality=activity.prefs.getInt("quality",95);final TextView qualityLabel=text("JPEG quality  "+quality,14,Ui.TEXT);output.addView(qualityLabel);SeekBar qualityBar=new SeekBar(activity);qualityBar.setMax(30);qualityBar.setProgress(quality-70);qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar b,int p,boolean user){SettingsScreen.this.quality=70+p;qualityLabel.setText("JPEG quality  "+SettingsScreen.this.quality);}@Override public void onStartTrackingTouch(SeekBar b){}@Override public void onStopTrackingTouch(SeekBar b){}});output.addView(qualityBar);output.addView(text("PNG is lossless and usually larger. Full frame keeps the original dimensions.",12,Ui.MUTED));


section("Controls");LinearLayout controls=card();
controls.addView(text("Hold-to-step response",16,Ui.TEXT));hold=activity.prefs.getInt("hold",300);LinearLayout responses=new LinearLayout(activity);
// A stored hold value matching none of 500, 300 or 180 leaves all three buttons unhighlighted
// until one is chosen.
Button relaxed=Ui.button(activity,"Relaxed",()->{}),normal=Ui.button(activity,"Normal",()->{}),quick=Ui.button(activity,"Quick",()->{});Button[] responseButtons={relaxed,normal,quick};int[] values={500,300,180};Runnable paintResponse=()->{for(int i=0;i<3;i++)Ui.selected(responseButtons[i],hold==values[i]);};for(int i=0;i<3;i++){int index=i;responseButtons[i].setOnClickListener(v->{hold=values[index];paintResponse.run();});activity.rowButton(responses,responseButtons[i],44);}paintResponse.run();controls.addView(responses);


// Unlike the other choices, this switch writes its preference the moment it changes.
section("Updates");LinearLayout update=card();Switch auto=new Switch(activity);auto.setText("Check automatically");auto.setTextSize(15);auto.setTextColor(Ui.TEXT);auto.setChecked(activity.prefs.getBoolean("auto",true));auto.setOnCheckedChangeListener((b,c)->activity.prefs.edit().putBoolean("auto",c).apply());update.addView(auto);
TextView version=text("Installed version  0.3.1",13,Ui.MUTED);version.setPadding(0,Ui.dp(activity,14),0,Ui.dp(activity,10));update.addView(version);
update.addView(Ui.button(activity,"Check for updates",()->new Updater(activity).check(true)),new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,48)));
section("Saved on your phone");content.addView(text("Pictures/Still  ·  Movies/Still\nEnable these folders in your photo-backup apps.",13,Ui.MUTED));

// Export and control choices are written only after save accepts the connection fields, so an
// invalid address keeps the dialog open with nothing saved.
Button save=Ui.button(activity,"Save settings",()->{if(!save())return;activity.prefs.edit().putBoolean("png",png).putInt("quality",quality).putInt("hold",hold).apply();dialog.dismiss();});Ui.primary(save);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,52));p.topMargin=Ui.dp(activity,16);root.addView(save,p);
// MATCH_PARENT both ways, so the dialog window fills the screen.
dialog.setContentView(root);dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));dialog.getWindow().setStatusBarColor(Ui.BG);dialog.getWindow().setNavigationBarColor(Ui.BG);dialog.show();dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);} 

boolean save(){String endpoint=server.getText().toString().trim().replaceAll("/+$","");if(!endpoint.startsWith("https://")){Ui.message(activity,"Server address","Use the full HTTPS address for your Immich server.","Got it",null);return false;}String k=key.getText().toString().trim();if(!endpoint.equals(activity.prefs.getString("server","")) || !k.equals(activity.prefs.getString("key",""))){activity.sourceId=null;activity.source=null;activity.prefs.edit().putString("connection",k.isEmpty()?"Not connected · local editing available":"Connection not tested").apply();}activity.prefs.edit().putString("server",endpoint).putString("key",k).apply();return true;}

/**
 * The tag check keeps the button from being added twice, since both show and each failed test call
 * this. Pressing it saves first, then opens AccessActivity with the stored server address.
 */
void gateway(LinearLayout parent){if(parent.findViewWithTag("gateway")!=null)return;Button open=Ui.button(activity,"Authenticate server access",()->{if(!save())return;Intent i=new Intent(activity,AccessActivity.class);i.putExtra("url",activity.prefs.getString("server",""));activity.startActivity(i);});open.setTag("gateway");LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,48));p.topMargin=Ui.dp(activity,12);parent.addView(open,p);parent.addView(text("Your server’s access gate needs a browser sign-in. This is separate from the Immich API key.",12,Ui.MUTED));} }
