/*
 * Shows a help screen in which tapping a control opens an SPDialogHelp popup with a title, a
 * description and two usage texts, all read from string resources. onCreate first checks
 * SecurityManager to decide whether to show the trial banner. It then gives each control its own
 * click listener, and every listener funnels into makePopup. The banner text is the exception:
 * tapping it starts an ACTION_SENDTO activity instead of opening a popup. No state is kept between
 * taps, and every popup is built fresh from resources.
 */
package com.cyletra.starplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyletra.global.SPDialogHelp;

/**
 * The class has no fields. Every listener reads its strings through getResources() at tap time
 * rather than caching them.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// This must run before any findViewById below. Otherwise every lookup returns null, and
		// the setOnClickListener calls would throw.
		setContentView(R.layout.help);

        // Without a valid license, show the trial banner
        if (!SecurityManager.getInstance().checkSecurity())
        {
            // Nothing else in this class hides or shows frameLayout4 or textView8, so when
            // checkSecurity returns true they keep whatever visibility the layout gives them.
            FrameLayout fl = (FrameLayout) findViewById( R.id.frameLayout4);
            fl.setVisibility( View.VISIBLE );
            // setPadding takes raw pixels, so the 4 here is 4 physical pixels whatever the screen
            // density.
            fl.setPadding( 0, 4, 0, 0 );

            TextView tvTrial = (TextView) findViewById(R.id.textView8);
            // Unlike the padding, the size uses COMPLEX_UNIT_SP, so 34 scales with density and
            // with the user's font-scale setting.
            tvTrial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            tvTrial.setVisibility( View.VISIBLE );
        }

        ((ImageButton) findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_progbar_title);
                String help = getResources().getString(R.string.help_progbar_desc);
                String left = getResources().getString(R.string.help_progbar_click);
                String right = getResources().getString(R.string.help_progbar_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((TextView) findViewById(R.id.tvABTime)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_rptinfo_title);
                String help = getResources().getString(R.string.help_rptinfo_desc);
                String left = getResources().getString(R.string.help_rptinfo_click);
                String right = getResources().getString(R.string.help_rptinfo_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnLstncfg)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_songmngr_title);
                String help = getResources().getString(R.string.help_songmngr_desc);
                String left = getResources().getString(R.string.help_songmngr_click);
                String right = getResources().getString(R.string.help_songmngr_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnPlay)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_play_title);
                String help = getResources().getString(R.string.help_play_desc);
                String left = getResources().getString(R.string.help_play_click);
                String right = getResources().getString(R.string.help_play_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnStick)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_stick_title);
                String help = getResources().getString(R.string.help_stick_desc);
                String left = getResources().getString(R.string.help_stick_click);
                String right = getResources().getString(R.string.help_stick_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnMenu)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_menu_title);
                String help = getResources().getString(R.string.help_menu_desc);
                String left = getResources().getString(R.string.help_menu_click);
                String right = getResources().getString(R.string.help_menu_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnMngr)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_lstnmngr_title);
                String help = getResources().getString(R.string.help_lstnmngr_desc);
                String left = getResources().getString(R.string.help_lstnmngr_click);
                String right = getResources().getString(R.string.help_lstnmngr_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFB)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_fb_title);
                String help = getResources().getString(R.string.help_fb_desc);
                String left = getResources().getString(R.string.help_fb_click);
                String right = getResources().getString(R.string.help_fb_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFF)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_ff_title);
                String help = getResources().getString(R.string.help_fb_desc);
                String left = getResources().getString(R.string.help_ff_click);
                String right = getResources().getString(R.string.help_ff_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnAB)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_ab_title);
                String help = getResources().getString(R.string.help_ab_desc);
                String left = getResources().getString(R.string.help_ab_click);
                String right = getResources().getString(R.string.help_ab_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFBS)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_fbs_title);
                String help = getResources().getString(R.string.help_fbs_desc);
                String left = getResources().getString(R.string.help_fbs_click);
                String right = getResources().getString(R.string.help_fbs_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFFS)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_ffs_title);
                String help = getResources().getString(R.string.help_fbs_desc);
                String left = getResources().getString(R.string.help_ffs_click);
                String right = getResources().getString(R.string.help_ffs_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnABS)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_abs_title);
                String help = getResources().getString(R.string.help_abs_desc);
                String left = getResources().getString(R.string.help_abs_click);
                String right = getResources().getString(R.string.help_abs_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFBSL)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_fbsl_title);
                String help = getResources().getString(R.string.help_fbsl_desc);
                String left = getResources().getString(R.string.help_fbsl_click);
                String right = getResources().getString(R.string.help_fbsl_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnFFSL)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_ffsl_title);
                String help = getResources().getString(R.string.help_fbsl_desc);
                String left = getResources().getString(R.string.help_ffsl_click);
                String right = getResources().getString(R.string.help_ffsl_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnABSL)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_absl_title);
                String help = getResources().getString(R.string.help_absl_desc);
                String left = getResources().getString(R.string.help_absl_click);
                String right = getResources().getString(R.string.help_absl_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnShd)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_shdw_title);
                String help = getResources().getString(R.string.help_shdw_desc);
                String left = getResources().getString(R.string.help_shdw_click);
                String right = getResources().getString(R.string.help_shdw_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((Button) findViewById(R.id.imgBtnAddStar)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_adds_title);
                String help = getResources().getString(R.string.help_adds_desc);
                String left = getResources().getString(R.string.help_adds_click);
                String right = getResources().getString(R.string.help_adds_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnDelStar)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_dels_title);
                String help = getResources().getString(R.string.help_dels_desc);
                String left = getResources().getString(R.string.help_dels_click);
                String right = getResources().getString(R.string.help_dels_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnSave)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_save_title);
                String help = getResources().getString(R.string.help_save_desc);
                String left = getResources().getString(R.string.help_save_click);
                // null is passed as the fourth argument, so what the popup shows in that slot
                // depends on how SPDialogHelp handles a null lclk text.
                makePopup(title,help,left,null);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnSpdDn)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_sdpdn_title);
                String help = getResources().getString(R.string.help_sdpdn_desc);
                String left = getResources().getString(R.string.help_sdpdn_click);
                String right = getResources().getString(R.string.help_sdpdn_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnSpdUp)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_sdpup_title);
                String help = getResources().getString(R.string.help_sdpdn_desc);
                String left = getResources().getString(R.string.help_sdpup_click);
                String right = getResources().getString(R.string.help_sdpdn_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((ImageButton) findViewById(R.id.imgBtnEq)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String title = getResources().getString(R.string.help_pitch_title);
                String help = getResources().getString(R.string.help_pitch_desc);
                String left = getResources().getString(R.string.help_pitch_click);
                String right = getResources().getString(R.string.help_pitch_lclick);
                makePopup(title,help,left,right);
            }
        });

        ((TextView) findViewById(R.id.textView8)).setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO takes its target from the URI, and that URI comes entirely from
                // the btn_board_uri string. To change where it goes, edit that resource.
                Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse(getResources().getString(R.string.btn_board_uri)));
                startActivity(intent);
            }
        });
    }


    /**
     * Builds a new dialog on each call, with this activity as the context, and passes the four
     * texts through unchanged and in the same order. Each tap therefore shows its own popup.
     */
    private void makePopup(String title,String desc,String clk,String lclk)
    {
        SPDialogHelp helper = new SPDialogHelp(HelpActivity.this,title,desc,clk,lclk);
        helper.show();
    }

	}
