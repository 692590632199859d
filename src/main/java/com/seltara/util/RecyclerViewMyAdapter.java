/*
 * Binds a list of DateDao entries to RecyclerView rows for picking a date. Position 0 shows a
 * fixed today label with an extra marker view, position 1 a fixed tomorrow label, and later
 * positions show the entry's week and day fields. The select index, set from outside, decides
 * which row gets the choosedatebg highlight when rows are bound. When a click listener is
 * registered, clicking a row calls it and then posts a message to the handler given to the
 * constructor. setSelect does not refresh rows, so the caller must notify the adapter for the
 * highlight to move.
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

public class RecyclerViewMyAdapter extends RecyclerView.Adapter<RecyclerViewMyAdapter.ViewHolder>{
	 private OnItemClickLitener mOnItemClickLitener;  
	 private LayoutInflater mInflater;
	 private List<DateDao> dateList;
	 /**
	  * Starts at 0, so the today row is highlighted until setSelect changes it.
	  */
	 private int select=0;
	 private Handler handler;
	 
	 public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)  
	    {  
	        this.mOnItemClickLitener = mOnItemClickLitener;  
	    } 
	 
   public RecyclerViewMyAdapter(Context context,List<DateDao> list,Handler handler){
	   	mInflater = LayoutInflater.from(context);
	   	// The list reference is kept as is, and getItemCount reads its size on each call.
	   	dateList=list;
	   	this.handler=handler;
   }

   public void setSelect(int select){
	   this.select=select;
   }
   
   public int getSelect(){
	   return this.select;
   }
    	
   public static class ViewHolder extends RecyclerView.ViewHolder {   	 
    	TextView nowdateTv,dateWeekTv,dateNoTv;
    	LinearLayout choosedateLayout;
    	View nowdateView;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

   @Override
    public int getItemCount() {
    	return  dateList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
    	// Example: with select 3, rows 0 and 1 get white backgrounds and only row 3 gets
    	// choosedatebg on its layout.
    	if (position==0) {
    		// The first two rows hide the week/day layout and show a text label instead.
    		viewHolder.choosedateLayout.setVisibility(View.GONE);
    		viewHolder.nowdateTv.setText("今天");
    		viewHolder.nowdateView.setVisibility(View.VISIBLE);
    		if (select==0) {
    			viewHolder.nowdateTv.setBackgroundResource(R.drawable.choosedatebg);
    			viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}else {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
    			viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}
		}else if (position==1) {
			viewHolder.choosedateLayout.setVisibility(View.GONE);
    		viewHolder.nowdateTv.setText("明天");
    		viewHolder.nowdateView.setVisibility(View.GONE);
    		if (select==1) {
    			viewHolder.nowdateTv.setBackgroundResource(R.drawable.choosedatebg);
    			viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}else {
    			viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
    			viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}
		}else {
			// Every branch sets visibility, text and both backgrounds, because recycled holders
			// still carry whatever an earlier position set.
			viewHolder.choosedateLayout.setVisibility(View.VISIBLE);
			viewHolder.dateWeekTv.setText(dateList.get(position).week);
    		viewHolder.dateNoTv.setText(dateList.get(position).day);
    		// Clears a today or tomorrow label left on a recycled holder.
    		viewHolder.nowdateTv.setText(null);
    		viewHolder.nowdateView.setVisibility(View.GONE);
    		// A select of 0 or 1 means the highlight is on a fixed label row, so every later row
    		// stays white.
    		if (select>1) {
    			if (position==select) {
    				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
    				viewHolder.choosedateLayout.setBackgroundResource(R.drawable.choosedatebg);
    			}else {
    				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
    				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
				}
			}else {
				viewHolder.nowdateTv.setBackgroundColor(Color.WHITE);
				viewHolder.choosedateLayout.setBackgroundColor(Color.WHITE);
			}
		}
    		
    	//如果设置了回调，则设置点击事件  
        if (mOnItemClickLitener != null)  
        {  
           	// The position is captured when the row is bound, and the listener is attached again
           	// on each bind.
           	viewHolder.itemView.setOnClickListener(new View.OnClickListener() {  
	               @Override  
	               public void onClick(View v) {  
	               mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
	                  //使用Handler通信，发送点击消息
	               	Message msg = new Message();
					// The handler gets what set to 10 and the clicked position boxed in obj, so
					// the handler must be non-null whenever a listener is registered.
					msg.what = 10;
					msg.obj = position;
					handler.sendMessage(msg);
	           	}  
           	});  
        } 
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
    	// attachToRoot is false because RecyclerView attaches the row itself.
    	View view = mInflater.inflate(R.layout.meeting_hl_item,
				parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		// Child views are looked up once per holder and cached, so binding avoids repeated
		// lookups.
		viewHolder.nowdateTv =(TextView)view.findViewById(R.id.meeting_hl_item_nowdateTv);
		viewHolder.choosedateLayout =(LinearLayout)view.findViewById(R.id.meeting_hl_item_choosedateLayout);
		viewHolder.dateWeekTv =(TextView)view.findViewById(R.id.meeting_hl_item_dateWeekTv);
		viewHolder.dateNoTv =(TextView)view.findViewById(R.id.meeting_hl_item_dateNoTv);
		viewHolder.nowdateView=view.findViewById(R.id.meeting_hl_item_nowdateView);
		return viewHolder;
    }

	/**  
	 * 点击事件接口  
	 */  
	public interface OnItemClickLitener {
	    void onItemClick(View view, int position);

	}
    
}
