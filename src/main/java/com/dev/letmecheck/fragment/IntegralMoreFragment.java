/*
 * Shows the user's current total score and a paged list of score records (all, income or
 * spending), fetched page by page from a server through GetScoreDetThread. A tab click resets the
 * paging fields and posts a start message to the handler, and scrolling to the footer posts the
 * same kind of message. The handler starts at most one request thread at a time, then parses the
 * JSON reply, appends rows to dataList and refreshes DataAdapter, which reads that same list. The
 * loading and waitingStart fields hold back a start message that arrives while a request is out,
 * and replay it once the reply comes. initView must run before initData and initListener, because
 * both use the views it looks up.
 */
package com.dev.letmecheck.fragment;

import android.app.AlertDialog;
import android.content.Context;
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

import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.entity.ScoreInfo;
import com.dev.letmecheck.thread.GetScoreDetThread;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 积分中心-更多Fragment
 *
 */
public class IntegralMoreFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener {
  /**
   * Shared instance handed out by getInstance; set back to null by releaseInstance and clear.
   */
  private static IntegralMoreFragment instance;
  private static final String TAG = IntegralMoreFragment.class.getSimpleName();
  /**
   * Handler message codes. The three start codes differ only in the record type passed to the
   * request thread: "A" for all, "I" for income, "O" for spending.
   */
  private static final int LOAD_DATA_FINISH = 1; // 加载数据完毕
  private static final int LOAD_DATA_ERROR = 2; // 加载出错 (GetScoreDetThread 请求失败)
  private static final int LOAD_DATA_ALL_START = 5; // 加载全部数据
  private static final int LOAD_DATA_IN_START = 3; // 加载收入数据
  private static final int LOAD_DATA_OUT_START = 4; // 加载支出数据

  /**
   * Rows of the current tab, each a map taken from the reply's scoreInfo array. The adapter reads
   * this list directly, so it must only be changed on the handler's thread and followed by
   * notifyDataSetChanged.
   */
  private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
  /**
   * Advanced by pageSize on each scroll-triggered load and compared with count to stop paging.
   */
  private int startIndex = 0; // 开始位置
  private int pageSize = 10; // 每页条数
  /**
   * Page to request next; set from the server reply rather than counted locally.
   */
  private int pageNo = 1; // 页码
  /**
   * 0 means the total is not known yet; clearData resets it on every tab switch.
   */
  private int count = 0; // 总条数
  private boolean loading = false; // 请求已发出, 其回复(数据或出错)还没处理: 这时不再请求下一页
  private int waitingStart = -1; // loading 时(切换tab清空了列表)来的开始消息: 旧回复到了丢弃, 再发它; -1 为没有
  private TextView tvNum;
  private Button btnMoreGet;
  private ImageView imgBack;
  private TextView tvAll;
  private TextView tvIn;
  private TextView tvOut;
  private int selectTab = 0; // 选中的tab，0-全部，1-收入，2-支出
  private ListView listContent;
  private View viewFooter;
  private TextView tvLoadMore;
  private ProgressBar pbLoadProgress;
  /**
   * Position of the last visible list row, footer included, kept up to date by onScroll.
   */
  private int lastItem;
  private LayoutInflater inflater;
  private DataAdapter mAdapter;

  // 信息框
  private AlertDialog alertMsgDialog;
  private View viewMsgPop = null;
  private LayoutInflater layoutInflater;
  private TextView tvMsgPopTitle;
  private TextView tvMsgPopMsg;
  private Button btnMsgPopOK;

  private Handler handler = new Handler() {
    public synchronized void handleMessage(Message msg) {
      // A reply (data or error) came: the next request may go out. If a tab switch emptied the
      // list while it was on its way, it belongs to the old tab: dropped, and the waiting start
      // message is sent instead.
      if (msg.what == LOAD_DATA_FINISH || msg.what == LOAD_DATA_ERROR) {
        loading = false;
        if (waitingStart != -1) {
          // The replayed start message is queued and handled after this call returns, when loading
          // is already false, so it can start its own request.
          handler.sendEmptyMessage(waitingStart);
          waitingStart = -1;
          return;
        }
      }
      // LOAD_DATA_ERROR has no case of its own: apart from clearing loading above, it leaves the
      // footer as it is.
      switch (msg.what) {
        case LOAD_DATA_FINISH: // 加载数据完毕
          try {
            if (null != msg.obj) {
              Map<String, Object> result = JsonUtil.json2Map((String) msg.obj);
              // A status other than "0" is treated as a server-side error: its errorMsg is shown
              // in the dialog, and a second later the footer reads "no more data".
              if (!"0".equals(result.get("status"))) {
                tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
                tvMsgPopMsg.setText((String) result.get("errorMsg"));
                popupMsg(viewMsgPop);
                handler.postDelayed(new Runnable() {
                  public void run() {
                    tvLoadMore.setText(R.string.collection_tv_no_more_data);
                    pbLoadProgress.setVisibility(View.GONE);
                  }
                }, 1000);
              } else {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                // A blank total falls back to "0".
                tvNum.setText(StringUtils.isNotBlank("" + data.get("totalScore"))
                    ? ("" + data.get("totalScore")) : "0");
                // count is read only from the first reply after a reset, since clearData zeroes
                // it; later pages keep that total.
                if (0 == count) {
                  count = (Integer) data.get("count"); // 总条数
                }
                if (count > 0) {
                  // 添加记录信息到列表中
                  List<Map<String, Object>> dataArray = (List<Map<String, Object>>) data.get("scoreInfo");
                  for (Map<String, Object> map : dataArray) {
                    dataList.add(map);
                  }
                  // The next request asks for the page after the one just returned; for example, a
                  // reply with pageNo 2 makes the next request ask for page 3.
                  pageNo = (Integer) data.get("pageNo") + 1; // 页码
                  tvLoadMore.setText(R.string.collection_tv_load_more_data);
                  pbLoadProgress.setVisibility(View.GONE);
                  if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged(); // 更新列表数据
                  }
                } else {
                  // 显示没有更多数据
                  handler.postDelayed(new Runnable() {
                    public void run() {
                      tvLoadMore.setText(R.string.collection_tv_no_more_data);
                      pbLoadProgress.setVisibility(View.GONE);
                    }
                  }, 1000);
                }
              }
            } else {
              // An empty reply body is shown as "no more data" rather than as an error.
              handler.postDelayed(new Runnable() {
                public void run() {
                  tvLoadMore.setText(R.string.collection_tv_no_more_data);
                  pbLoadProgress.setVisibility(View.GONE);
                }
              }, 1000);
            }
          } catch (Exception e) {
            // Any parse or cast failure in the reply, such as a missing count or data field, ends
            // here and shows the load-error text.
            handler.postDelayed(new Runnable() {
              public void run() {
                tvLoadMore.setText(R.string.load_data_error);
                pbLoadProgress.setVisibility(View.GONE);
              }
            }, 1000);
          }
          break;
        case LOAD_DATA_ALL_START: // 加载全部数据
          try {
            if (mAdapter != null) {
              mAdapter.notifyDataSetChanged(); // 更新列表数据
            }
            // count 0 means the total is not known yet, so the first request always goes out.
            // After that a page is fetched only while startIndex stays below count; with count 11
            // and pageSize 10, startIndex 0 and 10 load and 20 stops.
            if (count != 0 && startIndex >= count) {
              // 显示没有更多数据
              handler.postDelayed(new Runnable() {
                public void run() {
                  tvLoadMore.setText(R.string.collection_tv_no_more_data);
                  pbLoadProgress.setVisibility(View.GONE);
                }
              }, 1000);
              break;
            }
            // One request at a time: this one waits for the reply on its way.
            if (loading) {
              // Only the latest waiting start message is kept; a newer one overwrites an older
              // one.
              waitingStart = msg.what;
              break;
            }
            loading = true;
            String url = AppConstant.REQUEST_MCSS_URL;
            // 按页码加载pageSize条数据
            new GetScoreDetThread(handler, url, "A", pageNo, pageSize).start();
          } catch (Exception e) {
            handler.postDelayed(new Runnable() {
              public void run() {
                tvLoadMore.setText(R.string.load_data_error);
                pbLoadProgress.setVisibility(View.GONE);
              }
            }, 1000);
          }
          break;
        case LOAD_DATA_IN_START: // 加载收入数据
          try {
            if (mAdapter != null) {
              mAdapter.notifyDataSetChanged(); // 更新列表数据
            }
            // Same stop check and one-request-at-a-time check as the all-records case; only the
            // requested type differs ("I").
            if (count != 0 && startIndex >= count) {
              // 显示没有更多数据
              handler.postDelayed(new Runnable() {
                public void run() {
                  tvLoadMore.setText(R.string.collection_tv_no_more_data);
                  pbLoadProgress.setVisibility(View.GONE);
                }
              }, 1000);
              break;
            }
            if (loading) {
              waitingStart = msg.what;
              break;
            }
            loading = true;
            String url = AppConstant.REQUEST_MCSS_URL;
            // 按页码加载pageSize条数据
            new GetScoreDetThread(handler, url, "I", pageNo, pageSize).start();
          } catch (Exception e) {
            handler.postDelayed(new Runnable() {
              public void run() {
                tvLoadMore.setText(R.string.load_data_error);
                pbLoadProgress.setVisibility(View.GONE);
              }
            }, 1000);
          }
          break;
        case LOAD_DATA_OUT_START: // 加载支出数据
          try {
            if (mAdapter != null) {
              mAdapter.notifyDataSetChanged(); // 更新列表数据
            }
            // Same checks again, here for spending records ("O").
            if (count != 0 && startIndex >= count) {
              // 显示没有更多数据
              handler.postDelayed(new Runnable() {
                public void run() {
                  tvLoadMore.setText(R.string.collection_tv_no_more_data);
                  pbLoadProgress.setVisibility(View.GONE);
                }
              }, 1000);
              break;
            }
            if (loading) {
              waitingStart = msg.what;
              break;
            }
            loading = true;
            String url = AppConstant.REQUEST_MCSS_URL;
            // 按页码加载pageSize条数据
            new GetScoreDetThread(handler, url, "O", pageNo, pageSize).start();
          } catch (Exception e) {
            handler.postDelayed(new Runnable() {
              public void run() {
                tvLoadMore.setText(R.string.load_data_error);
                pbLoadProgress.setVisibility(View.GONE);
              }
            }, 1000);
          }
          break;
        default:
          break;
      }
    };
  };

  /**
   * Public so the system can re-create the fragment after rotation or a process restore; the
   * app itself takes the shared instance from getInstance.
   */
  public IntegralMoreFragment() {

  }

  /**
   * Lazily creates the shared instance; synchronized so that concurrent callers get the same
   * object.
   */
  public static synchronized IntegralMoreFragment getInstance() {
    if (null == instance) {
      instance = new IntegralMoreFragment();
    }
    return instance;
  }

  public static void releaseInstance() {
    instance = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_integral_more, container, false);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Views must be found first: initData sets tab selection on them, and initListener registers
    // on them.
    initView();
    initData();
    initListener();
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.public_pop_ok:
        closeMsg();
        break;
      case R.id.integral_more_btn_get: // 马上领取
        // IntegralActivity exposes a static handler; this asks the activity to switch to its rule
        // fragment.
        IntegralActivity.handler.sendEmptyMessage(IntegralActivity.RULE_FRAGMENT);
        break;
      case R.id.integral_more_all_select: // 全部
        setTabSelection(R.id.integral_more_all_select);
        break;
      case R.id.integral_more_in_select: // 收入
        setTabSelection(R.id.integral_more_in_select);
        break;
      case R.id.integral_more_out_select: // 支出
        setTabSelection(R.id.integral_more_out_select);
        break;
      case R.id.integral_img_back: // 返回按钮
        // The activity is told first, then finished.
        IntegralActivity.handler.sendEmptyMessage(IntegralActivity.FINISH_CODE);
        getActivity().finish();
        break;
      default:
        break;
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Loads the next page when scrolling stops with the footer visible. startIndex is advanced
    // here before the request, while pageNo is advanced only from the server reply, so not while
    // a page is on its way.
    if (!loading && lastItem == mAdapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      // Example: after the first page, startIndex becomes 10; with count 11 the next page loads,
      // and the scroll after that makes it 20, which the handler stops on.
      startIndex += pageSize;
      switch (selectTab) {
        case 0: // 全部
          Log.e(TAG, "loadMoreAllData");
          loadMoreAllData();
          break;
        case 1: // 收入
          Log.e(TAG, "loadMoreInData");
          loadMoreInData();
          break;
        case 2: // 支出
          Log.e(TAG, "loadMoreOutData");
          loadMoreOutData();
          break;
        default:
          break;
      }
    }
  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Visible positions run from firstVisibleItem, so the last one is firstVisibleItem +
    // visibleItemCount - 1.
    lastItem = firstVisibleItem + visibleItemCount - 1;
  }

  @Override
  protected void initView() {
    // The list inflater uses the application context; the dialog inflater comes from the activity.
    inflater = LayoutInflater.from(getActivity().getApplicationContext());
    layoutInflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    // 信息框
    viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
    tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
    tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
    btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
    alertMsgDialog = null; // 建在旧View(旧界面)上的对话框不再用, popupMsg 用这个View重建

    // These views are looked up through the activity, so the fragment layout must already be
    // attached to the activity when onActivityCreated runs.
    tvNum = (TextView) getActivity().findViewById(R.id.integral_more_tv_num);
    btnMoreGet = (Button) getActivity().findViewById(R.id.integral_more_btn_get);
    imgBack = (ImageView) getActivity().findViewById(R.id.integral_img_back);
    tvAll = (TextView) getActivity().findViewById(R.id.integral_more_all_select);
    tvIn = (TextView) getActivity().findViewById(R.id.integral_more_in_select);
    tvOut = (TextView) getActivity().findViewById(R.id.integral_more_out_select);
    listContent = (ListView) getActivity().findViewById(R.id.integral_more_list_content);
    // The footer is added before setAdapter, which older Android versions require for ListView
    // footers.
    viewFooter = inflater.inflate(R.layout.fragment_integral_more_footer_more, null);
    tvLoadMore = (TextView) viewFooter.findViewById(R.id.integral_more_tv_load_more_data);
    pbLoadProgress = (ProgressBar) viewFooter
        .findViewById(R.id.integral_more_footer_pb_load_progress);
    listContent.addFooterView(viewFooter);
    mAdapter = new DataAdapter(getActivity().getApplicationContext());
    listContent.setAdapter(mAdapter);
  }

  @Override
  protected void initData() {
    // 全部
    setTabSelection(R.id.integral_more_all_select);
  }

  @Override
  protected void initListener() {
    btnMoreGet.setOnClickListener(this);
    tvAll.setOnClickListener(this);
    tvIn.setOnClickListener(this);
    tvOut.setOnClickListener(this);
    listContent.setOnScrollListener(this);
    listContent.setOnItemClickListener(this);
    imgBack.setOnClickListener(this);
    // 信息框
    btnMsgPopOK.setOnClickListener(this);
  }

  /**
   * Drops the dialog, resets paging and releases the shared instance, so the next getInstance
   * builds a new fragment.
   */
  public void clear() {
    alertMsgDialog = null;
    clearData();
    releaseInstance();
  }

  /**
   * 弹出信息框
   */
  private void popupMsg(View view) {
    // The dialog is built once per initView and reused; later errors only change the title and
    // message views inside it.
    if (alertMsgDialog == null) {
      // Built with the activity context, because a dialog needs a window token; setView with zero
      // padding makes the popup layout fill the dialog.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      alertMsgDialog = builder.create();
      alertMsgDialog.setView(view, 0, 0, 0, 0);
    }
    alertMsgDialog.show();
  }

  /**
   * 关闭信息框
   */
  private void closeMsg() {
    if (alertMsgDialog != null) {
      // Cancelling keeps the dialog object, so popupMsg can show it again.
      alertMsgDialog.cancel();
    }
  }

  /**
   * 加载更多全部信息
   */
  private void loadMoreAllData() {
    // The footer shows the loading state straight away; the handler then decides whether a request
    // actually goes out.
    tvLoadMore.setText(R.string.history_tv_load_more_data);
    pbLoadProgress.setVisibility(View.VISIBLE);
    handler.sendEmptyMessage(LOAD_DATA_ALL_START);
  }

  /**
   * 加载更多收入信息
   */
  private void loadMoreInData() {
    tvLoadMore.setText(R.string.history_tv_load_more_data);
    pbLoadProgress.setVisibility(View.VISIBLE);
    handler.sendEmptyMessage(LOAD_DATA_IN_START);
  }

  /**
   * 加载更多支出信息
   */
  private void loadMoreOutData() {
    tvLoadMore.setText(R.string.history_tv_load_more_data);
    pbLoadProgress.setVisibility(View.VISIBLE);
    handler.sendEmptyMessage(LOAD_DATA_OUT_START);
  }

  /**
   * 设置TAB选中标识
   *
   * @param index
   */
  private void setTabSelection(int index) {
    // Every branch calls clearData before posting its start message, so the first request of a tab
    // asks for page 1 with the total still unknown.
    switch (index) {
      case R.id.integral_more_all_select:
        selectTab = 0;
        clearData();
        tvAll.setSelected(true);
        tvIn.setSelected(false);
        tvOut.setSelected(false);
        handler.sendEmptyMessage(LOAD_DATA_ALL_START);
        break;
      case R.id.integral_more_in_select:
        selectTab = 1;
        clearData();
        tvAll.setSelected(false);
        tvIn.setSelected(true);
        tvOut.setSelected(false);
        handler.sendEmptyMessage(LOAD_DATA_IN_START);
        break;
      case R.id.integral_more_out_select:
        selectTab = 2;
        clearData();
        tvAll.setSelected(false);
        tvIn.setSelected(false);
        tvOut.setSelected(true);
        handler.sendEmptyMessage(LOAD_DATA_OUT_START);
        break;
      default:
        break;
    }
  }

  /**
   * 清空数据集
   */
  private void clearData() {
    // Paging goes back to its starting values together with the list; lastItem is zeroed so that a
    // stale position cannot trigger a load.
    if (null != dataList && dataList.size() > 0) {
      dataList.clear();
    }
    startIndex = 0;
    pageNo = 1;
    lastItem = 0;
    count = 0;
  }

  /**
   * Reads the outer fragment's dataList, so any change to that list needs notifyDataSetChanged;
   * the footer is added by the ListView and is not counted here.
   */
  private class DataAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public DataAdapter(Context ctx) {
      inflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
      return (null == dataList) ? 0 : dataList.size();
    }

    public Object getItem(int position) {
      return dataList.get(position);
    }

    public long getItemId(int position) {
      // The position serves as the row id, as the records carry no id this adapter uses.
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a row
      // is first inflated.
      if (null == convertView) {
        convertView = inflater.inflate(R.layout.fragment_integral_more_list_item, null);
        viewHolder = new ViewHolder();
        viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.integral_more_tv_title);
        viewHolder.tvContent = (TextView) convertView.findViewById(R.id.integral_more_tv_content);
        viewHolder.tvSuffix = (TextView) convertView.findViewById(R.id.integral_more_tv_integral);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      // 映射当前位置的积分记录
      ScoreInfo si = new ScoreInfo();
      si.mapping(dataList.get(position));
      switch (si.getScoreType()) {
        case "1": // 1-注册,2-签到,3-扫描,4-抽奖
          viewHolder.tvTitle.setText("注册 " + si.getActivityName());
          break;
        case "2":
          viewHolder.tvTitle.setText("签到 " + si.getActivityName());
          break;
        case "3":
          viewHolder.tvTitle.setText("扫描 " + si.getActivityName());
          break;
        case "4":
          viewHolder.tvTitle.setText("抽奖 " + si.getActivityName());
          break;
        // Any other type code leaves the title text unchanged.
        default:
          break;
      }
      viewHolder.tvContent.setText(si.getScoreTime());
      // The inOut code chooses the sign and colour: "I" gives a green plus, "O" a red minus; other
      // codes change neither.
      switch (si.getInOut()) {
        case "I": // I-收入,O-支出
          viewHolder.tvSuffix.setText("+" + si.getScore());
          viewHolder.tvSuffix.setTextColor(getResources().getColor(R.color.green));
          break;
        case "O":
          viewHolder.tvSuffix.setText("-" + si.getScore());
          viewHolder.tvSuffix.setTextColor(getResources().getColor(R.color.red));
          break;
        default:
          break;
      }
      return convertView;
    }
  }

  /**
   * Holds the three text views of one list row so getView can reuse them.
   */
  static class ViewHolder {
    public TextView tvTitle;
    public TextView tvContent;
    public TextView tvSuffix;
  }

}
