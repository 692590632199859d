/*
 * Base fragment that sends JSON POST requests off the main thread and hands each reply to the
 * subclass's getData, tagged with the caller's dataId. sendDataToServer first checks connectivity,
 * then serializes the map with Gson, posts it, and screens the reply. An "error" reply or a "0003"
 * notify code is handled here and never reaches getData. On "0003" it finishes every activity in
 * the shared static list and opens the login screen.
 */
package com.seltara.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.activity.BaseActivity;
import com.seltara.activity.LoginActivity;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

	public boolean isUpdateDialogShow = false;

	/**
	 * A null map sends a null body rather than "{}". The host activity is read here, on the
	 * calling thread, because getActivity may be null by the time the worker thread runs.
	 */
	public void sendDataToServer(final Map map, final String url,
			final int dataId) {
		if (!isNetworkConnected()) {
			Toast.makeText(BaseActivity.getCurrentActivity(), "网络不可用",
					Toast.LENGTH_SHORT).show();
		} else {
			final Activity host = getActivity();
			// Runs on a new thread, so getData is also called off the main thread. Subclasses must
			// post any view updates to the main thread themselves.
			new Thread() {
				@Override
				public void run() {
					String resq = null;
					if (null == map) {
						resq = null;
					} else {
						Gson gson = new Gson();
						resq = gson.toJson(map);
					}
					String result = HttpRequestUtil.sendPost(url, resq,
							BaseActivity.getCurrentActivity());

					System.out.println(BaseActivity.getCurrentActivity()
							.getClass().getName() + " dataId:" + dataId);
					System.out.println(BaseActivity.getCurrentActivity()
							.getClass().getSimpleName()
							+ " result:" + result);
					if (result.equals("error")) {
						Util.MyToast(BaseActivity.getCurrentActivity(),
								"您的网络异常，请检查您的网络！");
					} else {
						ServerResultDao dao = JsonUtil.getServerResult(result);
						// "0003" is treated as the account being logged in on another device. The
						// order is: clear all tracked activities, start login from the current
						// activity, then finish the host.
						if (dao.getNotifyCode().equals("0003")) {
							Util.MyToast(BaseActivity.getCurrentActivity(),
									"您的账号已在其他设备上登录");

							finishAll(BaseActivity.getCurrentActivity());

							Intent intent = new Intent(BaseActivity
									.getCurrentActivity(), LoginActivity.class);
							BaseActivity.getCurrentActivity().startActivity(
									intent);

							host.finish();

						} else {
							// Any code other than "0003" is passed through unchanged, so
							// subclasses still check codes such as "0001" themselves.
							getData(result, dataId);
						}
					}

				}
			}.start();
		}
	}

	/**
	 * Snapshots the list under its lock and calls finish outside it, so any change the list sees
	 * while activities finish cannot break the loop.
	 */
	protected void finishAll(BaseActivity mContext) {
		ArrayList<BaseActivity> copy;
		synchronized (mActivities) {
			copy = new ArrayList<BaseActivity>(mActivities);
		}
		for (BaseActivity activity : copy) {
			activity.finish();
		}
	}

	private static final List<BaseActivity> mActivities = new LinkedList<BaseActivity>();

	protected abstract void getData(String result, int dataId);

	/**
	 * Needs an attached activity, since it calls getSystemService through getActivity. A
	 * connecting network counts as available.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns false, meaning the key is not consumed, unless a subclass overrides it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
