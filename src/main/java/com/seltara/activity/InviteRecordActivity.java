/*
 * Shows a paged, searchable list of invitation records with pull-to-refresh, and lets the user
 * delete a record, open its result, call the visitor or invite them again. Each load builds a
 * keyword/page/size map and sends it through sendDataToServer with an MD5 token. getData parses
 * the reply into tempList and posts message 1 to handler. The handler appends that batch to
 * resultList, copies it into list and rebinds InviteRecordAdapter, which reads list. Searching,
 * clearing the search, header refresh, onStart and a successful delete all reset page and the
 * lists before fetching.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.dao.InvitationResultDao;
import com.seltara.dao.ServerResultDao;
import com.seltara.refresh.MyListView;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.refresh.PullToRefreshView.OnFooterRefreshListener;
import com.seltara.refresh.PullToRefreshView.OnHeaderRefreshListener;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;
import com.seltara.view.UnifyDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteRecordActivity extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	TextView leftTv;
	PullToRefreshView pullToRefreshView;
	MyListView myListView;
	EditText et; // 搜索框
	ImageView deleteImg;// 删除图标
	/**
	 * Zero-based index of the next page to request; it advances only after a full batch of 10
	 * arrives.
	 */
	int page = 0;
	/**
	 * Every record loaded since the last reset; onFooterRefresh uses its size modulo 10 to decide
	 * whether more pages may exist.
	 */
	List<InvitationResultDao> resultList = new ArrayList<InvitationResultDao>();// 全部记录
	/**
	 * Holds only the latest batch; getData replaces it with the parsed list and the handler merges
	 * it into resultList.
	 */
	List<InvitationResultDao> tempList = new ArrayList<InvitationResultDao>();// 临时存放集合
	/**
	 * Copy of resultList that the adapter and both item listeners index by position.
	 */
	List<InvitationResultDao> list = new ArrayList<InvitationResultDao>();
	InviteRecordAdapter adapter;
	LinearLayout noDataLayout; // 无记录提示布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inviterecord);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_titleTv)).setText("邀约记录");
		// 刷新view
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.inviterecordrefresh_view);
		et = (EditText) findViewById(R.id.inviterecordrefresh__et);
		deleteImg = (ImageView) findViewById(R.id.inviterecordrefresh__img);
		myListView = (MyListView) findViewById(R.id.inviterecordrefresh_gridView1);
		noDataLayout = (LinearLayout) findViewById(R.id.inviterecordrefresh_noDataLayout);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setLastUpdated(new Date().toLocaleString());
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the box has text, so clearing through
				// deleteImg also hides it here.
				if (s.length() > 0) {
					deleteImg.setVisibility(View.VISIBLE);
				} else {
					deleteImg.setVisibility(View.GONE);
				}
			}
		});
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// On the keyboard's search action, page is reset and the lists are emptied so the
				// new keyword's results replace the old ones instead of extending them. Returning
				// false leaves the event to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					page = 0;
					resultList.clear();
					tempList.clear();
					getRecodrDate();
				}
				return false;
			}
		});
		deleteImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the box emptied, the next request sends an empty keyword, so the unfiltered
				// list is reloaded from page 0.
				et.setText("");
				page = 0;
				if (resultList.size() > 0)
					resultList.clear();
				if ((tempList != null && tempList.size() != 0))
					tempList.clear();
				getRecodrDate();
			}
		});
		myListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				MyLog.e(InviteRecordActivity.this, "setOnItemLongClickListener position:" + position);
				MyLog.e(InviteRecordActivity.this, list.get(position).toString());
				// The record is captured when the long press happens, so the confirm handler
				// deletes the row that was pressed.
				final InvitationResultDao record = list.get(position);
				UnifyDialog.Builder builder = new UnifyDialog.Builder(
						InviteRecordActivity.this);
				builder.setMessage("您确定要删除此记录吗?");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Map<String, String> map = new HashMap<String, String>();
								MyLog.e(InviteRecordActivity.this, "删除的对象：" + record.toString());
								// The server identifies the record by id alone; the token is built
								// the same way as in getRecodrDate, from this JSON.
								map.put("id", record.getId() + "");
								String param = new Gson().toJson(map);
								String url = Constant.cancelInvitationUrl
										+ "?token="
										+ MD5Utils.MD5Encode(param + "android",
												"UTF-8");
								// Id 2 routes the reply to the deletion branch of getData.
								sendDataToServer(map, url, 2);
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the result screen.
				return true;
			}
		});
		myListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(InviteRecordActivity.this, InviteResultActivity.class);
				intent.putExtra("index", "2");
				// The whole record is passed to InviteResultActivity, and this screen is then
				// finished.
				intent.putExtra("InvitationResultDao", list.get(position));
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		// This runs each time the screen becomes visible, for example on return from
		// InviteActivity, so the list always restarts at page 0. Notifying the existing adapter
		// empties the visible rows until new data arrives.
		page = 0;
		resultList.clear();
		tempList.clear();
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getRecodrDate();
		super.onStart();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (isNetworkConnected()) {
			// A total not divisible by 10 means the last batch was short: after batches of 10 and
			// 4 the size is 14, and the user only sees the toast. A total of 20 still sends a
			// request, which may come back empty.
			if (resultList.size() % 10 != 0) {
				Toast.makeText(InviteRecordActivity.this, "暂无更多数据",
						Toast.LENGTH_SHORT).show();
				pullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// No request is made on this path, so handler message 1 will not arrive;
						// the indicator must be closed here.
						pullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);

			} else {
				// Only the batch buffer is cleared; resultList and page are kept, so the next page
				// is appended.
				if (tempList != null)
					tempList.clear();
				getRecodrDate();
			}
		} else {
			pullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onFooterRefreshComplete();
				}
			}, 1000);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (isNetworkConnected()) {
			// Pulling down discards everything loaded and fetches page 0 again with the current
			// keyword.
			page = 0;
			if (tempList != null)
				tempList.clear();
			resultList.clear();
			getRecodrDate();
		} else {
			pullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onHeaderRefreshComplete();
				}
			}, 1000);

		}
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 获取记录
			case 1:
				// This message serves both header and footer loads, so both indicators are closed
				// one second later, whatever the outcome.
				pullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshView.onHeaderRefreshComplete("更新于:"
								+ Calendar.getInstance().getTime()
										.toLocaleString());
						pullToRefreshView.onHeaderRefreshComplete();
						pullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);
				if (tempList != null && tempList.size() > 0) {
					// With a batch of 10, page becomes 1 and the next footer load asks for page 1.
					// A short batch leaves page unchanged.
					if (tempList.size() % 10 == 0)
						page++;
					noDataLayout.setVisibility(View.GONE);
					myListView.setVisibility(View.VISIBLE);
					resultList.addAll(tempList);
					list.clear();
					list.addAll(resultList);
					// A fresh adapter is set on every batch, which also replaces the null adapter
					// left behind by a deletion.
					adapter = new InviteRecordAdapter();
					myListView.setAdapter(adapter);
				} else {
					// An empty result on page 0 shows the no-data layout. An empty later page
					// leaves the rows already shown.
					if (page == 0) {
						noDataLayout.setVisibility(View.VISIBLE);
						myListView.setVisibility(View.GONE);
						
					}
				}
				break;
			// 删除记录
			case 2:
				// After a confirmed delete, everything is reloaded from page 0 rather than one row
				// being removed, so positions and page counts come from the server again.
				page = 0;
				resultList.clear();
				tempList.clear();
				list.clear();
				// The emptied list is pushed to the current adapter before it is dropped, so no
				// row is drawn from stale data until message 1 sets a new adapter.
				adapter.notifyDataSetChanged();
				adapter = null;
				getRecodrDate();
				break;
			// 刷新列表
			case 3:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	// 获取记录
	private void getRecodrDate() {
		// Builds the page request: the keyword from the search box (empty for all records), the
		// current page and a fixed size of 10. The size matches the modulo-10 checks in
		// onFooterRefresh and the handler.
		Map<String, String> map = new HashMap<String, String>();
		String keyWord = et.getText().toString();
		if (keyWord == null || "".equals(keyWord)) {
			keyWord = "";
		}
		map.put("keyword", keyWord);
		map.put("page", page + "");
		map.put("size", "10");
		String param = new Gson().toJson(map);
		// The token is the MD5 of this map's JSON with "android" appended, so it changes with
		// every keyword and page.
		String url = Constant.invitationRecordUrl + "?token="
				+ MD5Utils.MD5Encode(param + "android", "UTF-8");
		sendDataToServer(map, url, 1);
	}

	@Override
	protected void getData(String result, int dataId) {
		// The cases match the ids passed to sendDataToServer: 1 for a record page and 2 for a
		// deletion. Only notify code "0001" is handled as success.
		switch (dataId) {
		// 获取记录
		case 1:
			MyLog.e(this, "result:" + result);
			ServerResultDao dao = JsonUtil.getServerResult(result);
			if (dao.getNotifyCode().equals("0001")) {
				if (TextUtils.isEmpty(dao.getResponseData())) {
					Util.MyToast(this, "用户数据为空");
					// Message 1 is still sent so the refresh indicators close. The callers cleared
					// tempList, so an empty page 0 shows the no-data layout.
					handler.sendEmptyMessage(1);
					return;
				}
				String listStr = JsonUtil.getStringValue(
						dao.getResponseData(), "list");
				MyLog.e(this, "invitationRecordListStr:" + listStr);
				// The "list" field is parsed into a new list object that replaces tempList, so
				// earlier clear() calls affect only the previous batch.
				tempList = new Gson().fromJson(listStr,
						new TypeToken<List<InvitationResultDao>>() {
						}.getType());
				handler.sendEmptyMessage(1);
			} else {
				Util.MyToast(this, "获取用户数据失败" + dao.getNotifyInfo());
				// Failure also posts message 1, so loading ends and the rows already shown stay.
				handler.sendEmptyMessage(1);
			}
			break;
		case 2:
			dao = JsonUtil.getServerResult(result);
			if (dao.getNotifyCode().equals("0001")) {
				if (TextUtils.isEmpty(dao.getResponseData())) {
					Util.MyToast(this, "用户数据为空");
					return;
				}

				// Only a true "succeed" flag triggers the reload through message 2. Otherwise the
				// user is asked to retry and the list is left as it is.
				boolean isSucceed = JsonUtil.getBooleanValue(
						dao.getResponseData(), "succeed");
				if (isSucceed) {

					handler.sendEmptyMessage(2);
				} else {
					Util.MyToast(this, "删除记录失败，请重试!");
				}
			} else
				Util.MyToast(this, "获取用户数据失败" + dao.getNotifyInfo());
			break;

		default:
			break;
		}
	}
	/**
	 * 邀约记录适配器
	 * 
	 */
	class InviteRecordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(InviteRecordActivity.this).inflate(
						R.layout.inviterecord_item, null, false);
				holder=new ViewHolder();
				holder.timeLayout=(RelativeLayout)convertView.findViewById(R.id.inviterecord_item_timeLayout);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.inviterecord_item_timeTv);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.inviterecord_item_nameTv);
				holder.phoneTv = (TextView) convertView
						.findViewById(R.id.inviterecord_item_phoneTv);
				holder.img = (ImageView) convertView
						.findViewById(R.id.inviterecord_item_img);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.inviterecord_item_imgLayout);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}

			final InvitationResultDao dao = list.get(position);
			MyLog.e(InviteRecordActivity.this, "InvitationResultDao：" + dao.toString());
			holder.timeTv.setText(dao.getVisiteTime());
			// Recycled rows keep their previous visibility, so every branch sets it. The time
			// header appears only on the first row of a run with the same visit time: for times A,
			// A, B, rows 0 and 2 show it and row 1 hides it.
			if(position>0){
				if(dao.getVisiteTime().equals(list.get(position-1).getVisiteTime())){
					holder.timeLayout.setVisibility(View.GONE);
					
				}else{
					holder.timeLayout.setVisibility(View.VISIBLE);
				}
			}else{
				holder.timeLayout.setVisibility(View.VISIBLE);
			}
			holder.nameTv.setText(dao.getVisitorName());
			holder.phoneTv.setText(dao.getVisitorMobile());
			// State 1 shows the call icon and every other state the invite-again icon; the click
			// listener below branches on the same value.
			if (dao.getState() == 1) {
				holder.img.setBackgroundResource(R.drawable.callphone);
			} else {
				holder.img.setBackgroundResource(R.drawable.inviteagain);
			}
			// The final copy lets the listener read this row's displayed phone number at click
			// time.
			final ViewHolder itemHolder=holder;
			holder.imageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MyLog.e(InviteRecordActivity.this, "点击事件 dao.getState()::"
							+ dao.getState());
					if (dao.getState() == 1) {
						UnifyDialog.Builder builder = new UnifyDialog.Builder(
								InviteRecordActivity.this);
						builder.setMessage(itemHolder.phoneTv.getText().toString());
						builder.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// After the confirm dialog, ACTION_CALL dials the number
										// shown in the row at once.
										Intent intent = new Intent(
												Intent.ACTION_CALL);
										Uri data = Uri.parse("tel:" + itemHolder.phoneTv.getText().toString());
										intent.setData(data);
										startActivity(intent);
									}
								});
						builder.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();

					} else {
						// Any state other than 1 opens InviteActivity prefilled with the visitor's
						// name and phone, with index "1".
						Intent intent = new Intent(InviteRecordActivity.this,
								InviteActivity.class);
						intent.putExtra("index", "1");
						intent.putExtra("name", dao.getVisitorName());
						intent.putExtra("phone", dao.getVisitorMobile());
						startActivity(intent);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout timeLayout;
		TextView timeTv, nameTv, phoneTv;
		ImageView img;
		LinearLayout imageLayout;
	}

}
