package com.dev.letmecheck.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.ViewWebActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.entity.Collect;
import com.dev.letmecheck.thread.GetCollectionThread;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title: CollectionFragment.java
 * </p>
 * <p>
 * Description: 我的收藏记录Fragment
 * </p>
 */
public class CollectionFragment extends BaseFragment implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
	
	private static final String TAG = CollectionFragment.class.getSimpleName();
	
	private static final int LOAD_DATA_START = 0;
	private static final int LOAD_DATA_FINISH = 1;
	/** GetCollectionThread's reply when its request failed **/
	private static final int LOAD_DATA_ERROR = 2;
	
	/** 单例就这么实现的 **/
	private static CollectionFragment instance;
	private LayoutInflater inflater;
	
	private Intent intent;
	
	private ListView listContent;
	/** 刷新ImageView **/
	private ImageView ivRefresh;
	
	private LayoutInflater layoutInflater;
	/** 消息提示框的View类 **/
	private View viewMsgPop = null;
	/** 消息提示框的标题TextView **/
	private TextView tvMsgPopTitle;
	/** 消息提示框的消息TextView **/
	private TextView tvMsgPopMsg;
	/** 消息提示框的确认Button **/
	private Button btnMsgPopOK;
	
	/**消息提示**/
	private AlertDialog alertMsgDialog;
	
	private View viewFooter;
	private TextView tvLoadMore;
	private ProgressBar pbLoadProgress;
	
	private int lastItem;
	
	/** 用于显示查询记录的adapter类 **/
	private DataAdapter mAdapter;
	
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	
	private int startIndex = 0;
	private int pageSize = 10;
	private int pageNo = 1;
	private Integer count = null;
	/** A request is out and its reply (data or error) not yet handled: no next page is asked meanwhile. **/
	private boolean loading = false;
	/** The start message that came while loading (the list was emptied): sent once that reply is dropped; -1 none. **/
	private int waitingStart = -1;
	
	/**
	 * 构造函数，单例模式
	 */
	public CollectionFragment() {
		
	}
	
	/**
	 * One shared instance lives until releaseInstance(). Whenever the same fragment is shown again,
	 * initData() empties its list and starts paging again from page 1.
	 */
	public static synchronized CollectionFragment getInstance() {
		if (instance == null) {
			instance = new CollectionFragment();
		}
		return instance;
	}
	
	/**
	 * Not synchronized. The next getInstance() call builds a fresh fragment with empty state.
	 */
	public static void releaseInstance() {
		instance = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collection, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Order matters: initData() calls loadMoreData(), which uses tvLoadMore and pbLoadProgress
		// created in initView(). Listeners are attached last, after the views exist.
		initView();
		initData();
		initListener();
	}
	
	/** 点击事件处理函数  **/
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.public_pop_ok:
				closeMsg();
				break;
			case R.id.collection_iv_refresh:
				// 防止快速点击
				ivRefresh.setClickable(false);
				// 每3s才能点一次刷新
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ivRefresh.setClickable(true);
					}
				}, 3000);
				// Paging is reset before the request, so the list restarts from page 1.
				// LOAD_DATA_START redraws the now-empty adapter.
				clearData();
				handler.sendEmptyMessage(LOAD_DATA_START);
				break;
			default:
				break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer is one extra row after the data. With 10 items, the footer sits at position
        // 10, so lastItem == getCount() means the footer is visible and the list is idle.
        // Not while a page is on its way: its reply moves pageNo on.
        if (!loading && lastItem == mAdapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        	Log.e(TAG, "load more");
        	// startIndex only feeds the end-of-data check; the request itself uses pageNo.
        	startIndex += pageSize;
        	loadMoreData();
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position of the last visible row, e.g. first 3 plus 8 visible gives 10.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Excludes the footer row, whose position equals dataList.size().
		if (position < dataList.size() && dataList.get(position) != null) {
			
			Collect co = new Collect();
			co.mapping(dataList.get(position));
			
			intent = new Intent(getActivity(), ViewWebActivity.class);
			// The stored params text becomes the start of the query string, followed by
			// requestType=0 and the current session id.
			intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL + "/view" 
					+"?"+co.getParams()
					+"&"+"requestType"+"="+"0"
					+"&"+"sessionId"+"="+ CacheBean.getClient().getSessionId() 
			);
			startActivity(intent);
		}
	}

	@Override
	protected void initView() {

		inflater = LayoutInflater.from(getActivity().getApplicationContext());
		/** 数据列表 ListView **/
		listContent = (ListView) getActivity().findViewById(R.id.collection_list_content);
		
		/** 消息提示框  **/
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
		tvMsgPopTitle = (TextView)viewMsgPop.findViewById(R.id.public_pop_title);
		tvMsgPopMsg = (TextView)viewMsgPop.findViewById(R.id.public_pop_msg);
		btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
		// A dialog built on an earlier view (and screen) is dropped; popupMsg builds one on this view.
		alertMsgDialog = null;
		
		ivRefresh = (ImageView) getActivity().findViewById(R.id.collection_iv_refresh);
		
		viewFooter = inflater.inflate(R.layout.fragment_collection_footer_more, null);
		tvLoadMore = (TextView) viewFooter.findViewById(R.id.collection_footer_tv_load_more);
		pbLoadProgress = (ProgressBar) viewFooter.findViewById(R.id.collection_footer_pb_load_progress);
		
		// 底部布局设置不可点击
		viewFooter.setEnabled(false);
		viewFooter.setClickable(false);

		// Added before setAdapter(), because older Android versions reject footers added after an
		// adapter is set.
		listContent.addFooterView(viewFooter);
		
		mAdapter = new DataAdapter(getActivity().getApplicationContext());
		listContent.setAdapter(mAdapter);
		
	}

	@Override
	protected void initData() {
		// Replaces the list. The adapter reads the dataList field on each call, so it sees the new
		// list.
		dataList = new ArrayList<Map<String, Object>>();
		// Shown again, the paging starts again from page 1 with the total unknown.
		clearData();
		
		loadMoreData();
	}

	@Override
	protected void initListener() {
		ivRefresh.setOnClickListener(this);
		listContent.setOnScrollListener(this);
		listContent.setOnItemClickListener(this);
		btnMsgPopOK.setOnClickListener(this);
	}
	
	
	
	/** 弹出错误消息框 **/
	private void popupMsg(View view) {
		// Built once per initView() and reused; every error shows the same viewMsgPop with its text
		// updated first.
		if (alertMsgDialog == null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());                                     
        	alertMsgDialog = builder.create();   
            alertMsgDialog.setView(view, 0, 0, 0, 0);
        }  
		alertMsgDialog.show();
    }  
	
	/** 关闭错误消息框 **/
	private void closeMsg() {
		if (alertMsgDialog != null)
			alertMsgDialog.cancel();
	}

	private void clearData() {
		if (dataList != null && dataList.size() > 0) {
			dataList.clear();
		}
		
		startIndex = 0;
		pageNo = 1;
		
		// count is set back to null so the next response re-reads the total.
		lastItem = 0;
		
		count = null;
	}
	
	private void loadMoreData() {
		tvLoadMore.setText(R.string.collection_tv_load_more_data_ing);
		pbLoadProgress.setVisibility(View.VISIBLE);
		handler.sendEmptyMessage(LOAD_DATA_START);
	}
	
	
	private Handler handler = new Handler() {
		/**
		 * 发送数据请求并处理返回结果
		 */
		@Override
		public synchronized void handleMessage(Message msg) {
			// A reply (data or error) came: the next request may go out. If the list was emptied
			// while it was on its way, it belongs to the old list: dropped, and the waiting start
			// message is sent instead.
			if (msg.what == LOAD_DATA_FINISH || msg.what == LOAD_DATA_ERROR) {
				loading = false;
				if (waitingStart != -1) {
					handler.sendEmptyMessage(waitingStart);
					waitingStart = -1;
					return;
				}
			}
			
			switch(msg.what) {
				case LOAD_DATA_START:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					
					// count is null until the first successful response, so the first page is
					// always requested.
					if (count != null) {
						if (startIndex >= count) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tvLoadMore.setText(R.string.collection_tv_no_more_data);
									pbLoadProgress.setVisibility(View.GONE);
								}
							}, 1000);
							break;
						}
					}
					
					// One request at a time: this one waits for the reply of the one on its way.
					if (loading) {
						waitingStart = msg.what;
						break;
					}
					loading = true;
				    String servUrl = AppConstant.REQUEST_MCSS_URL ;
				    // The result comes back to this handler as LOAD_DATA_FINISH, with the JSON
				    // text in msg.obj.
				    new GetCollectionThread(handler, servUrl, pageNo, pageSize).start();
					break;
				case LOAD_DATA_FINISH:
					// A null response is treated the same as reaching the end of the data.
					if (msg.obj != null) {
						
						Map<String, Object> msgMap = JsonUtil.json2Map((String)msg.obj);
						
						// 发生了错误，错误消息在errorMsg字段中
						if (!"0".equals(msgMap.get("status"))) {
							tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
							tvMsgPopMsg.setText((String)msgMap.get("errorMsg"));
							popupMsg(viewMsgPop);
							
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tvLoadMore.setText(R.string.collection_tv_no_more_data);
									pbLoadProgress.setVisibility(View.GONE);
								}
							}, 1000);
							break;
						}
						
						Map<String, Object> msgData = (Map<String, Object>) msgMap.get("data");
						// The total is taken only from the first successful response. Later pages
						// never update it.
						if (count == null) {
							count = (Integer) msgData.get("count");
						}
						
						if (count > 0) {

							List<Map<String, Object>> collectLists = (List<Map<String, Object>>) msgData.get("collectInfo");
							
							for (Map<String, Object> m : collectLists) {
								dataList.add(m);
							}
							// The next page number comes from the server's echoed pageNo, e.g. 2
							// returned means page 3 is requested next.
							pageNo = (Integer) msgData.get("pageNo");
							pageNo = pageNo + 1;
							
							tvLoadMore.setText(R.string.collection_tv_load_more_data);
							pbLoadProgress.setVisibility(View.GONE);
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
							
						} else {
							
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tvLoadMore.setText(R.string.collection_tv_no_more_data);
									pbLoadProgress.setVisibility(View.GONE);
								}
							}, 1000);
						}
					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								tvLoadMore.setText(R.string.collection_tv_no_more_data);
								pbLoadProgress.setVisibility(View.GONE);
							}
						}, 1000);
					}
					
					break;
				default:
					break;
			}
			
		}
	};
	
	/**
	 * @Description  自定义的查询结果数据适配器
	 */
	private class DataAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		/**
		 * 构造函数
		 * @param ctx
		 */
		public DataAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			// Reads the field each time, so it follows the list replaced in initData().
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// Rows are recycled. The holder avoids repeated findViewById calls, and both texts are
			// overwritten for every position.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.fragment_collection_list_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView)convertView.findViewById(R.id.collection_tv_title);
				holder.tvContent = (TextView)convertView.findViewById(R.id.collection_tv_content);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Collect co = new Collect();
			// A missing productName or factoryName shows as the text "null".
			co.mapping(dataList.get(position));
			
			holder.tvTitle.setText(co.getProductName());
			holder.tvContent.setText(co.getFactoryName());
			
			return convertView;
		}
		
	}
	
	static class ViewHolder{   
		public TextView tvTitle;  
		public TextView tvContent;
	}
	
}
