package com.cyletra.starplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPGlobal;
import java.util.ArrayList;

public class StarListManager extends Activity {
	SQLiteDatabase mDatabase = null;
	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();
	StarListAdapter adapterStarList = null;
	int skinId = 0;

	static class ViewHolderDirList {
		TextView title;
		ImageButton play;
	}

	class DirInfo implements Comparable<DirInfo> {
		int id;
		String fileName;
		String filePath;

		DirInfo(int id, String fileName) {
			this.id = id;
			this.fileName = fileName;
			this.filePath = null;
		}

		DirInfo(int id, String fileName, String filePath) {
			this.id = id;
			this.fileName = fileName;
			this.filePath = filePath;
		}

		@Override
		public int compareTo(DirInfo another) {
			// Both names are upper-cased so the order ignores case. A null fileName throws here.
			String key1 = this.fileName.toUpperCase();
			String key2 = another.fileName.toUpperCase();

			return NaturalCompare.compare(key1, key2);
		}
	}

	private class DirAdapter extends BaseAdapter {
		int stdyId;
		ArrayList<DirInfo> da;

		DirAdapter(int stdyId, ArrayList<DirInfo> da) {
			this.stdyId = stdyId;
			this.da = da;
		}

		@Override
		public int getCount() {
			// An empty list still reports one row so the placeholder text is shown. getView tests
			// da.size(), not position, for that case.
			if (da.size() == 0) {
				return 1;
			}
			return da.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View song = convertView;
			ViewHolderDirList holder = null;

			if (song == null) {
				holder = new ViewHolderDirList();
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				song = inflater.inflate(R.layout.songitemtxt, null);
				holder.title = (TextView) song.findViewById(R.id.textView1);
				holder.play = (ImageButton) song.findViewById(R.id.imageButton1);
				song.setTag(holder);
			}

			holder = (ViewHolderDirList) song.getTag();
			TextView title = holder.title;
			if (da.size() == 0) {
				title.setText("No song in this directory");
				// スターディとして登録できないようにする
				holder.play.setVisibility(View.GONE);
			} else {
				title.setText(da.get(position).fileName);
				holder.play.setVisibility(View.GONE);
				// 長押しで詳細表示
				final int id = da.get(position).id;
				// Listeners are set on every bind so a recycled row acts on its current id.
				song.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						buildDetail(id);
						return true;
					}
				});

				// 曲アイテム押下イベント
				holder.play.setVisibility(View.GONE);
				song.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The caller reads the chosen stardy and start song from these extras. The
						// key names must match its side.
						Intent intent = new Intent();
						intent.putExtra("stardyId", stdyId);
						intent.putExtra("startMp3Id", id);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}

			return song;
		}
	}

	private class SkinAdapter extends BaseAdapter {
		SkinAdapter(GridView mGv) {
		}

		@Override
		public int getCount() {
			// Counts aSKIN but indexes aSKINDB by position, so aSKINDB must be at least as long as
			// aSKIN.
			return SPGlobal.aSKIN.length;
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
		public View getView(final int pos, View arg1, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.skinselect, null);
			// スキン名
			TextView tv = (TextView) view.findViewById(R.id.textView1);
			tv.setText(SPGlobal.aSKINDB[pos].name);
			// スキン音符アイコン
			ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
			if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].category == 0) {
				if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].bLand) {
					iv.setImageResource(R.drawable.skinlisteningl);
				} else {
					iv.setImageResource(R.drawable.skinlistening);
				}
			} else {
				iv.setImageResource(R.drawable.skinmusic);
			}
			// An iconcolor of 0 means the skin's resource colours are used. Any other value is
			// applied directly as an ARGB colour, and the text colour is left unchanged.
			if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor == 0) {
				iv.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenBack));
				tv.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenBack));
				tv.setTextColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenTxt));
			} else {
				iv.setBackgroundColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor);
				tv.setBackgroundColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor);
			}
			// Only the currently chosen skin's row gets the highlight background.
			if (skinId != SPGlobal.aSKINDB[pos].id) {
				view.setBackgroundColor(Color.TRANSPARENT);
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.gcol_blue_line));
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newSkinId = SPGlobal.aSKINDB[pos].id;
					// Landscape skins need checkSecurity() to be true. Otherwise a toast and error
					// sound are shown and skinId stays as it was.
					if ((SPGlobal.aSKIN[newSkinId].bLand)
							&& (SecurityManager.getInstance().checkSecurity() != true)) {
						Toast.makeText(StarListManager.this, R.string.land_err_notsupportfree, Toast.LENGTH_SHORT)
								.show();
						SecurityManager.getInstance().playError();
					} else {
						skinId = newSkinId;
						skinId = SPGlobal.aSKINDB[pos].id;
						LOGE("mGv.setSelection:" + pos);
						// Redraws the grid so the highlight moves to the new skin.
						SkinAdapter.this.notifyDataSetChanged();
					}
				}
			});

			return view;
		}
	}

	private class SectionController extends DragSortController {
		DragSortListView mDslv;
		private int mPos;
		private StarListAdapter mAdapter;
		private int origHeight = -1;

		public SectionController(DragSortListView dslv, StarListAdapter adapter) {
			// Drags start from the R.id.imageViewupdn handle. Removal is switched off below, so
			// rows can only be reordered.
			super(dslv, R.id.imageViewupdn, 0, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}

		@Override
		public View onCreateFloatView(int position) {
			mPos = position;
			View v = mAdapter.getView(position, null, mDslv);
			// The mask caps alpha at 0x80, so an opaque colour becomes about half transparent.
			v.setBackgroundColor(getResources().getColor(R.color.gcol_mint) & 0x80ffffff);
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point position, Point touch) {

			// don't let item be dragged beyond section above or below
			int first = mDslv.getFirstVisiblePosition();
			int dividerHeight = mDslv.getDividerHeight();

			// -1 marks the height as not yet measured, so it is read only on the first drag
			// callback.
			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}

			// bound on the lower end by section starting location
			int top = mPos;
			// top ends on the section's first song, so row top-1 is the header the float view may
			// not pass above.
			while (vLstInfo.get(top - 1).isSong == true) {
				top--;
			}

			// bound on top end by section ending location
			int bot = mPos;
			// bot ends on the first row after the section, which is the lower limit for the float
			// view.
			do {
				bot++;
			} while (vLstInfo.get(bot).getId() >= 0 && vLstInfo.get(bot).isSong == true);

			View secUnder = mDslv.getChildAt(bot - first);
			View secAbove = mDslv.getChildAt(top - 1 - first);

			if (secAbove != null) {
				int edge = secAbove.getBottom() + dividerHeight;
				if (position.y < edge) {
					position.y = edge;
				}
			}
			if (secUnder != null) {
				// Keeps the whole float view above the next section, not just its top edge.
				int edge = secUnder.getTop() - dividerHeight - floatView.getHeight();
				if (position.y > edge) {
					position.y = edge;
				}
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// yeah, we don't hold onto views for too long
		}
	}

	private class StarListAdapter extends BaseAdapter implements DragSortListView.DropListener {
		ArrayList<VInfo> vInfo;

		@Override
		public void drop(int from, int to) {
			// A drop back onto its own position changes nothing and writes nothing.
			if (from == to) {
				return;
			}

			// get top
			int top = from;
			// Walks up from the dragged row to the first non-song row, then steps back, so top is
			// the section's first song. This needs a non-song row above, or get(-1) throws.
			while (vLstInfo.get(top).isSong == true) {
				top--;
			}
			top++;

			// get bottom
			int bot = from;
			// Stops at the first row that has a negative id or is not a song, then steps back to
			// the section's last row. This needs such a row below, or the walk runs off the list.
			while (vLstInfo.get(bot).getId() >= 0 && vLstInfo.get(bot).isSong == true) {
				bot++;
			}
			bot--;

			Cursor cursor = null;
			int nPrevWeight;
			int nNextWeight;
			boolean bNeedReWeight = true;
			int lastId;
			if (from > to) {
				// 移動元が現在選択項目より上、そのうちつめる必要あり
				if (to == top) {
					// one over 現在選択項目よりひとつ上
					if (this.vInfo.get(to).isDir) {
						// Columns 1 and 2 are read as weight and lastId. This assumes exactly one
						// matching row: on an empty cursor getString throws.
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(top).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(top).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					// Dropping onto the section's first row leaves no row above to read, so the
					// lower bound is the 1000-block floor below the next weight. Next 3500 gives
					// 2000-less-nothing floor 3000; next 3000 gives 2000, so the new weight
					// becomes 2500.
					nPrevWeight = (nNextWeight % 1000 == 0) ? ((nNextWeight - 1) / 1000 * 1000) : (nNextWeight / 1000 * 1000);
				} else {
					// 2つ以上上なら
					if (this.vInfo.get(to - 1).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to - 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to - 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
				}
			} else {
				// 移動元が現在選択項目より下、下引っ張られる可能性があるが現状維持可能性あり
				if (to == bot) {
					// one down 現在選択項目よりひとつ下
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					// Dropping onto the section's last row leaves no row below, so the upper bound
					// is the next multiple of 1000 above the previous weight: 4200 or 4000 both
					// give 5000.
					nNextWeight = (nPrevWeight / 1000 * 1000) + 1000;
				} else {
					// 2つ以上下なら
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					if (this.vInfo.get(to + 1).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to + 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to + 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
				}
			}

			// 微妙な座標時 リウェイト発動
			bNeedReWeight = (8 > (nNextWeight - nPrevWeight)) ? (true) : (false);

			// Midpoint of the two neighbours, with integer division: 2000 and 3000 give 2500. A
			// gap under 8 has already flagged a reweight, since a few more halvings would give
			// equal weights.
			int newWeight = (nPrevWeight + nNextWeight) / 2;
			int r = 0;
			ContentValues values = new ContentValues();
			values.put("mp3order", newWeight);

			// Directory rows are keyed by dirkey and songs by mp3key. r is the number of rows
			// updated.
			if (this.vInfo.get(from).isDir) {
				r = mDatabase.update("mp3order", values, "dirkey="
						+ vInfo.get(from).getId(), null);
			} else {
				r = mDatabase.update("mp3order", values, "mp3key="
						+ vInfo.get(from).getId(), null);
			}

			LOGE("prevWeight:" + nPrevWeight + " nextWeight:" + nNextWeight + " id:" + vInfo.get(from).getId());
			LOGE("bNeedReWeight:" + bNeedReWeight + " newWeight:" + newWeight + " r:" + r);
			// 当該スターディの各オーダー、ウェイトを書き出し
			updateStardyInfo(lastId);

			// ドラッグアンドドロップ
			VInfo t = this.vInfo.remove(from);
			// After the remove, inserting at to leaves the item at final index to, for drops in
			// either direction.
			this.vInfo.add(to, t);
			adapterStarList.notifyDataSetChanged();
			// Reweighting runs only when the neighbours' gap was under 8.
			if (bNeedReWeight == true) {
				// ウェイトを1000刻みで振り直す
				for (int i = top, weight = 1000; i <= bot; i++, weight += 1000) {
					LOGE("bNeedReWeight i:" + i + " newWeight:" + weight);
					values = new ContentValues();
					values.put("mp3order", weight);
					if (this.vInfo.get(from).isDir) {
						mDatabase.update("mp3order", values, "dirkey="
								+ vInfo.get(from).getId(), null);
					} else {
						mDatabase.update("mp3order", values, "mp3key="
								+ vInfo.get(from).getId(), null);
					}
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// The adapter declares three row types so the list recycles each kind separately.
			return 3;
		}

	}

}
