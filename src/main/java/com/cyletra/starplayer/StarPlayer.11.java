package com.cyletra.starplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;

public class StarPlayer extends Activity {
    private IStarPlayerSvc iSPSvc;

    Drawable[] aHelpIcond;

    View textPadScroll;

    String[] aszHelpMain, aszHelpSub;

    int tabColTxt, tabColTxt2;
    Toast globalTst;

    AudioInfo mpp = null;

    /**
     * 1 enables album art for audio tracks.
     */
    int mCfgDispImg = 1;

    GradientDrawable mMusicBg;

    private LinearLayout getContentBodyView(int padding) {
        LinearLayout bodyView = new LinearLayout(this);
        // Horizontal padding is fixed at 8 px; only the vertical padding comes from the argument.
        bodyView.setPadding(8, padding, 8, padding);
        bodyView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        bodyView.setLayoutParams(lP);
        return bodyView;
    }
    
    private LinearLayout getMarginView() {
        LinearLayout marginView = new LinearLayout(this);
        // Spacer 8 px tall spanning the full width.
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 8);
        marginView.setLayoutParams(lP);
        return marginView;
    }

    /**
     * -1 means no line is highlighted as current.
     */
    int smiIndex = -1;

    SMIAdapterInMusic mSMIadapter; // SMI Adapter

    // SMI 자막의 목차를 보여주는 어댑터 클래스
    private class SMIAdapterInMusic extends BaseAdapter {
        /**
         * -1 means no repeat. rptIdxStart >= 0 with rptIdxEnd < 0 is a one-line repeat started
         * from the current line.
         */
        int rptIdxStart = -1;
        int rptIdxEnd = -1;

        @Override
        public int getCount() {
            // Reports no rows until analysis is complete, so getView never reads mSMILst early.
            if (stdy.mSMIAnal.isCompleted())
                return stdy.mSMIAnal.mSMILst.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            // The sync offset is added here and in every command below, so the times shown match
            // the times sent.
            final int tp = stdy.mSMIAnal.mSMILst.get(position).start + stdy.mSMIAnal.getSync();
            /* viewAll */
            LinearLayout viewAll = new LinearLayout(StarPlayer.this);
            viewAll.setOrientation(LinearLayout.VERTICAL);
            /* timeTv */
            TextView timeTv = new TextView(StarPlayer.this);
            timeTv.setTextSize(10);
            timeTv.setText(SPUtil.getHHMMSS(tp)
                    + " ~ "
                    + SPUtil.getHHMMSS(stdy.mSMIAnal.mSMILst.get(position).end
                            + stdy.mSMIAnal.getSync()));
            if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq)
            {
                viewAll.setBackgroundColor(0x20FFFFFF);
                timeTv.setTextColor(0xFFAAAAAA);
            }
            else
            {
                viewAll.setBackgroundColor(0x20000000);
                timeTv.setTextColor(0xFF888888);
            }
            /* subtitleTv */
            final TextView subTv = new TextView(StarPlayer.this);
            subTv.setTextSize(16);
            // A one-line repeat has rptIdxEnd of -1, so the range test fails and the second test
            // keeps it magenta. Repeat colors win over the cyan current-line color.
            if (rptIdxStart <= position && position <= rptIdxEnd)
                subTv.setTextColor(Color.MAGENTA);
            else if (rptIdxStart == position && rptIdxEnd < 0)
                subTv.setTextColor(Color.MAGENTA); // 구간
            else if (smiIndex == position)
                subTv.setTextColor(Color.CYAN);
            else if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq)
                subTv.setTextColor(Color.LTGRAY);
            else
                subTv.setTextColor(Color.DKGRAY);

            subTv.setText(stdy.mSMIAnal.mSMILst.get(position).subTitle);
            viewAll.addView(timeTv);
            viewAll.addView(subTv);
            viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The security check runs before any command is sent. On failure only the
                    // toast is shown and repeat state is unchanged.
                    if (!SecurityManager.getInstance().checkSecurity()) {
                        globalTst.setText(R.string.ctrl_pop_subtitle_goto_err);
                        globalTst.show();
                        return;
                    }

                    try {
                        // Clicking the current line, or the start of a repeat, goes to the toggle
                        // branch below instead of seeking or extending.
                        if (stdy.mSMIAnal.getCurIndex() != position
                                && rptIdxStart != position)
                        // 현재 SMI를 확인해서 같은 SMI index가 아닌경우 처리
                        // 현재 SMI가 반복 구간을 검색하고 있는 경우는 아니다.
                        {
                            // A click inside the range clears the range, redraws the list, then
                            // jumps to the clicked line.
                            if (rptIdxStart <= position
                                    && position <= rptIdxEnd) // 반복 구간을 클릭한 경우
                            {
                                iSPSvc.SetCommand(104, 0, null);
                                rptIdxStart = rptIdxEnd = -1;
                                mSMIadapter.notifyDataSetChanged();
                                iSPSvc.SetCommand(109, tp, null);
                            } 
                            else if (rptIdxStart >= 0) // 반복중인 경우
                            {
                                // When a repeat is already set, a click below the start becomes
                                // the new start and the old start becomes the end, so any previous
                                // end is dropped. Example: start 5, end 8, click 3 gives start 3,
                                // end 5.
                                if (rptIdxStart < position) 
                                            // 증가하는 인덱스 인경우 연장
                                    rptIdxEnd = position;
                                else // 반대의 경우에는 맞교환
                                {
                                    rptIdxEnd = rptIdxStart;
                                    rptIdxStart = position;
                                }

                                // Both bounds are sent as times with the sync offset added: start
                                // of the first line, end of the last line of the range.
                                iSPSvc.SetCommand(116,
                                        stdy.mSMIAnal.mSMILst.get(rptIdxStart).start
                                                + stdy.mSMIAnal.getSync(), null);
                                iSPSvc.SetCommand(117,
                                        stdy.mSMIAnal.mSMILst.get(rptIdxEnd).end
                                                + stdy.mSMIAnal.getSync(), null);
                                mSMIadapter.notifyDataSetChanged();
                            } 
                            else // 위치 이동
                                iSPSvc.SetCommand(109, tp, null);
                        } 
                        else // 같은 SMI index인경우
                        {
                            if (rptIdxStart >= 0) // 반복 상태이면 반복을 취소함.
                            {
                                iSPSvc.SetCommand(104, 0,
                                        null);
                                rptIdxStart = rptIdxEnd = -1;
                                subTv.setTextColor(Color.CYAN);
                            } 
                            else 
                            // 반복시작 중지된 상태이면 반복을 실행함.
                            {
                                rptIdxStart = position;
                                // A one-line repeat uses the start and end of the same line.
                                iSPSvc.SetCommand(116,
                                        stdy.mSMIAnal.mSMILst.get(position).start
                                                + stdy.mSMIAnal.getSync(), null);
                                iSPSvc.SetCommand(117,
                                        stdy.mSMIAnal.mSMILst.get(position).end
                                                + stdy.mSMIAnal.getSync(), null);
                                subTv.setTextColor(Color.MAGENTA);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return viewAll;
        }
    }

    private class StudyListAdapterInMusic extends BaseAdapter {
        // 곡 목록 메뉴

        @Override
        public int getCount() // 곡 총 갯수 반환
        {
            return stdy.getSongCount();
        }

        @Override
        public Object getItem(int position)
        {
            return position; // dummy
        }

        @Override
        public long getItemId(int position) {
            // The item id is the song id, not the position.
            return stdy.getSongId(position);
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final TextView songView = new TextView(parent.getContext());
            songView.setBackgroundResource(R.drawable.trtrbtn);
            songView.setText(" " + stdy.getSongName(pos) + " ");
            // Unit 2 is scaled pixels.
            songView.setTextSize(2, 20); // 폰트 20으로 지정
            songView.setBackgroundColor(Color.TRANSPARENT); // 백그라운드는 투명
            if (pos == stdy.getCurSongIndex()) {
                songView.setTextColor(Color.WHITE);
                songView.setShadowLayer(2, 1, 1, Color.BLUE);
            } else {
                songView.setTextColor(Color.LTGRAY);
                songView.setShadowLayer(2, 1, 1, Color.WHITE);
            }
            songView.setLines(1);
            songView.setHorizontallyScrolling(true);
            songView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {// 곡 클릭시 실행
                    try {
                        // Clicking the song that is already current sends no command.
                        if (stdy.getCurSongIndex() != pos) {
                            iSPSvc.SetCommand(1050, pos, null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return songView;
        }

    }

    private class SetBackgroundImg extends AsyncTask<Void, Void, Void> {
        String tgtPath;
        Bitmap musicBitmap = null;
        ImageView tgtImg;

        SetBackgroundImg(String tgtPath, ImageView view) {
            this.tgtPath = tgtPath;
            this.tgtImg = view;
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] albumImage = null;

            try {
                // Any failure reading tags leaves mpp null and falls back to a thumbnail or stored
                // image.
                mpp = new AudioInfo(stdy.getPath(), true);
                if (mpp != null && mpp.hasId3v2Tag()) {
                    albumImage = mpp.getId3v2Tag().getAlbumImage();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                mpp = null;
            }

            if (albumImage == null) {
                if (SPUtil.isVideo(tgtPath)) {
                    musicBitmap = ThumbnailUtils.createVideoThumbnail(
                            stdy.getPath(),
                            MediaStore.Images.Thumbnails.MINI_KIND);
                } else {
                    musicBitmap = SPContentStore.getBitmapImage(
                            getContentResolver(), stdy.getPath(), SPGlobal.GWIDTH);
                }
            } else {
                BitmapFactory.Options bO = new BitmapFactory.Options();

                // The first pass only reads the dimensions and returns no bitmap.
                bO.inJustDecodeBounds = true;
                musicBitmap = BitmapFactory.decodeByteArray(albumImage, 0,
                        albumImage.length, bO);
                // The sample factor keeps the image near 320x640 or smaller. Example: a 1280x960
                // cover gives max(4, 1) = 4 and decodes at 320x240. Images smaller than that give
                // 0, which the decoder treats as 1.
                int ss = Math
                        .max(bO.outWidth / 320, bO.outHeight / 640);

                bO.inJustDecodeBounds = false;
                bO.inSampleSize = ss;
                musicBitmap = BitmapFactory.decodeByteArray(albumImage, 0,
                        albumImage.length, bO);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the previous image first, so a failed load does not leave the last track's
            // picture.
            tgtImg.setImageDrawable(null);
            // Video always shows its thumbnail. Audio shows art only when mCfgDispImg is 1, and
            // with no art only dark skins get the gradient background.
            if (SPUtil.isVideo(tgtPath)) {
                if (musicBitmap != null) {
                    tgtImg.setImageBitmap(musicBitmap);
                }
            } else {
                if (mCfgDispImg == 1) {
                    if (musicBitmap != null) {
                        tgtImg.setImageBitmap(musicBitmap);
                    } else {
                        if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) {
                            tgtImg.setImageDrawable(mMusicBg);
                        }
                    }
                }
            }

            // Drops the task's reference to the bitmap once the view holds it.
            musicBitmap = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    };

    private class StdyAdapterT extends BaseAdapter {

        @Override
        public int getCount() {
            return stdy.getSongCount();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final TextView songView = new TextView(StarPlayer.this);
            // Labels are 1-based: position 0 shows "[1]".
            songView.setText("[" + (pos + 1) + "] " + stdy.getSongName(pos));
            songView.setTextColor(tabColTxt);
            songView.setTextSize(2, 18);
            songView.setPadding(6, 6, 6, 6);
            if (stdy.getCurSongIndex() == pos) {
                songView.setTextColor(tabColTxt2);
            }
            songView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {// 곡 클릭시 실행
                    try {
                        if (stdy.getCurSongIndex() != pos) {
                            iSPSvc.SetCommand(1050, pos, null);
                        }
                        // changeToBtnMain runs on every click, even when the song is unchanged.
                        changeToBtnMain();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return songView;
        }

    }

    private Study stdy = Study.getInstance();
    StdyAdapterT stdyAdapterT = new StdyAdapterT();

    private class CustomPagerAdapter extends PagerAdapter {

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View resView = null;

            // Page 0 builds a fresh song list each time; page 1 is the shared text pad.
            switch (position) {
            case 0:
                ListView stdyT = new ListView(StarPlayer.this);
                // A transparent cache hint lets the background show through while scrolling.
                stdyT.setCacheColorHint(0);
                stdyT.setDrawingCacheBackgroundColor(0);
                stdyT.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                stdyT.setAdapter(stdyAdapterT);
                resView = stdyT;
                break;
            case 1:
                // The same textPadScroll view is reused each time, so it must be detached from any
                // parent before it is added again.
                resView = textPadScroll;
                break;
            }

            ((ViewPager) container).addView(resView, position);

            return resView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // instantiateItem returns the page view itself as its key.
            return container == ((View) object);
        }

        @Override
        public void restoreState(Parcelable art0, ClassLoader art1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    private class HelpAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // aszHelpSub and aHelpIcond are indexed by the same position, so each needs at least
            // this many entries.
            return aszHelpMain.length;
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView2 = inflater.inflate(R.layout.helplstitem, null);
            ImageView imgV = (ImageView) convertView2.findViewById(R.id.imageView1);
            TextView textV = (TextView) convertView2.findViewById(R.id.textView1);
            TextView label = (TextView) convertView2.findViewById(R.id.textView2);
            
            if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) {
                convertView2.setBackgroundResource(R.drawable.dkbackx);
            } else {
                convertView2.setBackgroundResource(R.drawable.dhbackx);
            }
            textV.setTextColor(StarPlayer.this.getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenBadge));
            label.setTextColor(StarPlayer.this.getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenTxt));
            textV.setTextSize(2, 18f);
            textV.setText(aszHelpMain[position]);
            label.setText(aszHelpSub[position]);
            imgV.setImageDrawable(aHelpIcond[position]);
            imgV.setVisibility(View.VISIBLE);

            return convertView2;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Returning false keeps the options menu from being shown.
        return false;
    }
    void LOGE(String str)
    {
    }

    public void showToastMessage(String message){
        final Toast tst= Toast.makeText(StarPlayer.this, message, Toast.LENGTH_SHORT);
        tst.show();
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread. The toast is cancelled after 100 ms.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                tst.cancel(); 
            }
        }, 100); 
    } 

}
