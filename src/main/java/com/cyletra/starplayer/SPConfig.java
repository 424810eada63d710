/*
 * Shows the player's settings screen: an 18-row list whose rows edit values kept in the private
 * "starcfg" SharedPreferences. onCreate loads the label arrays and the settings into fields, and
 * ConfigAdapter draws each row from those fields. onListItemClick opens a single-choice dialog
 * backed by one of the inner adapters, or flips a checkbox; each handler sets the field, commits
 * the preference, then calls notifyDataSetChanged so the row is redrawn. The key-mapping choice
 * can chain into two more dialogs for the three combination slots. The block-display toggle may
 * wait on the RECORD_AUDIO permission result before it turns on.
 */
package com.cyletra.starplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Extends ListActivity, so setListAdapter and onListItemClick tie the list rows to the MENU_
 * positions below.
 */
public class SPConfig extends ListActivity {
	
	/**
	 * Row positions in the main list. ConfigAdapter.getCount returns 18, so these values 0 to 17
	 * index aszMainMain and aszMainSub and serve as the switch labels in onListItemClick and
	 * getView. Rows 0, 9 and 12 are drawn as section titles and do nothing when clicked.
	 */
	private final int MENU_TITLE_BTNCFG = 0;
	private final int MENU_MAPPING = 1;
	private final int MENU_MAPPING_FB = 2;
	private final int MENU_MAPPING_STICK = 3;
	private final int MENU_MAPPING_STICKLONG = 4;
	private final int MENU_MAPPING_SHADOW = 5;	
	private final int MENU_AB_STARAUTOADD = 6;
	private final int MENU_RPT_AUTOPAUSE = 7;	
	private final int MENU_RPT_CNTINC = 8;
	private final int MENU_TITLE_AUDIOCFG = 9;	
	private final int MENU_SILENCE_ANAL = 10;
	private final int MENU_DECODING_VOL = 11;
	private final int MENU_TITLE_SCREENCFG = 12;	
	private final int MENU_SHOW_BLOCK = 13;
	private final int MENU_TAG_TITLE = 14;
	private final int MENU_LCD_OPTION = 15;
	private final int MENU_TXT_DECODING = 16;
	private final int MENU_TXT_SIZE = 17;
	
	/**
	 * Labels loaded once in onCreate from string-array resources. The adapters use their lengths
	 * as item counts and index them by stored settings, so each array needs an entry for every
	 * value its setting can hold.
	 */
	String[] aszMainMain;
	String[] aszMainSub;
	String[] aszFBKeyOption;
	String[] aszStarKeyOption;
	String[] aszShadowKeyOption;
	String[] aszRPTPause;
	String[] aszRptIncCnt;
	String[] aszLCDOption;
	String[] aszSLDurMenu;
	String[] aszSLDurTxt;
	String[] aszSize;
	String[] aszTxtDec;
	String[] aszKeyMap;
	String[] aszCombiKeyMap;
	String[] aszCombiKeyTop;
	
	/**
	 * Copy of the latest telephony service state, set by the listener registered in onCreate.
	 */
	private ServiceState ss;
	
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 771000;
	
	/**
	 * prefs is opened in onCreate; editor is replaced with prefs.edit() before every write, and
	 * each write is committed at once.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	/**
	 * combiTopAdapter is kept as a field, unlike the other dialog adapters, so the nested
	 * combination handler can refresh the very instance shown in the open slot dialog.
	 */
	private ConfigAdapter caAdapter;
	private CombiKeyTopAdapter combiTopAdapter;
	private int keyMapFB;
	/**
	 * Holds the mapping id taken from column 0 of SPGlobal.KEYMAP_ARRAY, not the list index;
	 * ConfigAdapter turns it back into a row through KEYMAP_ARRAY_ID2IDX.
	 */
	private int keyMap;	
	/**
	 * Combination ids for the three slots of the combination picker, taken from column 0 of
	 * SPGlobal.KEYMAPCOMBI_ARRAY and saved as cmbc, cmbd and cmbl.
	 */
	private int keyMapCombiCLK;
	private int keyMapCombiDCLK;
	private int keyMapCombiLCLK;	
	private boolean keyMapABAutoAdd;
	/**
	 * Hold mapped values from SPGlobal.CFG_RPT_PAUSE_MAP and CFG_RTP_INC_CNT_MAP rather than list
	 * positions; ConfigAdapter maps them back to label positions.
	 */
	private int keyMapRptPause = 0;
	private int keyMapRptCnt = 0;
	/**
	 * Stick codes from SPGlobal.getStickKeyMapCode; a negative value, such as the -1 default of
	 * lstk, is drawn as ---.
	 */
	private int keyMapStick;
	private int keyMapStickLong;
	private int keyMapShadow;
	private int showAllFile;
	private int silenceAnalyze;
	private int basicVol;
	/**
	 * Which combination slot (0, 1 or 2) was picked in the top dialog; it decides which field the
	 * slot dialog writes and which value CombiKeyMapAdapter highlights.
	 */
	private int keyMapCombiTopSelIdx = 0;
	private boolean keyMapBlockDisp = false;
	private boolean keyMapTitle;
	private int lcdOption, textSize, textDecoding;
	
	/**
	 * Theme color that the dialog adapters use to mark the row matching the current value; the
	 * other rows are drawn light gray.
	 */
	int appCol;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cfglist);
		
		// Every label array must be loaded before setListAdapter at the end of onCreate, because
		// getView indexes them on the first draw.
		aszFBKeyOption =  getResources().getStringArray(R.array.cfg_fbkey);
		aszStarKeyOption =  getResources().getStringArray(R.array.cfg_stickkey);
		aszShadowKeyOption =  getResources().getStringArray(R.array.cfg_shadowkey);
		aszRPTPause =  getResources().getStringArray(R.array.cfg_rpt_pause);
		aszRptIncCnt =  getResources().getStringArray(R.array.cfg_rpt_cnt);
		aszLCDOption =  getResources().getStringArray(R.array.cfg_lcd);
		aszSLDurMenu =  getResources().getStringArray(R.array.cfg_sldur_menu);
		aszSLDurTxt =  getResources().getStringArray(R.array.cfg_sldur_txt);
		aszSize =  getResources().getStringArray(R.array.cfg_size);
		aszTxtDec =  getResources().getStringArray(R.array.cfg_txt_dec);
		aszKeyMap =  getResources().getStringArray(R.array.cfg_key_map);
		aszMainMain = getResources().getStringArray(R.array.cfg_mn_main);
		aszMainSub =  getResources().getStringArray(R.array.cfg_mn_sub);
		aszCombiKeyTop = getResources().getStringArray(R.array.cfg_combi_top);
		aszCombiKeyMap = getResources().getStringArray(R.array.cfg_combi_key_map);
		appCol = getResources().getColor(R.color.app_theme);
				
	    // Registers for service-state changes; each callback stores a copy of the state in ss and
	    // logs it.
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    tm.listen(new PhoneStateListener() {
	    	@Override
	    	public void onServiceStateChanged(ServiceState serviceState) {
	    			ss = new ServiceState(serviceState);
	    			Log.i("SPConfig", "onServiceStateChanged:"+ss.getState());
	    		}
	    	}, PhoneStateListener.LISTEN_SERVICE_STATE);	
		
		// The fields read here are what the adapters draw from, so every
		// handler must update the field as well as the preference.
		prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);
		// The second arguments are first-run defaults: an absent mkey reads as id 0, and an absent
		// lstk reads as -1, which the stick rows show as ---.
		keyMapFB = prefs.getInt("ffdur", 0);
		keyMap = prefs.getInt("mkey", 0);				
		keyMapCombiCLK = prefs.getInt("cmbc", 0);
		keyMapCombiDCLK = prefs.getInt("cmbd", 0);
		keyMapCombiLCLK = prefs.getInt("cmbl", 0);		
		
		keyMapABAutoAdd = prefs.getBoolean("abstar", true);
		keyMapRptPause = prefs.getInt("abpause", 0);
		keyMapRptCnt = prefs.getInt("rptcntinc", Study.REPEAT_INFINITE);
		keyMapStick = prefs.getInt("stk", SPGlobal.KEYMAP_STICK_REPEATSTAR);
		keyMapStickLong = prefs.getInt("lstk", -1);
		keyMapShadow = prefs.getInt("shdw", 0);
		
		showAllFile = prefs.getInt("showall", 1);
		
		showAllFile = 0;
		
		silenceAnalyze = prefs.getInt("slc", 1);
		
		// dvol, font, tdec and lcd are stored as plain list positions, so each default must be a
		// valid index into aszSize, aszTxtDec or aszLCDOption; a dvol default of 2, for example,
		// needs at least three size labels.
		basicVol = prefs.getInt("dvol", 2);
		keyMapBlockDisp = prefs.getBoolean("dblock", false);
		keyMapTitle = prefs.getBoolean("ttitle", true);
		lcdOption = prefs.getInt("lcd", 0);
		textSize = prefs.getInt("font", 1);
		textDecoding = prefs.getInt("tdec", 0);
		
		
		// Both adapters are built only after the fields are read. Only caAdapter goes on the list;
		// combiTopAdapter waits for the combination dialog.
		caAdapter = new ConfigAdapter();
		combiTopAdapter = new CombiKeyTopAdapter();
		setListAdapter(caAdapter);
	}
	
	/**
	 * Dispatches on position, which equals the row's MENU_ constant because ConfigAdapter draws
	 * rows in that order. The dialogs preselect item 0 in setSingleChoiceItems; the current value
	 * is marked instead by the adapter coloring its row with appCol.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("SPConfig", "onListItemClick:"+id);
		switch(position) {
		case MENU_MAPPING_STICK:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_sel_button)
			.setSingleChoiceItems(new StarKeyMapAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "MENU_MAPPING_STICK Selected:"+which);
					// which is a list position. getStickKeyMapCode turns it into the stored code,
					// and StarKeyMapAdapter maps it back with getStickKeyMapIdx.
					int keymapStickCode = SPGlobal.getStickKeyMapCode(which);
					
					editor = prefs.edit();
					
					// code 51 binds both short and long stick presses together
					if(keymapStickCode == SPGlobal.KEYMAP_STICK_SHD){					
						Toast.makeText(SPConfig.this, R.string.cfg_stickkey_shd,  Toast.LENGTH_SHORT).show();
						keyMapStick = keymapStickCode;
						keyMapStickLong = keymapStickCode;						
						editor.putInt("stk", keyMapStick);
						editor.putInt("lstk", keyMapStick);
					}
					else{
						// Choosing any other code while the long press still holds the shared code
						// resets the long press to KEYMAP_STICK_REPEATSTAR, so the pair is never
						// left half bound. Example: with stk = lstk = KEYMAP_STICK_SHD, picking
						// code X ends with stk = X and lstk = REPEATSTAR.
						if(keyMapStickLong == SPGlobal.KEYMAP_STICK_SHD){
							Toast.makeText(SPConfig.this, R.string.cfg_stickkey_shdr,  Toast.LENGTH_SHORT).show();
							keyMapStickLong = SPGlobal.KEYMAP_STICK_REPEATSTAR;
							editor.putInt("lstk", keyMapStickLong);
						}
						keyMapStick = keymapStickCode;
						editor.putInt("stk", keyMapStick);
					}
					
					// One commit carries both keys, so stk and lstk are saved together.
					editor.commit();
					
					// Redraws the main list from the updated fields; the dialog then closes on the
					// first tap.
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;
		case MENU_MAPPING_STICKLONG:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_sel_button)
			.setSingleChoiceItems(new StarLongKeyMapAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "MENU_MAPPING_STICKLONG Selected:"+which);
					
					int keymapStickCode = SPGlobal.getStickKeyMapCode(which);
					
					editor = prefs.edit();
					
					// Mirrors the short-press handler with the roles swapped. The shared code sets
					// both keys; any other code first resets a shared short press to REPEATSTAR
					// and then stores lstk.
					if(keymapStickCode == SPGlobal.KEYMAP_STICK_SHD){
						Toast.makeText(SPConfig.this, R.string.cfg_stickkey_shd,  Toast.LENGTH_SHORT).show();
						keyMapStick = keymapStickCode;
						keyMapStickLong = keymapStickCode;						
						editor.putInt("stk", keyMapStickLong);
						editor.putInt("lstk", keyMapStickLong);
					}
					else{
						if(keyMapStick == SPGlobal.KEYMAP_STICK_SHD){
							Toast.makeText(SPConfig.this, R.string.cfg_stickkey_shdr,  Toast.LENGTH_SHORT).show();
							keyMapStick = SPGlobal.KEYMAP_STICK_REPEATSTAR;
							editor.putInt("stk", keyMapStick);
						}
						keyMapStickLong = keymapStickCode;
						editor.putInt("lstk", keyMapStickLong);
					}					
					editor.commit();					
					
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();			
			break;		
		case MENU_MAPPING_SHADOW:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.cfg_shadow_title)
			.setSingleChoiceItems(new ShadowKeyMapAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "MENU_MAPPING_SHADOW Selected:"+which);
					// The shadow, fast-forward, volume, LCD, decoding and size handlers store the
					// list position itself, and their adapters compare it with pos directly.
					keyMapShadow = which;
					
					editor = prefs.edit();
					editor.putInt("shdw", keyMapShadow);
					editor.commit();
					
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;
		case MENU_MAPPING_FB:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_sel_button)
			.setSingleChoiceItems(new KeyMapFBAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					keyMapFB = which;
					
					editor = prefs.edit();
					editor.putInt("ffdur", keyMapFB);
					editor.commit();
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;		
		case MENU_MAPPING:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_sel_button)
			.setSingleChoiceItems(new KeyMapAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					// Stores the id in column 0 of the chosen row. The commit happens before any
					// combination sub-dialog opens, so mkey is saved even if the user leaves the
					// slot picker untouched.
					keyMap = SPGlobal.KEYMAP_ARRAY[which][0];
					editor = prefs.edit();
					editor.putInt("mkey", keyMap);
					editor.commit();
					// key map 8 is the combination mapping, which needs its own sub-selection
					if(keyMap == SPGlobal.KEYMAP_ID_COMBI){
						// Opens the slot picker with the shared combiTopAdapter; each slot row
						// shows the icon of its current combination.
						new AlertDialog.Builder(new ContextThemeWrapper(SPConfig.this, R.style.dialog_light))
						.setTitle(R.string.alert_sel_button)
						.setSingleChoiceItems(combiTopAdapter, 0, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i("SPConfig", "COMBI TOP Selected:"+which);
								// Saved before the slot dialog opens, because both its handler and
								// CombiKeyMapAdapter read it to know which slot is being edited.
								keyMapCombiTopSelIdx = which;
								new AlertDialog.Builder(new ContextThemeWrapper(SPConfig.this, R.style.dialog_light))
								.setTitle(R.string.alert_sel_button)
								.setSingleChoiceItems(new CombiKeyMapAdapter(), 0, 
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Log.i("SPConfig", "CombiKeyMapAdapter:"+which);										
										// Writes only the slot chosen in the top dialog. For
										// example, slot 1 with which = 2 stores
										// KEYMAPCOMBI_ARRAY[2][0] into keyMapCombiDCLK and cmbd.
										switch(keyMapCombiTopSelIdx){
										case 0:
											keyMapCombiCLK = SPGlobal.KEYMAPCOMBI_ARRAY[which][0];
											editor = prefs.edit();
											editor.putInt("cmbc", keyMapCombiCLK);
											editor.commit();
											break;
										case 1:											
											keyMapCombiDCLK = SPGlobal.KEYMAPCOMBI_ARRAY[which][0];
											editor = prefs.edit();
											editor.putInt("cmbd", keyMapCombiDCLK);
											editor.commit();
											break;
										case 2:
											keyMapCombiLCLK = SPGlobal.KEYMAPCOMBI_ARRAY[which][0];
											editor = prefs.edit();
											editor.putInt("cmbl", keyMapCombiLCLK);
											editor.commit();
											break;
										}
										caAdapter.notifyDataSetChanged();
										dialog.dismiss();
										// Refreshes the slot picker, which is still open, so the
										// icon of the edited slot updates; the user closes the
										// picker with OK.
										combiTopAdapter.notifyDataSetChanged();										
									}									
								}).show();
								
							}									
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
							  public void onClick(DialogInterface dialog, int id) {								   
								   dialog.dismiss();
							  }
						})							
						.show();
						// The key-map dialog closes right after the slot picker is shown, which
						// leaves the slot picker on screen.
						caAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
					else{					
						caAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
			}).show();
			break;
		case MENU_TITLE_AUDIOCFG:
			break;		
		case MENU_AB_STARAUTOADD:
			// Flips the field and commits it. The checkbox the user sees is the one ConfigAdapter
			// draws from keyMapABAutoAdd after notifyDataSetChanged.
			LayoutInflater li = (LayoutInflater) v.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View cv = li.inflate(R.layout.cfglstitem, null);
			ImageView iv = (ImageView) cv.findViewById(R.id.imageView1);
			if(keyMapABAutoAdd){
				keyMapABAutoAdd = false;
				iv.setBackgroundResource(android.R.drawable.checkbox_off_background);				
			}
			else{
				keyMapABAutoAdd = true;
				iv.setBackgroundResource(android.R.drawable.checkbox_on_background);				
			}
			editor = prefs.edit();
			editor.putBoolean("abstar", keyMapABAutoAdd);
			editor.commit();			
			caAdapter.notifyDataSetChanged();			
			break;
		case MENU_RPT_AUTOPAUSE:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(aszMainMain[MENU_RPT_AUTOPAUSE])
			.setSingleChoiceItems(new RptPauseAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					// Stores the mapped value, not which; ConfigAdapter turns 0, 500, 1000, 2000
					// and 3000 back into positions 0 to 4.
					keyMapRptPause = SPGlobal.CFG_RPT_PAUSE_MAP[which];
					editor = prefs.edit();
					editor.putInt("abpause", keyMapRptPause);
					editor.commit();
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();					
				}
			}).show();
			break;
		case MENU_RPT_CNTINC:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.cfg_rtpcnt_title)
			.setSingleChoiceItems(new RptIncAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the mapped count; RptIncAdapter later highlights the row whose map
					// entry equals it.
					keyMapRptCnt = SPGlobal.CFG_RTP_INC_CNT_MAP[which];
					editor = prefs.edit();
					editor.putInt("rptcntinc", keyMapRptCnt);
					editor.commit();
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();					
				}
			}).show();
			break;
		case MENU_SILENCE_ANAL:
			Log.i("SPConfig", "Change silenceAnalyze from:"+silenceAnalyze);
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.cfg_sldur_title)
			.setSingleChoiceItems(new SLDurAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					// The mapped value is stored, and ConfigAdapter also uses it as an index into
					// aszSLDurTxt, so every entry of CFG_SL_DUR_SEL_2_DB_MAP must be a valid
					// position there.
					silenceAnalyze = SPGlobal.CFG_SL_DUR_SEL_2_DB_MAP[which];
					editor = prefs.edit();
					editor.putInt("slc", silenceAnalyze);
					editor.commit();
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;
		case MENU_DECODING_VOL:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_dec_vol_level)
			.setSingleChoiceItems(new BasicVolAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					basicVol = which;
					
					editor = prefs.edit();
					// The same position indexes aszSize when the volume row is drawn.
					editor.putInt("dvol", which);
					editor.commit();
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;
		case MENU_SHOW_BLOCK:
			li = (LayoutInflater) v.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			cv = li.inflate(R.layout.cfglstitem, null);
			iv = (ImageView) cv.findViewById(R.id.imageView1);
			// Turning off never needs the permission. Turning on needs requestPermission to return
			// true; when it returns false the field stays false, false is committed, and
			// onRequestPermissionsResult sets the final value later.
			if(keyMapBlockDisp){
				keyMapBlockDisp = false;
				iv.setImageResource(android.R.drawable.checkbox_off_background);				
			}
			else if(requestPermission()){
				keyMapBlockDisp = true;
				iv.setImageResource(android.R.drawable.checkbox_on_background);
			}
			editor = prefs.edit();
			editor.putBoolean("dblock", keyMapBlockDisp);
			editor.commit();			
			caAdapter.notifyDataSetChanged();	
			break;
			
		case MENU_TAG_TITLE:
			li = (LayoutInflater) v.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			cv = li.inflate(R.layout.cfglstitem, null);
			iv = (ImageView) cv.findViewById(R.id.imageView1);
			// A plain toggle like the A-B row, with no permission step.
			if(keyMapTitle){
				keyMapTitle = false;
				iv.setBackgroundResource(android.R.drawable.checkbox_off_background);				
			}
			else{
				keyMapTitle = true;
				iv.setBackgroundResource(android.R.drawable.checkbox_on_background);				
			}
			editor = prefs.edit();
			editor.putBoolean("ttitle", keyMapTitle);
			editor.commit();	
			caAdapter.notifyDataSetChanged();			
			break;
		case MENU_LCD_OPTION:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_lcd_option)
			.setSingleChoiceItems(new LCDOptionAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lcdOption = which;
					editor = prefs.edit();
					editor.putInt("lcd", which);
					editor.commit();					
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;		
			
		case MENU_TXT_DECODING:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_text_enc_type)
			.setSingleChoiceItems(new TextDecodingAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logs the label of the chosen position; which is always below
					// aszTxtDec.length because TextDecodingAdapter uses that length as its count.
					Log.i("SPConfig", "Decoding Selected:"+aszTxtDec[which]);
					textDecoding = which;
					editor = prefs.edit();
					editor.putInt("tdec", which);
					editor.commit();					
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();
			break;
		case MENU_TXT_SIZE:
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_light))
			.setTitle(R.string.alert_text_size)
			.setSingleChoiceItems(new TextSizeAdapter(), 0, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("SPConfig", "Selected:"+which);
					
					textSize = which;
					editor = prefs.edit();
					editor.putInt("font", which);
					editor.commit();					
					caAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}).show();			
			
			break;							
		}
	}
	
	/**
	 * Copies the whole input file, from position 0 up to its size, into the output channel with a
	 * single transferTo call, and returns the byte count that call reports. The nested finally
	 * closes the output channel even if closing the input channel throws.
	 */
	public long copyFile(FileInputStream fis, FileOutputStream fos) throws IOException {
	    FileChannel iChannel =  null;
	    FileChannel oChannel = null;
	    long transfered = 0;
	    try {
	        iChannel = fis.getChannel();
	        oChannel = fos.getChannel();
	        transfered = iChannel.transferTo(0, iChannel.size(), oChannel);
	    } finally {
	        try {
	            if (iChannel != null) {
	            	iChannel.close();
	            }
	        } finally {
	            if (oChannel != null) {
	            	oChannel.close();
	            }
	        }
	    }
	    return transfered;
	}
	
	/**
	 * Returns true when RECORD_AUDIO is usable: always below API level 23 (M), where the check is
	 * skipped, or when the permission is already granted. Otherwise it starts the runtime request
	 * and returns false, so callers must treat false as pending rather than denied.
	 */
	public boolean requestPermission(){	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {

				String[] requestPermission = new String[1];
				requestPermission[0] = Manifest.permission.RECORD_AUDIO;
				// Permission is not granted yet; the result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, requestPermission,
						MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
				return false;
			}
		}

		return true;
	}

	/**
	 * Handles only the RECORD_AUDIO request code. Each result entry sets keyMapBlockDisp to
	 * whether it was granted, commits dblock and redraws the list; with one permission requested
	 * there is one pass. An empty result array, which Android delivers when the request is
	 * interrupted, leaves the setting unchanged.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
				for(int i = 0; i < grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						keyMapBlockDisp = false;
					}
					else{
						keyMapBlockDisp = true;
					}

					editor = prefs.edit();
					editor.putBoolean("dblock", keyMapBlockDisp);
					editor.commit();
					caAdapter.notifyDataSetChanged();
				}
			}
			return;
		}
	}
	
	/**
	 * Draws the main settings list. Its fixed count of 18 must match the MENU_ constants and the
	 * lengths of aszMainMain and aszMainSub.
	 */
	private class ConfigAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 18;
		}

		/**
		 * Rows carry no item objects; getView reads the setting fields directly.
		 */
		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each row starts from the layout defaults and
			// nothing from another position carries over.
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfglstitem, null);
			
			TextView tv1 =(TextView) v.findViewById(R.id.textView1);
			TextView tv2 =(TextView) v.findViewById(R.id.textView2);
			TextView tv3 =(TextView) v.findViewById(R.id.textView3);
			
			tv1.setText(aszMainMain[pos]);
			tv2.setText(aszMainSub[pos]);
			
			// tv3 and the image start hidden; each case below shows only what its setting needs.
			tv3.setVisibility(View.GONE);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			iv.setVisibility(View.GONE);
			
			View vh;
			
			int textCol = SPConfig.this.getResources().getColor(R.color.gcol_white);
			
			
			Drawable background = null;
			
			int idx = 0;
			switch(pos){		
			// Section header rows use the half-tone theme background, hide view1 and the subtitle,
			// and draw the title at 40sp in fake bold.
			case MENU_TITLE_BTNCFG:
				v.setBackgroundResource(R.color.app_theme_half);
				
				vh = v.findViewById(R.id.view1);
				vh.setVisibility(View.GONE);
				tv1.setTextColor(textCol);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
				tv1.setPaintFlags(tv1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				tv2.setVisibility(View.GONE);				
				
				break;
			case MENU_MAPPING:
				
				vh = v.findViewById(R.id.view1);
				vh.setVisibility(View.GONE);				
				// Converts the stored id back to a KEYMAP_ARRAY row so the mapping's icon from
				// column 1 can be shown.
				idx = SPGlobal.KEYMAP_ARRAY_ID2IDX[keyMap];				
				
				iv.setBackgroundResource(SPGlobal.KEYMAP_ARRAY[idx][1]);
				iv.setVisibility(View.VISIBLE);
				break;
			case MENU_MAPPING_FB:
				
				tv3.setText(aszFBKeyOption[keyMapFB]);
				tv3.setVisibility(View.VISIBLE);
				break;
			case MENU_MAPPING_STICK:
				
				// Negative codes skip getStickKeyMapIdx and show --- instead.
				if(keyMapStick < 0){
					tv3.setText("---");
				}
				else{				
					idx = SPGlobal.getStickKeyMapIdx(keyMapStick);
					tv3.setText(aszStarKeyOption[idx]);
				}
				
				tv3.setVisibility(View.VISIBLE);
				
				background = SPConfig.this.getResources().getDrawable(R.drawable.magicstick);
				// mutate gives this drawable its own state, so setting alpha 160 (of 255) does not
				// change other drawables loaded from the same resource.
				background.mutate().setAlpha(160);
				iv.setBackgroundDrawable(background);
				iv.setVisibility(View.VISIBLE);
				break;
			case MENU_MAPPING_STICKLONG:				
				if(keyMapStickLong < 0){
					tv3.setText("---");
				}
				else{				
					idx = SPGlobal.getStickKeyMapIdx(keyMapStickLong);
					tv3.setText(aszStarKeyOption[idx]);
				}
				
				tv3.setVisibility(View.VISIBLE);				
				
				background = SPConfig.this.getResources().getDrawable(R.drawable.magicstick);
				background.mutate().setAlpha(160);
				iv.setBackgroundDrawable(background);
				iv.setVisibility(View.VISIBLE);
				break;			
			case MENU_MAPPING_SHADOW:
				tv3.setText(aszShadowKeyOption[keyMapShadow]);
				tv3.setVisibility(View.VISIBLE);
				
				background = SPConfig.this.getResources().getDrawable(R.drawable.shadow);
				background.mutate().setAlpha(160);
				iv.setBackgroundDrawable(background);
				iv.setVisibility(View.VISIBLE);
				break;			
			case MENU_AB_STARAUTOADD:				
				if(keyMapABAutoAdd){
					iv.setImageResource(android.R.drawable.checkbox_on_background);
				}
				else{
					iv.setImageResource(android.R.drawable.checkbox_off_background);
				}						
				iv.setVisibility(View.VISIBLE);
				break;
			case MENU_RPT_AUTOPAUSE:
				// Maps the stored value back to a label position. For example, 2000 gives idx 3,
				// and any value not listed falls back to idx 0.
				if(keyMapRptPause == 0)
					idx = 0;
				else if(keyMapRptPause == 500)
					idx = 1;
				else if(keyMapRptPause == 1000)
					idx = 2;
				else if(keyMapRptPause == 2000)
					idx = 3;
				else if(keyMapRptPause == 3000)
					idx = 4;
				else
					idx = 0;
				
				tv3.setText(aszRPTPause[idx]);
				tv3.setVisibility(View.VISIBLE);
				
				iv.setVisibility(View.GONE);
				break;				
			case MENU_RPT_CNTINC:
				// Counts 1, 2, 3, 5 and 10 map to positions 1 to 5; any other value, such as 0 or
				// 4, shows position 0.
				if(keyMapRptCnt == 1)
					idx = 1;
				else if(keyMapRptCnt == 2)
					idx = 2;
				else if(keyMapRptCnt == 3)
					idx = 3;
				else if(keyMapRptCnt == 5)
					idx = 4;
				else if(keyMapRptCnt == 10)
					idx = 5;
				else
					idx = 0;
				
				tv3.setText(aszRptIncCnt[idx]);
				tv3.setVisibility(View.VISIBLE);
				
				iv.setVisibility(View.GONE);
				break;						
			case MENU_TITLE_AUDIOCFG:
				v.setBackgroundResource(R.color.app_theme_half);
				
				vh = v.findViewById(R.id.view1);
				vh.setVisibility(View.GONE);
				tv1.setTextColor(textCol);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
				tv1.setPaintFlags(tv1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				tv2.setVisibility(View.GONE);				
				
				break;
			case MENU_SILENCE_ANAL:
				// Uses the stored mapped value itself as the label index.
				tv3.setText(aszSLDurTxt[silenceAnalyze]);
				tv3.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);				
				break;
			case MENU_DECODING_VOL:
				// The volume row reuses the aszSize labels shared with the text size row.
				tv3.setText(aszSize[basicVol]);
				tv3.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
				break;
			case MENU_TITLE_SCREENCFG:
				v.setBackgroundResource(R.color.app_theme_half);
				
				vh = v.findViewById(R.id.view1);
				vh.setVisibility(View.GONE);
				tv1.setTextColor(textCol);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
				tv1.setPaintFlags(tv1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				tv2.setVisibility(View.GONE);				
				
				break;
			case MENU_SHOW_BLOCK:
				if(keyMapBlockDisp){
					iv.setImageResource(android.R.drawable.checkbox_on_background);
				}
				else{
					iv.setImageResource(android.R.drawable.checkbox_off_background);
				}						
				iv.setVisibility(View.VISIBLE);
				break;
				
			case MENU_TAG_TITLE:
				if(keyMapTitle){
					iv.setImageResource(android.R.drawable.checkbox_on_background);
				}
				else{
					iv.setImageResource(android.R.drawable.checkbox_off_background);
				}						
				iv.setVisibility(View.VISIBLE);
				break;
				
			case MENU_LCD_OPTION:
				tv3.setText(aszLCDOption[lcdOption]);
				tv3.setVisibility(View.VISIBLE);
				break;
			
			case MENU_TXT_DECODING:
				tv3.setText(aszTxtDec[textDecoding]);
				tv3.setVisibility(View.VISIBLE);
				break;
			case MENU_TXT_SIZE:
				tv3.setText(aszSize[textSize]);
				// Previews the chosen size by drawing the label at CFG_TEXT_SIZE[textSize] sp.
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[textSize]);
				tv3.setVisibility(View.VISIBLE);
				
				break;				
			}
			
			return v;
		}
		
	}	
	
	/**
	 * Lists the aszSize labels for the decoding volume dialog and colors the row equal to
	 * basicVol; the picked position becomes the stored value.
	 */
	private class BasicVolAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszSize.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszSize[pos]);
			if(basicVol == pos){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Uses the same labels as the volume list, but draws each row at its own CFG_TEXT_SIZE size,
	 * so CFG_TEXT_SIZE needs at least aszSize.length entries.
	 */
	private class TextSizeAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszSize.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[pos]);
			tv.setText(aszSize[pos]);
			
			if(textSize == pos){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Highlights the row equal to textDecoding, which is a plain position into aszTxtDec.
	 */
	private class TextDecodingAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return aszTxtDec.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszTxtDec[pos]);
			if(textDecoding == pos){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Highlights the row equal to lcdOption, which is a plain position into aszLCDOption.
	 */
	private class LCDOptionAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszLCDOption.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszLCDOption[pos]);
			if(lcdOption == pos){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	/**
	 * Highlights by mapped value rather than position: the colored row is the one whose
	 * CFG_SL_DUR_SEL_2_DB_MAP entry equals silenceAnalyze.
	 */
	private class SLDurAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszSLDurMenu.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszSLDurMenu[pos]);
			if(silenceAnalyze == SPGlobal.CFG_SL_DUR_SEL_2_DB_MAP[pos]){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Highlights the row whose CFG_RTP_INC_CNT_MAP entry equals keyMapRptCnt; a stored count
	 * missing from the map leaves every row gray.
	 */
	private class RptIncAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszRptIncCnt.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszRptIncCnt[pos]);
			if(SPGlobal.CFG_RTP_INC_CNT_MAP[pos] == keyMapRptCnt){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}			
	
	/**
	 * Uses the same value-based highlight, checked against CFG_RPT_PAUSE_MAP and keyMapRptPause.
	 */
	private class RptPauseAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszRPTPause.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszRPTPause[pos]);
			if(SPGlobal.CFG_RPT_PAUSE_MAP[pos] == keyMapRptPause){
				tv.setTextColor(appCol);
			}
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}		
	
	/**
	 * Positions are stored directly in shdw, so the highlight compares keyMapShadow with pos.
	 */
	private class ShadowKeyMapAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszShadowKeyOption.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszShadowKeyOption[pos]);
			
			if(keyMapShadow == pos)
				tv.setTextColor(appCol);
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Converts the stored short-press code to a position with getStickKeyMapIdx to find the row to
	 * color.
	 */
	private class StarKeyMapAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszStarKeyOption.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszStarKeyOption[pos]);			
			if(SPGlobal.getStickKeyMapIdx(keyMapStick) == pos)
				tv.setTextColor(appCol);
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	/**
	 * Inherits the count and ids and changes only the highlight, which follows keyMapStickLong, so
	 * both stick dialogs list the same options.
	 */
	private class StarLongKeyMapAdapter extends  StarKeyMapAdapter{

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszStarKeyOption[pos]);			
			if(SPGlobal.getStickKeyMapIdx(keyMapStickLong) == pos)
				tv.setTextColor(appCol);
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}	
	
	
	
	/**
	 * Positions map straight to ffdur values, so the highlight is keyMapFB equal to pos.
	 */
	private class KeyMapFBAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszFBKeyOption.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitemtxt, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(aszFBKeyOption[pos]);
			if(keyMapFB == pos)
				tv.setTextColor(appCol);
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}
	
	/**
	 * Rows for the three combination slots. Positions 0, 1 and 2 show the icon of keyMapCombiCLK,
	 * keyMapCombiDCLK and keyMapCombiLCLK, found through KEYMAPCOMBI_ID2IDX and column 1 of
	 * KEYMAPCOMBI_ARRAY; any later position keeps the layout's image.
	 */
	private class CombiKeyTopAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszCombiKeyTop.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfglstitem, null);
			TextView tv1 =(TextView) v.findViewById(R.id.textView1);
			TextView tv2 =(TextView) v.findViewById(R.id.textView2);
			TextView tv3 =(TextView) v.findViewById(R.id.textView3);
			tv1.setText(aszCombiKeyTop[pos]);
			tv1.setTextColor(Color.DKGRAY);
			tv2.setText(" ");
			tv3.setVisibility(View.GONE);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			int idx = -1;
			switch(pos){
			case 0:
				idx = SPGlobal.KEYMAPCOMBI_ID2IDX[keyMapCombiCLK];				
				iv.setBackgroundResource(SPGlobal.KEYMAPCOMBI_ARRAY[idx][1]);				
				iv.setVisibility(View.VISIBLE);				
				break;
			case 1:
				idx = SPGlobal.KEYMAPCOMBI_ID2IDX[keyMapCombiDCLK];				
				iv.setBackgroundResource(SPGlobal.KEYMAPCOMBI_ARRAY[idx][1]);				
				iv.setVisibility(View.VISIBLE);							
				break;
			case 2:
				idx = SPGlobal.KEYMAPCOMBI_ID2IDX[keyMapCombiLCLK];				
				iv.setBackgroundResource(SPGlobal.KEYMAPCOMBI_ARRAY[idx][1]);				
				iv.setVisibility(View.VISIBLE);							
				break;
			}
			
			return v;
		}
		
	}		
	
	/**
	 * Lists every combination with its icon from column 1. It colors the row whose id in column 0
	 * matches the field of the slot in keyMapCombiTopSelIdx, so that index must be set before this
	 * dialog is shown.
	 */
	private class CombiKeyMapAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszCombiKeyMap.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitem, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			iv.setBackgroundResource(SPGlobal.KEYMAPCOMBI_ARRAY[pos][1]);
			
			tv.setText(aszCombiKeyMap[pos]);
			tv.setTextColor(Color.LTGRAY);
			switch(keyMapCombiTopSelIdx){
			case 0:				
				if(keyMapCombiCLK == SPGlobal.KEYMAPCOMBI_ARRAY[pos][0])
					tv.setTextColor(appCol);				
				break;
			case 1:				
				if(keyMapCombiDCLK == SPGlobal.KEYMAPCOMBI_ARRAY[pos][0])
					tv.setTextColor(appCol);				
				break;
			case 2:				
				if(keyMapCombiLCLK == SPGlobal.KEYMAPCOMBI_ARRAY[pos][0])
					tv.setTextColor(appCol);				
				break;				
			}			
			return v;
		}
	}	
	
	/**
	 * Lists all mappings with their icons, and highlights by comparing the id in column 0 with
	 * keyMap, the same id the click handler stores.
	 */
	private class KeyMapAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return aszKeyMap.length;
		}

		@Override
		public String getItem(int pos) {
			return "";
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View v = li.inflate(R.layout.cfgmenuitem, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			iv.setBackgroundResource(SPGlobal.KEYMAP_ARRAY[pos][1]);
			
			tv.setText(aszKeyMap[pos]);
			if(keyMap == SPGlobal.KEYMAP_ARRAY[pos][0])
				tv.setTextColor(appCol);
			else
				tv.setTextColor(Color.LTGRAY);				
			return v;
		}
		
	}

}
