/*
 * Binds a list of DateDao entries into selectable date cells for a RecyclerView. Position 0 is
 * labelled "今天" and position 1 "明天" through nowdateTv, while later positions show the entry's week
 * and day in choosedateLayout. The select index marks one cell with the choosedatebg drawable. A
 * click reports the position both to the registered OnItemClickLitener and, as a Message, to the
 * Handler passed in.
 */
package com.seltara.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.dao.DateDao;

import java.util.List;

public class MyRecyclerViewMyAdapter extends
		RecyclerView.Adapter<MyRecyclerViewMyAdapter.ViewHolder> {
	Handler handler;
	private LayoutInflater mInflater;
	private List<DateDao> dateList;
	/**
	 * Index of the highlighted cell; it starts at 0, the today cell.
	 */
	private int select = 0;

	/**
	 * Only stores the index; cells pick it up when they are next bound, so the caller must trigger
	 * a rebind to redraw them.
	 */
	public void setSelect(int select) {
		this.select = select;
	}

	public int getSelect() {
		return select;
	}

	/**
	 * Its views are looked up in onCreateViewHolder, not in this constructor.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView nowdateTv, dateWeekTv, dateNoTv;
		LinearLayout choosedateLayout;
		View nowdateView;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	private OnItemClickLitener mOnItemClickLitener;

	/**
	 * Must be set before cells are bound, because the click listener is attached only during
	 * binding and only when this is non-null.
	 */
	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	public MyRecyclerViewMyAdapter(Context context, List<DateDao> list,
			Handler handler) {
		mInflater = LayoutInflater.from(context);
		dateList = list;
		this.handler = handler;
	}

	@Override
	public int getItemCount() {
		return dateList.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Holders are recycled, so each branch sets visibility, text and colours again rather than
		// relying on earlier state.
		if (position == 0) {
			// The first two cells ignore their DateDao and hide choosedateLayout, so any week and
			// day text left from an earlier binding stays hidden.
			viewHolder.choosedateLayout.setVisibility(View.GONE);
			viewHolder.nowdateTv.setText("今天");
			viewHolder.nowdateTv.setTextColor(Color.WHITE);
			viewHolder.nowdateView.setVisibility(View.VISIBLE);
			if (select == 0) {
				viewHolder.nowdateTv.setBackgroundResource(R.drawable.choosedatebg);
				viewHolder.nowdateTv.setTextColor(Color.WHITE);
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			} else {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
				viewHolder.nowdateTv.setTextColor(Color.parseColor("#999999"));
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}
		} else if (position == 1) {
			viewHolder.choosedateLayout.setVisibility(View.GONE);
			viewHolder.nowdateTv.setText("明天");
			viewHolder.nowdateView.setVisibility(View.GONE);
			if (select == 1) {
				viewHolder.nowdateTv.setBackgroundResource(R.drawable.choosedatebg);
				viewHolder.nowdateTv.setTextColor(Color.WHITE);
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			} else {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
				viewHolder.nowdateTv.setTextColor(Color.parseColor("#999999"));
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}
		} else {
			viewHolder.choosedateLayout.setVisibility(View.VISIBLE);
			viewHolder.dateWeekTv.setText(dateList.get(position).week);
			viewHolder.dateNoTv.setText(dateList.get(position).day);
			// Clears a 今天 or 明天 label left behind by a recycled holder.
			viewHolder.nowdateTv.setText(null);
			viewHolder.nowdateView.setVisibility(View.GONE);
			// For example, with select 3, cell 3 gets the drawable behind white week and day text,
			// and every other later cell is white with #999999 text.
			if (position == select) {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
				viewHolder.nowdateTv.setTextColor(Color
						.parseColor("#999999"));
				viewHolder.choosedateLayout.setBackgroundResource(R.drawable.choosedatebg);
				viewHolder.dateWeekTv.setTextColor(Color.WHITE);
				viewHolder.dateNoTv.setTextColor(Color.WHITE);
			} else {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
				viewHolder.nowdateTv.setTextColor(Color
						.parseColor("#999999"));
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
				viewHolder.dateWeekTv.setTextColor(Color
						.parseColor("#999999"));
				viewHolder.dateNoTv.setTextColor(Color
						.parseColor("#999999"));
			}
		}
		// The listener uses the position from this binding, and the same position is then sent as
		// msg.obj with what 0.
		if (mOnItemClickLitener != null) {
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mOnItemClickLitener.onItemClick(viewHolder.itemView,
							position);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = position;
					handler.sendMessage(msg);
				}
			});
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Inflates meeting_hl_item without attaching it, because RecyclerView attaches item views
		// itself.
		View view = mInflater.inflate(R.layout.meeting_hl_item, viewGroup,
				false);
		ViewHolder viewHolder = new ViewHolder(view);
		viewHolder.nowdateTv = (TextView) view
				.findViewById(R.id.meeting_hl_item_nowdateTv);
		viewHolder.choosedateLayout = (LinearLayout) view
				.findViewById(R.id.meeting_hl_item_choosedateLayout);
		viewHolder.dateWeekTv = (TextView) view
				.findViewById(R.id.meeting_hl_item_dateWeekTv);
		viewHolder.dateNoTv = (TextView) view
				.findViewById(R.id.meeting_hl_item_dateNoTv);
		viewHolder.nowdateView=view.findViewById(R.id.meeting_hl_item_nowdateView);
		return viewHolder;
	}

}
