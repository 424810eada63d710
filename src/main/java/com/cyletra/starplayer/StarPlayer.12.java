package com.cyletra.starplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;
import java.util.ArrayList;

/**
 * Activity that lists star-position and file play history; each list row can be deleted or tapped
 * to start playback.
 */
public class StarPlayer extends Activity {

	ISongProgressBar commProgBar;
	Toast globalTst;

	ArrayList<DBHistory> aDBHistory = new ArrayList<DBHistory>();
	ArrayList<DBFHistory> aDBFHistory = new ArrayList<DBFHistory>();
	boolean mHistoryStar = true;

	int tabColTxt;
	int nPlayPos = 0;
	HistoryAdapter adaptHitory = new HistoryAdapter();
	HistoryAdapterS adaptHitoryS = new HistoryAdapterS();
	HistoryAdapterF adaptHitoryF = new HistoryAdapterF();
	private Study stdy = Study.getInstance();

	/**
	 * One saved star position. nPlaySec and mp3 together match a row of the starpos table;
	 * szPlaySec is only the text shown in brackets.
	 */
	class DBHistory {
		int key;
		int stardy;
		String stardyName;
		int mp3;
		String mp3Name;
		String szPlaySec;
		int nPlaySec;
	}

	/**
	 * One file-history entry. key is the id of its filehistory row; an mp3 below zero marks an
	 * entry that is greyed out and cannot be played.
	 */
	class DBFHistory {
		int key;
		int stardy;
		int mp3;
		long time;
		String name;

		DBFHistory(int k, int s, int m, long t, String n) {
			key = k;
			stardy = s;
			mp3 = m;
			time = t;
			name = n;
		}
	}

	static class ViewHolderHistory {
		TextView tt;
		TextView tt1;
		ImageView img;
	}

	/**
	 * Shows star history when mHistoryStar is true and file history otherwise, so the flag must be
	 * set before notifyDataSetChanged.
	 */
	private class HistoryAdapter extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			// Colours are set on every bind because a recycled row may still carry the 0xFFDDDDDD
			// grey of an unplayable file entry.
			if (mHistoryStar) {
				h.tt.setTextColor(getResources().getColor(R.color.gcol_plt_10));
				h.tt1.setTextColor(getResources().getColor(R.color.gcol_grey_4));
			} else {
				h.tt.setTextColor(getResources().getColor(R.color.gcol_grey_4));
				h.tt1.setTextColor(getResources().getColor(R.color.gcol_grey_a));
			}

			if (mHistoryStar) {
				// getCount reports one row for an empty list, so position 0 arrives here with no
				// entry behind it and must not be read.
				if (aDBHistory.size() == 0) {
					h.tt.setText(R.string.menu_no_history);
					h.tt1.setText(" ");
					h.img.setVisibility(View.INVISIBLE);
				} else {
					h.tt.setText(aDBHistory.get(position).stardyName);
					h.tt1.setText("[" + aDBHistory.get(position).szPlaySec + "] "
							+ aDBHistory.get(position).mp3Name);
					int iCurMp3 = aDBHistory.get(0).mp3;
					for (int iIdx = 1; iIdx <= position; iIdx++)
						if (aDBHistory.get(iIdx).mp3 != iCurMp3)
							iCurMp3 = aDBHistory.get(iIdx).mp3;
					h.img.setVisibility(View.VISIBLE);
					h.img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
									SQLiteDatabase.OPEN_READWRITE, null);
							// The row is deleted from the database before the list, so the
							// captured position still points at the same entry.
							db.delete(
									"starpos",
									"starpos=" + aDBHistory.get(position).nPlaySec + " and mp3key="
											+ aDBHistory.get(position).mp3, null);
							// A star on the loaded song is also removed from the progress bar; a
							// star on any other song is removed from Study by song key only.
							if (stdy.getSongId() == aDBHistory.get(position).mp3) {
								stdy.delStarPos(aDBHistory.get(position).nPlaySec);
								commProgBar.delStarPoint(aDBHistory.get(position).nPlaySec);
							} else
								stdy.delStarPos(aDBHistory.get(position).mp3,
										aDBHistory.get(position).nPlaySec);
							db.close();
							globalTst.setText(R.string.tst_removed);
							globalTst.show();
							// Removing shifts later entries down one place. notifyDataSetChanged
							// rebinds every row, so each listener gets its new position.
							aDBHistory.remove(position);
							adaptHitory.notifyDataSetChanged();
						}
					});
				}
			} else {
				if (aDBFHistory.size() == 0) {
					h.tt.setText(R.string.menu_no_history);
					h.tt1.setText(" ");
					h.img.setVisibility(View.INVISIBLE);
				} else {
					h.tt.setText(aDBFHistory.get(position).name);
					if (aDBFHistory.get(position).mp3 < 0) {
						h.tt.setTextColor(0xFFDDDDDD);
						h.tt1.setTextColor(0xFFDDDDDD);
					}
					h.tt1.setText(SPUtil.dateString(aDBFHistory.get(position).time));
					h.img.setVisibility(View.VISIBLE);
					h.img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
									SQLiteDatabase.OPEN_READWRITE, null);
							db.delete("filehistory", "id=" + aDBFHistory.get(position).key, null);
							db.close();
							globalTst.setText(R.string.tst_removed);
							globalTst.show();
							aDBFHistory.remove(position);
							adaptHitory.notifyDataSetChanged();
						}
					});
				}
			}
			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			// Never returns 0, which keeps the placeholder "no history" row visible.
			if (mHistoryStar)
				return aDBHistory.size() == 0 ? 1 : aDBHistory.size();
			else
				return aDBFHistory.size() == 0 ? 1 : aDBFHistory.size();
		}

		/**
		 * Rows are read by position from the lists, so item objects are not needed here.
		 */
		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private class HistoryAdapterS extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			// Reset on every bind for the same reason as in HistoryAdapter: a recycled row may
			// still be greyed.
			h.tt.setTextColor(tabColTxt);
			h.tt1.setTextColor(tabColTxt);

			if (aDBHistory.size() == 0) {
				h.tt.setText(R.string.menu_no_history);
				h.tt1.setText(" ");
				h.img.setVisibility(View.INVISIBLE);
				// The early return leaves any click listeners from a recycled row attached. The
				// empty-list check in the row click covers that case.
				return v;
			}
			h.tt.setText(aDBHistory.get(position).stardyName);
			h.tt1.setText("[" + aDBHistory.get(position).szPlaySec + "] "
					+ aDBHistory.get(position).mp3Name);
			h.img.setVisibility(View.VISIBLE);
			h.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
							SQLiteDatabase.OPEN_READWRITE, null);
					db.delete(
							"starpos",
							"starpos=" + aDBHistory.get(position).nPlaySec + " and mp3key="
									+ aDBHistory.get(position).mp3, null);
					if (stdy.getSongId() == aDBHistory.get(position).mp3) {
						stdy.delStarPos(aDBHistory.get(position).nPlaySec);
						commProgBar.delStarPoint(aDBHistory.get(position).nPlaySec);
					} else
						stdy.delStarPos(aDBHistory.get(position).mp3, aDBHistory.get(position).nPlaySec);
					db.close();
					globalTst.setText(R.string.tst_removed);
					globalTst.show();
					aDBHistory.remove(position);
					adaptHitoryS.notifyDataSetChanged();
				}
			});
			v.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					int con;
					// The placeholder row is clickable too, and it has no entry to play.
					if (aDBHistory.size() <= 0)
						return;
					DBHistory hstItm = aDBHistory.get(position);
					// con keeps the row id from before newPlayCmd, so the later check can see
					// whether the study changed.
					con = stdy.getRowId();
					// The resume point is saved only when leaving a different study.
					if (hstItm.stardy != stdy.getRowId()) {
						SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
								SQLiteDatabase.OPEN_READWRITE, null);
						// Save for the last play position
						if (stdy.getCurState() != 0) {
							if (stdy.getCurState() == 3) {
								ContentValues ct = new ContentValues();
								ct.put("stdycfg1", -1);
								ct.put("stdycfg2", 0);
								db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
							} else {
								// A play within 5000 of the end of the last song counts as
								// finished. For example, playTime 180000 and nPlayPos 176000 give
								// 181000 >= 180000, so the resume point is cleared instead of
								// stored.
								if (stdy.getCurSongIndex() == stdy.getSongCount() - 1
										&& nPlayPos + 5000 >= stdy.getPlayTime()) {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", -1);
									ct.put("stdycfg2", 0);
									int kk = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e("StarPlayer", "SAVE CNT 0:" + kk);
								} else {
									ContentValues ct = new ContentValues();
									// Otherwise the current song id and nPlayPos are stored so
									// playback can resume there.
									ct.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
									ct.put("stdycfg2", nPlayPos);
									int kk = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e("StarPlayer", "SAVE CNT 1:" + kk + " "
											+ stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
								}
							}
						}
						db.close();
						// The theme must be set before the mode controls are built from the skin's
						// category.
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
							initMusicModeControl();
							updateMusicUI();
						} else {
							initListeningModeControl();
							refreshWholeListeningUI();
						}
					}
					// Star history starts playback at the saved position.
					newPlayCmd(hstItm.stardy, hstItm.mp3, hstItm.nPlaySec, 0);

					if (con != hstItm.stardy) {
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
							initMusicModeControl();
						else
							initListeningModeControl();
					}
					// The UI is refreshed on every tap, even when the study stays the same.
					if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
						updateMusicUI();
					} else {
						refreshWholeListeningUI();
					}
				}
			});

			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			return aDBHistory.size() == 0 ? 1 : aDBHistory.size();
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private class HistoryAdapterF extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			h.tt.setTextColor(tabColTxt);
			h.tt1.setTextColor(tabColTxt);

			if (aDBFHistory.size() == 0) {
				h.tt.setText(R.string.menu_no_history);
				h.tt1.setText(" ");
				h.img.setVisibility(View.INVISIBLE);
				return v;
			}
			h.tt.setText(aDBFHistory.get(position).name);
			if (aDBFHistory.get(position).mp3 < 0) {
				h.tt.setTextColor(0xFFDDDDDD);
				h.tt1.setTextColor(0xFFDDDDDD);
			}
			h.tt1.setText(SPUtil.dateString(aDBFHistory.get(position).time));
			h.img.setVisibility(View.VISIBLE);
			h.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
							SQLiteDatabase.OPEN_READWRITE, null);
					db.delete("filehistory", "id=" + aDBFHistory.get(position).key, null);
					db.close();
					globalTst.setText(R.string.tst_removed);
					globalTst.show();
					aDBFHistory.remove(position);
					adaptHitoryF.notifyDataSetChanged();
				}
			});
			v.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View arg0) {
					int con;
					if (aDBFHistory.size() <= 0)
						return;
					DBFHistory hstItm = aDBFHistory.get(position);
					// Entries with a negative mp3 are only shown greyed and are never played.
					if (hstItm.mp3 < 0)
						return;
					stdy.getSkinId();
					con = stdy.getRowId();
					if (hstItm.stardy != stdy.getRowId()) {
						SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
								SQLiteDatabase.OPEN_READWRITE, null);
						// Save for the last play position
						if (stdy.getCurState() != 0) {
							if (stdy.getCurState() == 3) {
								ContentValues ct = new ContentValues();
								ct.put("stdycfg1", -1);
								ct.put("stdycfg2", 0);
								db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
							} else {
								if (stdy.getCurSongIndex() == stdy.getSongCount() - 1
										&& nPlayPos + 5000 >= stdy.getPlayTime()) {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", -1);
									ct.put("stdycfg2", 0);
									int kk = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e("StarPlayer", "SAVE CNT 0:" + kk);
								} else {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
									ct.put("stdycfg2", nPlayPos);
									int kk = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e("StarPlayer", "SAVE CNT 1:" + kk + " "
											+ stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
								}
							}
						}
						db.close();
					}
					changeToBtnMain();
					// File history always starts the song from position 0.
					newPlayCmd(hstItm.stardy, hstItm.mp3, 0, 0);
					if (con != hstItm.stardy) {
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
							initMusicModeControl();
						else
							initListeningModeControl();
					}
					if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
						updateMusicUI();
					} else {
						refreshWholeListeningUI();
					}
				}
			});
			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			return aDBFHistory.size() == 0 ? 1 : aDBFHistory.size();
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

}
