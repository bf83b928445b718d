/*
 * Shows the user's check history as a paged list in two tabs, QR code and NFC, and opens a web
 * page for a tapped entry. Every load goes through the handler: a tab choice, refresh or scroll to
 * the footer queues a start message. That message sends one GetHistoryThread request at a time
 * with the current pageNo and pageSize, and its reply comes back to the same handler, which
 * appends rows to dataList and moves pageNo on. dataList, the paging fields and the loading flag
 * are shared by the scroll listener, the handler and the adapter. initView must build the list and
 * adapter before initData starts the first load.
 */
package com.dev.letmecheck.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import com.dev.letmecheck.entity.Product;
import com.dev.letmecheck.thread.GetHistoryThread;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 历史记录界面
 */
public class HistoryFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = CollectionFragment.class.getSimpleName();
    /**
     * Single shared fragment built lazily by getInstance; releaseInstance sets it back to null so
     * the next call builds a new one.
     */
    private static HistoryFragment instance = null;

    /**
     * handleMessage reads obj of this message as the JSON response string; a null obj is shown as
     * no more data.
     */
    private static final int LOAD_DATA_FINISH = 1;
    /** GetHistoryThread's reply when its request failed. */
    private static final int LOAD_DATA_ERROR = 2;
    /**
     * Start messages that ask for the next QR code or NFC page; their what value is also what
     * waitingStart keeps.
     */
    private static final int LOAD_DATA_QRCODE_START = 3;
    private static final int LOAD_DATA_NFC_START = 4;

    private TextView tvQRCode;
    private TextView tvNFC;
    private ImageView ivRefresh;
    private ListView listContent;
    private View viewFooter;
    private ProgressBar pbLoadProgress;
    private TextView tvLoadMore;

    private DataAdapter mAdapter;
    /**
     * Rows of the current tab, one map per history entry, in the order pages arrived; emptied on
     * every tab change or refresh.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    /**
     * Offset of the next page, moved by pageSize on each scroll to the footer and compared with
     * count to stop loading; it is not sent with the request.
     */
    private int startIndex = 0;
    private int pageSize = 10;
    /**
     * Page asked for by the next request, starting at 1 and set to the reply's pageNo plus one
     * after each page.
     */
    private int pageNo = 1;
    /**
     * Total entries reported for this list; 0 means not yet known, and only the first reply after
     * a clear sets it.
     */
    private int count = 0;
    /**
     * A request is out and its reply (data or error) not yet handled: no next page is asked
     * meanwhile. waitingStart is the start message that came then (tab or refresh emptied the
     * list), sent once that old reply is dropped; -1 when none.
     */
    private boolean loading = false;
    private int waitingStart = -1;
    /**
     * Which label getView gives every row, set by the last start message handled: 0 for QR code, 1
     * for NFC.
     */
    private int dataType = 0;

    /**
     * 0:二维码, 1:NFC
     */
    private int selectTab = 0;

    /**
     * Adapter index of the last visible view, kept by onScroll; it equals getCount when the footer
     * is the last one on screen.
     */
    private int lastItem;

    private LayoutInflater layoutInflater;
    /**
     * Popup view reused for every error message; its title and text views are set before popupMsg
     * shows it.
     */
    private View viewMsgPop = null;
    private AlertDialog alertMsgDialog;
    private TextView tvMsgPopTitle;
    private TextView tvMsgPopMsg;
    private Button btnMsgPopOK;

    private LayoutInflater inflater;
    private Intent intent;

    /**
     * Synchronized so two callers can't both see null and each build a fragment.
     */
    public synchronized static HistoryFragment getInstance() {
        if (instance == null) {
            instance = new HistoryFragment();
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    public HistoryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false: container only supplies layout params, and the
        // fragment manager adds the view.
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once the fragment's view is in the activity, which initView needs because it finds
        // the tabs and list through getActivity().
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_pop_ok:
                closeMsg();
                break;
            case R.id.history_qrcode_select:
                setTabSelection(R.id.history_qrcode_select);
                break;
            case R.id.history_nfc_select:
                setTabSelection(R.id.history_nfc_select);
                break;
            case R.id.history_iv_refresh: {
                // Refresh turns itself off for 3000 ms so repeated taps don't each clear and
                // reload; it always reloads the QR code tab, whichever tab was showing.
                ivRefresh.setClickable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivRefresh.setClickable(true);
                    }
                }, 3000);
                setTabSelection(R.id.history_qrcode_select);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer's position equals dataList.size(), so this check makes a tap on the footer do
        // nothing.
        if (position < dataList.size() && dataList.get(position) != null) {
            Product pd = new Product();
            pd.mapping(dataList.get(position));

            intent = new Intent(getActivity(), ViewWebActivity.class);
            // The URL is REQUEST_MCSS_URL + "/view?" + the product's params +
            // "&requestType=0&sessionId=" + the client's session id, passed as loadUrl.
            intent.putExtra("loadUrl",
                    new StringBuilder(AppConstant.REQUEST_MCSS_URL).append("/view").append("?").append(pd.getParams())
                            .append("&").append("requestType").append("=0").append("&").append("sessionId").append("=")
                            .append(CacheBean.getClient().getSessionId()).toString());
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits after the data rows, so the last visible index equals getCount() only
        // once the footer is on screen. With 10 rows, the footer is index 10. Loading waits until
        // scrolling comes to rest, and for the reply of a page already on its way.
        if (!loading && lastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            // startIndex moves before the start message, so the handler's end test sees the offset
            // of the page now being asked for.
            startIndex += pageSize;
            switch (selectTab) {
                case 0:
                    Log.e(TAG, "loadMoreQRcodeData");
                    loadMoreQRcodeData();
                    break;
                case 1:
                    Log.e(TAG, "loadMoreNFCData");
                    loadMoreNFCData();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With firstVisibleItem 5 and 6 visible views, lastItem is 10, the footer's index when 10
        // rows are loaded.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    protected void initView() {
        inflater = LayoutInflater.from(getActivity().getApplicationContext());
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
        tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
        tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
        btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
        // A dialog built on an earlier view (and screen) is dropped; popupMsg builds one on this view.
        alertMsgDialog = null;

        tvQRCode = (TextView) getActivity().findViewById(R.id.history_qrcode_select);
        tvNFC = (TextView) getActivity().findViewById(R.id.history_nfc_select);
        ivRefresh = (ImageView) getActivity().findViewById(R.id.history_iv_refresh);
        listContent = (ListView) getActivity().findViewById(R.id.history_list_content);

        viewFooter = inflater.inflate(R.layout.fragment_history_footer_more, null);
        tvLoadMore = (TextView) viewFooter.findViewById(R.id.history_tv_load_more_data);
        pbLoadProgress = (ProgressBar) viewFooter.findViewById(R.id.history_footer_pb_load_progress);
        viewFooter.setEnabled(false);
        viewFooter.setClickable(false);

        // Added before setAdapter, which ListView requires on older Android versions; the list
        // then wraps the adapter so the footer follows all data rows.
        listContent.addFooterView(viewFooter);

        // The adapter reads the dataList field at every call, so initData can replace the list
        // without a new adapter.
        mAdapter = new DataAdapter(getActivity().getApplicationContext());
        listContent.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        dataList = new ArrayList<Map<String, Object>>();
        // Clears the paging state and queues the first QR code request.
        setTabSelection(R.id.history_qrcode_select);
    }

    @Override
    protected void initListener() {
        tvQRCode.setOnClickListener(this);
        tvNFC.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        listContent.setOnScrollListener(this);
        listContent.setOnItemClickListener(this);
        btnMsgPopOK.setOnClickListener(this);
    }

    /**
     * Built with the default constructor, so it is bound to the looper of the thread that
     * constructs the fragment; every start message and loader reply is handled there, one at a
     * time.
     */
    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            // A reply (data or error) came: the next request may go out. If a tab or refresh
            // emptied the list while it was on its way, it belongs to the old list: dropped, and
            // the waiting start message is sent instead.
            if (msg.what == LOAD_DATA_FINISH || msg.what == LOAD_DATA_ERROR) {
                loading = false;
                if (waitingStart != -1) {
                    handler.sendEmptyMessage(waitingStart);
                    waitingStart = -1;
                    return;
                }
            }
            switch (msg.what) {
                case LOAD_DATA_FINISH: {
                    Map<String, Object> data;
                    Map<String, Object> result;
                    List<Map<String, Object>> infoList;
                    try {
                        // A null body leaves the rows as they are and switches the footer to "no
                        // more data" after one second.
                        if (msg.obj == null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tvLoadMore.setText(R.string.collection_tv_no_more_data);
                                    pbLoadProgress.setVisibility(View.GONE);
                                }
                            }, 1000);

                        } else {
                            // status is compared as the string "0"; any other value shows the
                            // reply's errorMsg in the popup and ends loading at the footer.
                            result = JsonUtil.json2Map((String) msg.obj);
                            if (!"0".equals(result.get("status"))) {
                                tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
                                tvMsgPopMsg.setText((String) result.get("errorMsg"));
                                popupMsg(viewMsgPop);

                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        tvLoadMore.setText(R.string.collection_tv_no_more_data);
                                        pbLoadProgress.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            } else {
                                data = (Map<String, Object>) result.get("data");

                                // count is read only from the first reply after a clear, so later
                                // pages can't change the end test.
                                if (count == 0) {
                                    count = (Integer) data.get("count");
                                }

                                if (count > 0 ) {
                                    // Rows are appended, never replaced: each page adds its
                                    // historyInfo after the earlier ones.
                                    infoList = (List<Map<String, Object>>) data.get("historyInfo");

                                    for (Map<String, Object> map : infoList) {
                                        dataList.add(map);
                                    }

                                    // The server's page number drives paging: a reply with pageNo
                                    // 2 makes the next request ask for page 3.
                                    pageNo = (Integer) data.get("pageNo") + 1;

                                    // Footer goes back to its "load more" text so the next scroll
                                    // to it can load again.
                                    tvLoadMore.setText(R.string.collection_tv_load_more_data);
                                    pbLoadProgress.setVisibility(View.GONE);

                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {

                                    // A total of 0 means the tab has no history: the footer says
                                    // no more data and no row is added.
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            tvLoadMore.setText(R.string.collection_tv_no_more_data);
                                            pbLoadProgress.setVisibility(View.GONE);

                                        }
                                    }, 1000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing, including a count or pageNo that is not an
                        // Integer, shows load_data_error on the footer after one second.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                tvLoadMore.setText(R.string.load_data_error);
                                pbLoadProgress.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
                break;
                case LOAD_DATA_QRCODE_START: {
                    // dataType is set before the list refreshes, so rows are labelled for the tab
                    // being loaded; the refresh shows a just-cleared list as empty at once.
                    dataType = 0;
                    try {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        // Stops once the total is known and the next page would start past it. With
                        // count 25 and pageSize 10, requests go out at startIndex 0, 10 and 20; at
                        // 30 nothing is sent. While count is 0, the request always goes out.
                        if (count != 0 && startIndex >= count) {
                            // No request goes out; the footer only shows no more data after one
                            // second.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    tvLoadMore.setText(R.string.collection_tv_no_more_data);
                                    pbLoadProgress.setVisibility(View.GONE);
                                }
                            }, 1000);

                        } else if (loading) {
                            // One request at a time: this one waits for the reply on its way.
                            waitingStart = msg.what;
                        } else {

                            loading = true;
                            String servUrl = AppConstant.REQUEST_MCSS_URL;
                            // Request type "1" asks for QR code history; the NFC case below sends
                            // "2".
                            new GetHistoryThread(handler, servUrl, "1", pageNo, pageSize).start();
                        }
                    } catch (Exception e) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                tvLoadMore.setText(R.string.load_data_error);
                                pbLoadProgress.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
                break;
                case LOAD_DATA_NFC_START: {
                    // Same steps as the QR code start, with dataType 1 and request type "2".
                    dataType = 1;
                    try {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        if (count != 0 && startIndex >= count) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    tvLoadMore.setText(R.string.collection_tv_no_more_data);
                                    pbLoadProgress.setVisibility(View.GONE);
                                }
                            }, 1000);

                        } else if (loading) {
                            waitingStart = msg.what;
                        } else {

                            loading = true;
                            String servUrl = AppConstant.REQUEST_MCSS_URL;
                            new GetHistoryThread(handler, servUrl, "2", pageNo, pageSize).start();
                        }
                    } catch (Exception e) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                tvLoadMore.setText(R.string.load_data_error);
                                pbLoadProgress.setVisibility(View.GONE);
                            }
                        }, 1000);

                    }
                }
                default:
                    break;
            }
        }
    };

    /**
     * The dialog is built once per initView and reused, and callers set the popup's title and
     * message before showing it. The view is placed with zero spacing on every side.
     */
    private void popupMsg(View view) {

        if (alertMsgDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            alertMsgDialog = builder.create();

            alertMsgDialog.setView(view, 0, 0, 0, 0);
        }

        alertMsgDialog.show();
    }

    private void closeMsg() {
        // Bound to the popup's OK button; before the first popup is built there is nothing to
        // cancel.
        if (alertMsgDialog != null) {
            alertMsgDialog.cancel();
        }
    }

    private void loadMoreQRcodeData() {
        // The footer shows the loading text and progress bar first; the handler's reply or end
        // test hides the bar later.
        tvLoadMore.setText(R.string.collection_tv_load_more_data_ing);
        pbLoadProgress.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(LOAD_DATA_QRCODE_START);
    }

    private void loadMoreNFCData() {
        tvLoadMore.setText(R.string.collection_tv_load_more_data_ing);
        pbLoadProgress.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(LOAD_DATA_NFC_START);
    }

    private void setTabSelection(int index) {
        // Each tab clears the list and paging before queueing its start message, so the handler
        // sees count 0 and asks for page 1. An unknown id does nothing.
        switch (index) {
            case R.id.history_qrcode_select: {
                selectTab = 0;

                clearData();

                tvQRCode.setSelected(true);
                tvNFC.setSelected(false);

                handler.sendEmptyMessage(LOAD_DATA_QRCODE_START);
                break;
            }
            case R.id.history_nfc_select: {
                selectTab = 1;

                clearData();

                tvQRCode.setSelected(false);
                tvNFC.setSelected(true);

                handler.sendEmptyMessage(LOAD_DATA_NFC_START);
                break;
            }
            default:
                break;
        }
    }

    private class DataAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DataAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        // 获取列表的长度
        @Override
        public int getCount() {
            // Counts data rows only; the footer is added by the ListView itself.
            return dataList == null ? 0 : dataList.size();
        }

        // 获取当前项
        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        // 获取当前列表项的id
        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id.
            return position;
        }

        // 获取视图
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated only when there is none to reuse; its views are found
            // once and kept in a ViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_history_list_item, null);

                holder = new ViewHolder();

                holder.tvTitle = (TextView) convertView.findViewById(R.id.history_tv_title);
                holder.tvContent = (TextView) convertView.findViewById(R.id.history_tv_content);
                holder.ivI = (ImageView) convertView.findViewById(R.id.history_img_i);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            Product pd = new Product();
            // A Product is filled from the row's map on every call, so rows always show the
            // current data.
            pd.mapping(dataList.get(position));

            // The title is a sentence giving the scan time and the check method's name (QR code or
            // NFC anti-counterfeit), both coloured by getTitle.
            if (dataType == 0) {
                String name = "二维码防伪";
                holder.tvTitle.setText(getTitle(new StringBuilder("您于").append(pd.getScanTime()).append("通过\"")
                        .append(name).append("\"验证了").toString(), pd.getScanTime(), name));
            } else if (dataType == 1) {
                String name = "NFC防伪";
                holder.tvTitle.setText(getTitle(new StringBuilder("您于").append(pd.getScanTime()).append("通过\"")
                        .append(name).append("\"验证了").toString(), pd.getScanTime(), name));
            }
            holder.tvContent.setText(pd.getProductName());

            // Only result "0" shows the success icon; any other value, null included, shows the
            // error icon.
            if ("0".equals(pd.getResult())) {
                holder.ivI.setBackground(getResources().getDrawable(R.drawable.i_success));
            } else {
                holder.ivI.setBackground(getResources().getDrawable(R.drawable.i_error));
            }

            return convertView;
        }

        private SpannableStringBuilder getTitle(String source, String time, String name) {
            SpannableStringBuilder builder = new SpannableStringBuilder(source);
            // time and name are compiled as regular expressions, so regex characters in them
            // change what matches, and only the first match of each is coloured. For source
            // "您于10:30通过…" and time "10:30", the span covers indexes 2 to 7.
            Pattern pattern = Pattern.compile(time);
            Matcher matcher = pattern.matcher(builder);
            if (matcher.find()) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from
                // taking the colour.
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), matcher.start(),
                        matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            matcher = Pattern.compile(name).matcher(builder);
            if (matcher.find()) {
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), matcher.start(),
                        matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return builder;
        }
    }

    private void clearData() {
        // Only data and paging are reset: loading and waitingStart stay as they were, so
        // handleMessage can still drop a reply meant for the old list.
        if (dataList != null && dataList.size() > 0) {
            dataList.clear();
        }

        // After this, the next request asks for page 1, and the end test is skipped because count
        // is 0.
        startIndex = 0;
        pageNo = 1;
        lastItem = 0;
        count = 0;
    }

    // view复用,优化list
    static class ViewHolder {

        /**
         * Row views found once when the row is inflated and kept in its tag for reuse.
         */
        public TextView tvTitle;

        public TextView tvContent;

        public ImageView ivI;

    }
}
