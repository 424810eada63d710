package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import com.cyletra.global.SPContentStore;
import java.util.ArrayList;

/**
 * Finishes with RESULT_OK and extras stardyId and startMp3Id when a completed stream is chosen.
 */
public class StarListManager extends Activity {
	SQLiteDatabase mDatabase = null;

	ArrayList<StreamInfo> mStreamInfo = new ArrayList<StreamInfo>();

	int m4DP;

	int mThemeColorTxt;

	/**
	 * Sizes are in bytes. bStop is only ever set to true here, never cleared.
	 */
	class StreamInfo {
		int id;

		String title;

		String url;

		String path;

		int targetSize;

		int curSize;

		boolean bStop;
		
		boolean bMediaRegistered;

		StreamInfo(int id, String title, String url, String path, int target) {
			this.id = id;
			this.url = url;
			this.path = path;
			this.title = title;
			targetSize = target;
			curSize = 0;
			bStop = false;
			bMediaRegistered = false;
		}

		StreamInfo(int id, String title, String url, String path, int target, int cur) {
			this(id, title, url, path, target);
			this.curSize = cur;
		}

	}

	private class StreamAdapter extends BaseAdapter {
		class StreamViewHolder {
			View main;

			ImageButton b1, b2;

			TextView title, url;
		}

		@Override
		public int getCount() {
			return mStreamInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mStreamInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mStreamInfo.get(position).id;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			if (view == null) {
				{
					view = inflater.inflate(R.layout.urllist, null);

					StreamViewHolder holder = new StreamViewHolder();

					holder.main = view;
					holder.title = (TextView) view.findViewById(R.id.textView1);
					holder.url = (TextView) view.findViewById(R.id.textView2);
					holder.b1 = (ImageButton) view.findViewById(R.id.imageButton1);
					holder.b2 = (ImageButton) view.findViewById(R.id.imageButton2);

					view.setTag(holder);
				}
			}

			final StreamViewHolder holder = (StreamViewHolder) view.getTag();

			// Listeners are rebound on every call because recycled rows capture a different pos
			// each time.
			holder.main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = new TextView(StarListManager.this);

					// The path must contain at least two '/' separators. "/sdcard/Music/a.mp3"
					// shows "Music" as its folder.
					int sep = mStreamInfo.get(pos).path.lastIndexOf("/");
					String folder = mStreamInfo.get(pos).path.substring(0, sep);

					sep = folder.lastIndexOf("/");
					folder = folder.substring(sep + 1);

					String detailMsg = "Folder:\n" + folder + "\n\n" + "Size:\n"
							+ mStreamInfo.get(pos).targetSize / 1024 + "KB\n\n" + "URL:";

					view.setText(mStreamInfo.get(pos).url);
					view.setTextIsSelectable(true);

					int pad = 6 * m4DP;

					view.setPadding(pad, m4DP, pad, m4DP);

					new AlertDialog.Builder(StarListManager.this).setTitle(mStreamInfo.get(pos).title).setView(view)
							.setMessage(detailMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			});

			holder.main.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(StarListManager.this).setIcon(R.drawable.vct_del)
							.setTitle(mStreamInfo.get(pos).title)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// bStop is set before removal so anything still holding this
									// StreamInfo sees the stop request. The id must be read before
									// remove(pos) shifts the list.
									mStreamInfo.get(pos).bStop = true;

									mDatabase.delete("urllist4", "id=" + mStreamInfo.get(pos).id, null);
									mStreamInfo.remove(pos);
									StreamAdapter.this.notifyDataSetChanged();
									dialog.dismiss();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									/* User clicked Cancel */
									dialog.dismiss();
								}
							}).show();

					// Returning true consumes the long press, so the plain click listener does not
					// also fire.
					return true;
				}
			});

			holder.b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOGE("DEL button pos:" + pos);

					// This only flags the stream to stop. The entry stays in the list and the
					// database.
					mStreamInfo.get(pos).bStop = true;
				}
			});

			holder.b2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cursor cur = mDatabase.query("mp3path", null, "path=?",
							new String[] { mStreamInfo.get(pos).path }, null, null, null);

					if (cur.moveToFirst()) {
						Intent res = new Intent();

						int sidx = cur.getColumnIndex("stardykey");
						res.putExtra("stardyId", cur.getInt(sidx));

						// Column 0 of the mp3path row is returned as the track id to start.
						res.putExtra("startMp3Id", cur.getInt(0));
						cur.close();

						StarListManager.this.setResult(Activity.RESULT_OK, res);
						StarListManager.this.finish();
					} else {
						cur.close();

						/*
						 * Not registered yet: add the file to the end of the
						 * default list and start it from there.
						 */

						int stardyKey = genDefaultStdy();

						Cursor empcur = mDatabase.query("mp3order", null, "stardykey=" + stardyKey, null, null, null,
								null);
						int count = empcur.getCount();
						empcur.close();

						SPContentStore psctStore = SPContentStore.getInstance(StarListManager.this);
						SPContentStore.ContentInfo ctInfo = psctStore.getContent(mStreamInfo.get(pos).path);

						ContentValues values = new ContentValues();
						values.put("title", ctInfo.name);
						values.put("path", ctInfo.path);
						values.put("duration", ctInfo.duration);
						values.put("stardykey", stardyKey);
						values.put("dirkey", -1);

						// The new row id becomes both the mp3order key and startMp3Id.
						int pathId = (int) mDatabase.insert("mp3path", null, values);

						ContentValues oValues = new ContentValues();
						// Order values step by 1000 per row. With 3 rows already in the default
						// list the new entry gets 4000.
						oValues.put("mp3order", (count + 1) * 1000);
						oValues.put("stardykey", stardyKey);
						oValues.put("mp3key", pathId);

						mDatabase.insert("mp3order", null, oValues);

						Intent res = new Intent();

						res.putExtra("stardyId", stardyKey); // default sd key
						res.putExtra("startMp3Id", pathId);

						StarListManager.this.setResult(Activity.RESULT_OK, res);
						StarListManager.this.finish();
					}
				}
			});

			holder.title = (TextView) view.findViewById(R.id.textView1);
			holder.url = (TextView) view.findViewById(R.id.textView2);

			int curPercent = 0;
			if (mStreamInfo.get(pos).targetSize > 0) {
				// The 100L makes the product a long, so curSize * 100 cannot overflow int;
				// 30,000,000 bytes times 100 already exceeds the int range. The targetSize > 0
				// guard avoids division by zero and leaves 0% for an unknown size.
				long record = mStreamInfo.get(pos).curSize * 100L / mStreamInfo.get(pos).targetSize;
				curPercent = (int) record;
			}
			LOGE("---si.curSize:" + mStreamInfo.get(pos).title + ":" + curPercent + " " + mStreamInfo.get(pos).curSize
					+ " / " + mStreamInfo.get(pos).targetSize);

			// Below 100% the row is greyed and shows only the stop button; at 100% or more it
			// shows only the play button.
			if (curPercent < 100) {
				holder.title.setText(mStreamInfo.get(pos).title + "(" + curPercent + "%)");
				holder.title.setTextColor(0xFFA0A0A0);
				holder.b2.setVisibility(View.GONE);
				holder.b1.setVisibility(View.VISIBLE);
			} else {
				holder.title.setText(mStreamInfo.get(pos).title);
				holder.title.setTextColor(mThemeColorTxt);
				holder.b2.setVisibility(View.VISIBLE);
				holder.b1.setVisibility(View.GONE);
			}

			holder.url.setText(mStreamInfo.get(pos).url);

			return view;
		}

	}

}
