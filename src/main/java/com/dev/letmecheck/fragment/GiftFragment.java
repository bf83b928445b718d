/*
 * Shows the user's prize records as a paged list fetched from the server. onActivityCreated runs
 * initView, which finds the views and builds the footer and adapter, then initData, which starts
 * the first load, then initListener. Every load goes through handler: a LOAD_DATA_START message
 * starts a GetPrizeThread for pageNo, and its reply comes back to the same handler, which appends
 * the page to dataList and refreshes DataAdapter. Scrolling idle onto the footer asks for the next
 * page, and the refresh icon clears everything and starts over. The loading and waitingStart
 * fields keep at most one request in flight.
 */
package com.dev.letmecheck.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.PrizeWebActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.entity.Prize;
import com.dev.letmecheck.thread.GetPrizeThread;
import com.dev.letmecheck.utils.ImageLoader;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class GiftFragment extends BaseFragment implements OnClickListener, OnScrollListener, OnItemClickListener {
	// Shared instance handed out by getInstance; releaseInstance and clear drop it, so the next
	// call builds a fresh fragment.
	private static GiftFragment instance;
	
	private ImageView imgBack;
	private ImageView ivRefresh;
	
	private ListView listContent;
	private DataAdapter mAdapter;
	private View viewFooter;
	private TextView tvLoadMore;
	private ProgressBar pbLoadProgress;
	
	// 开始加载数据
	private static final int LOAD_DATA_START = 0;
	// 数据加载完成
	private static final int LOAD_DATA_FINISH = 1;
	// 数据加载出错 (GetPrizeThread 请求失败)
	private static final int LOAD_DATA_ERROR = 2;
	
	private static final String TAG = GiftFragment.class.getSimpleName();
	
	private LayoutInflater layoutInflater;
	private LayoutInflater inflater;
	
	// Index of the last visible list position, kept by onScroll; it equals the adapter's row count
	// exactly when the footer is the last visible item.
	private int lastItem;
	
	private TextView tvMsgPopTitle;
	private TextView tvMsgPopMsg;
	private Button btnMsgPopOK;
	
	private AlertDialog alertMsgDialog;
	
	// Rows of the list, one map per prize as parsed from the reply's awardInfo; DataAdapter reads
	// this field on every call, so replacing the list in initData is seen at once.
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	
	private Intent intent;
	
	// Offset of the next page, grown by pageSize on each scroll to the end and compared with count
	// to decide that no more pages exist. Example: with count 25 it goes 0, 10, 20, 30, and at 30
	// the start message only shows the no-more-data text.
	private int startIndex = 0;
	private int pageSize = 10;
	// Page number sent to GetPrizeThread; it is set from each reply's pageNo plus one, and reset
	// to 1 by clearData and onDestroyView.
	private int pageNo = 1;
	// Total record count from the first successful reply; 0 means not yet known, so the
	// end-of-list check is skipped until it is set.
	private int count = 0;
	// 请求已发出, 其回复(数据或出错)还没处理: 这时不再请求下一页
	private boolean loading = false;
	// loading 时(列表已清空)来的开始消息: 旧回复到了丢弃, 再发它; -1 为没有
	private int waitingStart = -1;
	
	// Dialog content, inflated once per initView and reused by every popupMsg call.
	private View viewMsgPop = null;
	
	public GiftFragment() {}

	public synchronized static GiftFragment getInstance() {
		if (instance == null) {
			instance = new GiftFragment();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gift, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
		initListener();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Resets paging so a recreated view loads from the first page instead of appending after
		// the old offset.
		startIndex = 0;
		pageNo = 1;
		count = 0;
		dataList.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gift_img_back:
				// The activity's handler is told first, then the activity finishes.
				IntegralActivity.handler.sendEmptyMessage(IntegralActivity.FINISH_CODE);
				getActivity().finish();
				break;
			case R.id.gift_iv_refresh:
				// The refresh icon stays disabled for 3000 ms, so repeated taps cannot queue a
				// burst of reloads.
				ivRefresh.setClickable(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ivRefresh.setClickable(true);
					}
				}, 3000);
				// If a reply is still in flight, the start message below is held in waitingStart;
				// the old reply is then discarded and the start is sent again.
				clearData();
				handler.sendEmptyMessage(LOAD_DATA_START);
				break;
			case R.id.public_pop_ok:
				closeMsg();
				break;
			default:
				break;
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer counts as the last position, so lastItem equals getCount only while the
		// footer is visible; loading fires on the idle state, not on every scroll frame.
		if(!loading && lastItem == mAdapter.getCount() && scrollState == OnScrollListener.SCROLL_STATE_IDLE){ // 一页在路上时不再请求
			Log.e(TAG, "load more");
			startIndex = startIndex + pageSize;
			loadMoreData();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 10 rows plus the footer all on screen, firstVisibleItem 0 and
		// visibleItemCount 11 give 10, which matches getCount of 10.
		lastItem = firstVisibleItem + visibleItemCount -1; // 减1是因为存在Footer，footer也属于ListView的一个Item
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bound check keeps the footer, whose position equals dataList.size(), from opening a
		// detail page.
		if (position < dataList.size() && dataList.get(position) != null) {
			Prize pz = new Prize();
			pz.mapping(dataList.get(position));
			
			intent = new Intent(getActivity(), PrizeWebActivity.class);
			// The detail URL carries the prize's winningNo and awardType and the cached client's
			// sessionId as query parameters.
			intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL + "/a/userAwardDetail" + "?winningNo=" + pz.getWinningNo() + "&awardType=" + pz.getAwardType() + "&" + "sessionId" + "=" + CacheBean.getClient().getSessionId());
			startActivity(intent);
		}
	}
	
	// Drops the dialog, empties the data and releases the shared instance, so the next getInstance
	// returns a new fragment.
	public void clear() {
		alertMsgDialog = null;
		
		clearData();
		
		releaseInstance();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initView() {
		inflater = LayoutInflater.from(getActivity().getApplicationContext());
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent because it becomes the dialog's content view in popupMsg.
		viewMsgPop =  layoutInflater.inflate(R.layout.public_popup, null);
		tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
		tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
		btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
		alertMsgDialog = null; // 建在旧View(旧界面)上的对话框不再用, popupMsg 用这个View重建
		
		// Views are looked up through the activity, so the fragment layout must already be
		// attached when onActivityCreated calls this.
		listContent = (ListView) getActivity().findViewById(R.id.gift_list_content);
		ivRefresh = (ImageView) getActivity().findViewById(R.id.gift_iv_refresh);
		imgBack = (ImageView) getActivity().findViewById(R.id.gift_img_back);
		
		viewFooter = inflater.inflate(R.layout.fragment_gift_footer_more, null);
		tvLoadMore = (TextView) viewFooter.findViewById(R.id.gift_footer_tv_load_more);
		pbLoadProgress = (ProgressBar) viewFooter.findViewById(R.id.gift_footer_pb_load_progress);
		// The footer is added before setAdapter, which older platform versions require for
		// addFooterView.
		viewFooter.setEnabled(false);
		viewFooter.setClickable(false);
		listContent.addFooterView(viewFooter);
		
		mAdapter = new DataAdapter(getActivity().getApplicationContext());
		listContent.setAdapter(mAdapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initData() {
		// A fresh list, then loadMoreData sends the first start message with the counters as last
		// reset.
		dataList = new ArrayList<Map<String,Object>>();
		loadMoreData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initListener() {
		listContent.setOnScrollListener(this);
		listContent.setOnItemClickListener(this);
		
		imgBack.setOnClickListener(this);
		ivRefresh.setOnClickListener(this);
		btnMsgPopOK.setOnClickListener(this);
	}
	
	// Builds the dialog only on first use and reuses it afterwards, with the given view and no
	// padding; initView nulls it so a new view gets a new dialog.
	private void popupMsg(View view) {
		if (alertMsgDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			alertMsgDialog = builder.create();
			alertMsgDialog.setView(view, 0, 0, 0, 0);
		}
		alertMsgDialog.show();
	}

	private void closeMsg() {
		if (alertMsgDialog != null) {
			alertMsgDialog.cancel();
		}
	}
	
	// Resets every paging counter to the first-page state; dataList is emptied but kept as the
	// same object the adapter reads.
	private void clearData() {
		if (dataList != null && dataList.size() > 0) {
			dataList.clear();
		}
		
		startIndex = 0;
		pageNo = 1;
		lastItem = 0;
		count = 0;
	}

	// The footer shows the loading text and spinner before the start message is queued; the
	// handler replaces them once a page arrives or the data ends.
	private void loadMoreData() {
		tvLoadMore.setText(R.string.collection_tv_load_more_data_ing);
		pbLoadProgress.setVisibility(View.VISIBLE);
		
		handler.sendEmptyMessage(LOAD_DATA_START);
	}
	
	// All paging state changes happen here, on the thread whose looper this handler was created
	// on, and handleMessage is synchronized on the handler.
	private Handler handler = new Handler() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public synchronized void handleMessage(Message msg) {
			// 回复(数据或出错)到了: 可再发请求; 它在路上时列表被清空过, 就是旧列表的回复: 丢弃, 发出等着的开始消息
			if (msg.what == LOAD_DATA_FINISH || msg.what == LOAD_DATA_ERROR) {
				loading = false;
				// Returning here skips the switch, so a discarded FINISH reply is never appended;
				// an ERROR reply never reaches a case and only clears loading.
				if (waitingStart != -1) {
					handler.sendEmptyMessage(waitingStart);
					waitingStart = -1;
					return;
				}
			}
			switch (msg.what) {
			case LOAD_DATA_START:
				// Redraws the list first, so a cleared dataList disappears at once.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
				// Once count is known and the offset has passed it, no request is sent; the footer
				// text changes after 1000 ms.
				if (count != 0 && startIndex >= count) {
					handler.postDelayed(new Runnable() {
						public void run() {
							tvLoadMore.setText(R.string.collection_tv_no_more_data);
							pbLoadProgress.setVisibility(View.GONE);
						}
					}, 1000);
					break;
				}
				
				// 一次一个请求: 上一个的回复到了再发
				if (loading) {
					// Only the message kind is remembered; a later waiting start overwrites it, so
					// at most one extra request follows.
					waitingStart = msg.what;
					break;
				}
				loading = true;
		        // The thread gets this handler, so its reply is handled by this same method.
		        String servUrl = AppConstant.REQUEST_MCSS_URL;
				(new GetPrizeThread(handler, servUrl, pageNo, pageSize)).start();
				break;
			case LOAD_DATA_FINISH:
				// A null payload is treated as the end of the data.
				if (msg.obj == null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							tvLoadMore.setText(R.string.collection_tv_no_more_data);
							pbLoadProgress.setVisibility(View.GONE);
						}
					}, 1000);
					
					break;
				}
				
				{
					String result = (String)msg.obj;
					Map<String, Object> resultMap = JsonUtil.json2Map(result);
					
					// The status must be the String "0". Any other value, including a missing
					// status or a numeric 0, shows errorMsg in the dialog and ends paging in the
					// footer.
					if (!"0".equals(resultMap.get("status"))) {
						tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
		        		tvMsgPopMsg.setText((String) resultMap.get("errorMsg"));
		        		popupMsg(viewMsgPop);
		            	
		        		handler.postDelayed(new Runnable() {
		        			public void run() {
		        				tvLoadMore.setText(R.string.collection_tv_no_more_data);
		        				pbLoadProgress.setVisibility(View.GONE);
		        			}
		        		}, 1000);
		        		
		        		break;
					}
					
					Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
					// count is taken only once, from the first successful reply, and must be an
					// Integer, as must pageNo below.
					if ("0".equals(resultMap.get("status")) && dataMap != null && count == 0) {
						count = (Integer) dataMap.get("count");
					}
					
					if (count > 0) {
						List<Map<String,Object>> data = (List<Map<String,Object>>) dataMap.get("awardInfo");
						for (Map<String, Object> map : data) {
							dataList.add(map);
						}
						// The next request asks for the page after the one the server says it
						// returned; for example, a reply with pageNo 2 makes the next load ask for
						// page 3.
						pageNo = (Integer) dataMap.get("pageNo")+1;
						
						tvLoadMore.setText(R.string.collection_tv_load_more_data);
						pbLoadProgress.setVisibility(View.GONE);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					} else {
						// A count of 0 means the user has no prizes, so the footer shows no more
						// data.
						handler.postDelayed(new Runnable() {
							public void run() {
								tvLoadMore.setText(R.string.collection_tv_no_more_data);
								pbLoadProgress.setVisibility(View.GONE);
							}
						}, 1000);
						
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private class DataAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater inflater;
		
		public DataAdapter(Context ctx) {
			this.ctx = ctx;
			this.inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			// Rows come straight from dataList; the footer is added by the ListView and is not
			// counted here.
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null; 

			// Rows are inflated once and their subviews cached in a ViewHolder tag; a recycled row
			// only gets its content reset below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_gift_list_item, null);
				
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.gift_iv_icon);
				holder.ivConverted = (ImageView) convertView.findViewById(R.id.gift_item_img_converted);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.gift_item_tv_title);
				holder.tvContent = (TextView) convertView.findViewById(R.id.gift_tv_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each call maps the row's raw map into a Prize to read its fields.
			Prize pz = new Prize();
			pz.mapping(dataList.get(position));
			
			if (StringUtils.isNotBlank(pz.getAwardPicUrl())) {
				ImageLoader imageLoader = new ImageLoader();
				// The picture is fetched through the server's getImage endpoint, with the prize's
				// picture URL passed as imgUrl.
				imageLoader.displayImage(AppConstant.REQUEST_MCSS_URL + "/getImage" + "?" + "imgUrl" + "=" + pz.getAwardPicUrl(), holder.ivPhoto);
			} else {
				holder.ivPhoto.setBackgroundResource(0); // 没有图片: 复用的行不留上一个奖品的图片
			}
			
			holder.tvTitle.setText(getTitle("您在" + pz.getAwardTime() + " 参与了\"" + pz.getActivityName() + "\"摇奖活动", pz.getAwardTime(), pz.getActivityName()));
			holder.tvContent.setText(getContent("获得了" + pz.getAwardName(), pz.getAwardName()));
			
			// An awardRcvStatus of "1" shows the converted_false mark; setBackground needs API
			// level 16, and older versions use the deprecated setBackgroundDrawable.
			if ("1".equals(pz.getAwardRcvStatus())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.ivConverted.setBackground(ctx.getResources().getDrawable(R.drawable.converted_false));
				} else {
					holder.ivConverted.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.converted_false));
				}
			} else {
				holder.ivConverted.setBackgroundResource(0); // 已兑换: 复用的行不留未兑换标记
			}
			
			return convertView;
		}
		
		/**
		 * Colors the first match of time, then of name, blue; Pattern.quote makes any regex
		 * characters in them match literally. The source in getView puts a two-character prefix
		 * before the time, so its span begins at index 2.
		 */
		private SpannableStringBuilder getTitle(String source, String time, String name){
			SpannableStringBuilder str = new SpannableStringBuilder(source);
	        
	        Pattern p = Pattern.compile(Pattern.quote(time));
	        Matcher m = p.matcher(str);
	        
	        if(m.find()){
				str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
	        p = Pattern.compile(Pattern.quote(name));
	        m = p.matcher(str);
	        
	        if(m.find()){
				str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
			
			return str;
		}
		
		/**
		 * Colors the first occurrence of name blue; after the three-character prefix used by
		 * getView, the name starts at index 3 unless it also appears earlier in source.
		 */
		private SpannableStringBuilder getContent(String source, String name){
			SpannableStringBuilder str = new SpannableStringBuilder(source);
			
			Pattern p = Pattern.compile(Pattern.quote(name));
	        Matcher m = p.matcher(str);
			
	        if(m.find()){
				str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
			return str;
		}
	}

	// Cached row subviews, stored as the row view's tag so getView skips findViewById on recycled
	// rows.
	static class ViewHolder {
		public ImageView ivPhoto;
		public ImageView ivConverted;
		public TextView tvTitle;
		public TextView tvContent;
	}
}
