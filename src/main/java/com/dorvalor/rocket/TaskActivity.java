/*
 * Shows one customer's point-exchange packages and point tasks in a sectioned list, with a button
 * on each row that starts a server request. The customer id comes from the launching intent, and a
 * background fetch (GetTask) returns a JSON string that parseResponse turns into a flat sequence
 * of section headers and data items. DataAdapter draws those items from the shared dataList. Each
 * row button carries its item as its tag, so the single onClick handler can route the tap.
 * Exchange and win requests report back through toasts, and a successful win marks the matching
 * task as drawn and redraws the list.
 */
package com.dorvalor.rocket;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends RetryActivity implements View.OnClickListener {
  /**
   * Tag used when verbose-logging JSON parse failures.
   */
  private static final String TAG = DebugUtil.makeTag(TaskActivity.class);
  /**
   * Intent extra key for the customer id; an absent value reads as 0, which makes onCreate close
   * the screen.
   */
  public static final String CUSTOMER_ID_EXTRA = "customer_id";

  /**
   * Common type for list rows; header rows answer true from isSecetion, data rows answer false,
   * though the adapter itself tells them apart with instanceof.
   */
  interface Item {
    boolean isSecetion();
  }

  /**
   * Header row drawn with the section layout; label is set from a string resource when sections
   * are built.
   */
  static class SectionItem implements Item {
    public String label;

    @Override
    public boolean isSecetion() {
      return true;
    }
  }

  /**
   * Base for rows that have an action button; onClick casts the button tag to this type before
   * checking the concrete subclass.
   */
  abstract static class DataItem implements Item {
    @Override
    public boolean isSecetion() {
      return false;
    }
  }

  /**
   * A task row: status 0 blocks drawing, draw 1 marks an already drawn task, diff 1, 2 or 3 picks
   * the type label, and csc and value fill the status text.
   */
  static class TaskItem extends DataItem {
    public int taskId;
    public String name;
    public String description;
    public int value;
    public int type;
    public int point;
    public int status;
    public int csc;
    public int draw;
    public int diff;

    /**
     * Every one of the ten keys is required: getInt and getString throw on a missing or mistyped
     * key, the exception is logged and null is returned, so the caller drops that entry. For
     * example, an object without "diff" yields null. A null input also yields null.
     */
    public static TaskItem parseJSONObject(JSONObject jsonObj) {
      if (jsonObj == null) {
        return null;
      }
      TaskItem item = null;
      try {
        item = new TaskItem();
        item.taskId = jsonObj.getInt("taskId");
        item.name = jsonObj.getString("name");
        item.description = jsonObj.getString("description");
        item.value = jsonObj.getInt("value");
        item.type = jsonObj.getInt("type");
        item.point = jsonObj.getInt("point");
        item.status = jsonObj.getInt("status");
        item.csc = jsonObj.getInt("csc");
        item.draw = jsonObj.getInt("draw");
        
        item.diff = jsonObj.getInt("diff");
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, e.toString(), e);
        item = null;
      }
      return item;
    }
  }

  static class ExchangeItem extends DataItem {
    public int pid;
    public String name;
    public int point;
    public String description;
    public int isInuse;

    /**
     * Same all-or-nothing parse as TaskItem over five keys; any missing key gives null and the
     * entry is skipped.
     */
    public static ExchangeItem parseJSONObject(JSONObject jsonObj) {
      if (jsonObj == null) {
        return null;
      }
      ExchangeItem item = null;
      try {
        item = new ExchangeItem();
        item.pid = jsonObj.getInt("pid");
        item.name = jsonObj.getString("name");
        item.point = jsonObj.getInt("point");
        item.description = jsonObj.getString("description");
        item.isInuse = jsonObj.getInt("isInuse");
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, e.toString(), e);
        item = null;
      }
      return item;
    }
  }

  /**
   * Caches the child views of task_item_layout and is stored as the row view's tag, so recycled
   * rows skip findViewById; both data row kinds share it.
   */
  static class ViewHolder {
    public TextView nameTv;
    public TextView descripTv;
    public TextView statusTv;
    public TextView typeTv;
    public Button actionBt;
  }

  private ListView mListView;
  /**
   * Rows in display order, each section header followed by its items; read by the adapter and
   * changed by the response handlers on the main thread.
   */
  private LinkedList<Item> dataList = new LinkedList<Item>();

  /**
   * Adapter over dataList; it must exist before any response handler calls notifyDataSetChanged,
   * which setupViews in onCreate ensures.
   */
  private DataAdapter mDataAdapter;
  private GetTask mGetTask;
  /**
   * 0 means no customer was supplied; otherwise it is sent with every request.
   */
  private int customerId = 0;
  /**
   * Kept so that a second exchange cannot start while one is still running.
   */
  private ExchangeTask mExchangeTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_view_layout);
    setupViews();
    initActionbar(true, R.string.task_point);

    // Without a customer id the screen finishes at once and no fetch is started.
    customerId = getIntent().getIntExtra(CUSTOMER_ID_EXTRA, 0);
    if (customerId == 0) {
      finish();
    } else {
      mGetTask = new GetTask();
      mGetTask.execute(customerId);
    }
  }

  private void setupViews() {
    mListView = (ListView) findViewById(R.id.list_view);
    // FOCUS_AFTER_DESCENDANTS lets the buttons inside rows take focus ahead of the list.
    mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    // Wires progressBar and retryContainer so the later showLoading, showRetry and showContent
    // calls have views to toggle.
    setupRetryViews();

    mDataAdapter = new DataAdapter();
    mListView.setAdapter(mDataAdapter);
  }

  @Override
  protected void setupRetryViews() {
    progressBar = findViewById(R.id.loading);
    retryContainer = findViewById(R.id.retry_container);
    retryContainer.findViewById(R.id.retry_btn).setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Retry fetches the list again for the same customer, hiding the list while it loads.
    if (view.getId() == R.id.retry_btn) {
      showLoading();
      mGetTask = new GetTask();
      mGetTask.execute(customerId);
    } else if (view.getId() == R.id.action_bt) {
      // The tag was set in getView to the row's own item.
      DataItem item = (DataItem) view.getTag();
      if (item instanceof ExchangeItem) {
        ExchangeItem exchangeItem = (ExchangeItem) item;
        // A new exchange starts only when none exists yet or the previous one has FINISHED; taps
        // made while one is pending or running do nothing.
        if (mExchangeTask == null || mExchangeTask.getStatus() == AsyncTask.Status.FINISHED) {
          mExchangeTask = new ExchangeTask();
          mExchangeTask.execute(customerId, exchangeItem.pid);
        }
      } else if (item instanceof TaskItem) {
        TaskItem taskItem = (TaskItem) item;
        // The checks run in the same order as the button states in getView: unfinished first, then
        // already drawn, and only then a draw request. A status other than 0 or 1 with draw 0
        // falls through with neither a toast nor a request. For example, status 2 and draw 0 does
        // nothing.
        if (taskItem.status == 0) {
          Toast.makeText(getApplicationContext(), R.string.unable_to_win_for_unfinshed,
              Toast.LENGTH_SHORT).show();
        } else if (taskItem.draw == 1) {
          Toast.makeText(getApplicationContext(), R.string.unable_to_win_for_wined,
              Toast.LENGTH_SHORT).show();
        } else {
          // 完成可抽
          if (taskItem.status == 1 && taskItem.draw == 0) {
            // The task id goes into the constructor because execute passes only the customer id.
            WinTask winTask = new WinTask(taskItem.taskId);
            winTask.execute(customerId);
          }
        }
      }
    }
  }

  /**
   * Each of these overrides pairs the base class's loading, retry or content state with the list's
   * visibility.
   */
  @Override
  protected void showLoading() {
    super.showLoading();
    mListView.setVisibility(View.GONE);
  }

  @Override
  protected void showRetry() {
    super.showRetry();
    mListView.setVisibility(View.GONE);
  }

  @Override
  protected void showContent() {
    super.showContent();
    mListView.setVisibility(View.VISIBLE);
  }

  /**
   * Binds dataList to rows, drawing section headers and two kinds of data rows.
   */
  private class DataAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return dataList.size();
    }

    @Override
    public Object getItem(int position) {
      return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Two view types (0 for headers, 1 for both data kinds) keep ListView from handing a header
     * view to a data row or the reverse. That is why a recycled type-1 view always carries a
     * ViewHolder tag.
     */
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      Item item = (Item) getItem(position);
      return item instanceof SectionItem ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      Item item = (Item) getItem(position);
      View itemView = convertView;
      // A recycled header view is reused as it is; only its label text changes.
      if (item instanceof SectionItem) {
        SectionItem sectionItem = (SectionItem) item;
        if (convertView == null) {
          itemView = LayoutInflater.from(getApplicationContext()).inflate(
              R.layout.point_section_item_layout, parent, false);
        }
        TextView labelTv = (TextView) itemView.findViewById(R.id.lable_tv);
        labelTv.setText(sectionItem.label);
      } else if (item instanceof ExchangeItem) {
        ExchangeItem exchangeItem = (ExchangeItem) item;
        ViewHolder holder;
        if (convertView == null) {
          itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.task_item_layout,
              parent, false);
          TextView nameTv = (TextView) itemView.findViewById(R.id.name_tv);
          TextView descripTv = (TextView) itemView.findViewById(R.id.descrip_tv);
          TextView statusTv = (TextView) itemView.findViewById(R.id.status_tv);
          TextView typeTv = (TextView) itemView.findViewById(R.id.type_tv);
          Button actionBt = (Button) itemView.findViewById(R.id.action_bt);
          holder = new ViewHolder();
          holder.actionBt = actionBt;
          holder.nameTv = nameTv;
          holder.descripTv = descripTv;
          holder.statusTv = statusTv;
          holder.typeTv = typeTv;
          itemView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        // Each visual property is set on every bind because views are recycled. A drawn task
        // changes the button's text color, and the visibility of statusTv differs between exchange
        // rows and task rows, so each bind must reset them.
        holder.actionBt.setTextColor(getResources().getColor(R.color.white));
        holder.nameTv.setText(exchangeItem.name);
        holder.descripTv.setText(exchangeItem.description);
        holder.statusTv.setVisibility(View.GONE);
        holder.typeTv.setVisibility(View.VISIBLE);

        holder.typeTv.setText(getString(R.string.package_type));
        holder.typeTv.setTextColor(getResources().getColor(R.color.vip_type_color));
        // Lets onClick recover this exchange item from the tapped button.
        holder.actionBt.setTag(exchangeItem);
        holder.actionBt.setBackgroundResource(R.drawable.new_red_selector);
        holder.actionBt.setText(getString(R.string.exchange));
        holder.actionBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rmb_mark, 0, 0, 0);
        holder.actionBt.setOnClickListener(TaskActivity.this);
      } else if (item instanceof TaskItem) {
        TaskItem taskItem = (TaskItem) item;
        ViewHolder holder;
        if (convertView == null) {
          itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.task_item_layout,
              parent, false);
          TextView nameTv = (TextView) itemView.findViewById(R.id.name_tv);
          TextView descripTv = (TextView) itemView.findViewById(R.id.descrip_tv);
          TextView statusTv = (TextView) itemView.findViewById(R.id.status_tv);
          TextView typeTv = (TextView) itemView.findViewById(R.id.type_tv);
          Button actionBt = (Button) itemView.findViewById(R.id.action_bt);
          holder = new ViewHolder();
          holder.actionBt = actionBt;
          holder.nameTv = nameTv;
          holder.descripTv = descripTv;
          holder.statusTv = statusTv;
          holder.typeTv = typeTv;
          itemView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        holder.actionBt.setTextColor(getResources().getColor(R.color.white));
        holder.nameTv.setText(taskItem.name);
        holder.descripTv.setText(taskItem.description);
        holder.statusTv.setVisibility(View.VISIBLE);
        holder.typeTv.setVisibility(View.VISIBLE);

        // The status text is formatted from csc and value.
        holder.statusTv
            .setText(getString(R.string.task_status, taskItem.csc, taskItem.value));

        // diff picks the type label and its color: 1 gives the task label, 2 the fresh label, 3
        // the vip label.
        if (taskItem.diff == 1) {
          holder.typeTv.setText(getString(R.string.task_type));
          holder.typeTv.setTextColor(getResources().getColor(R.color.task_type_color));
        } else if (taskItem.diff == 2) {
          holder.typeTv.setText(getString(R.string.fresh_type));
          holder.typeTv.setTextColor(getResources().getColor(R.color.fresh_type_color));
        } else if (taskItem.diff == 3) {
          holder.typeTv.setText(getString(R.string.vip_type));
          holder.typeTv.setTextColor(getResources().getColor(R.color.vip_type_color));
        }

        // Three button states: status 0 shows the unfinished style; otherwise draw 0 shows the red
        // draw button with its icon; otherwise the drawn style with its own text color.
        if (taskItem.status == 0) {
          holder.actionBt.setBackgroundResource(R.drawable.exchange_selector);
          holder.actionBt.setText(getString(R.string.unfinished));
          holder.actionBt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (taskItem.draw == 0) {
          holder.actionBt.setBackgroundResource(R.drawable.new_red_selector);
          holder.actionBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.win_got, 0, 0, 0);

          holder.actionBt.setText(getString(R.string.win_task));
        } else {
          holder.actionBt.setText(getString(R.string.wined_task));
          holder.actionBt.setBackgroundResource(R.drawable.task_winned);
          holder.actionBt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          holder.actionBt.setTextColor(getResources().getColor(R.color.task_winned));
        }
        // Lets onClick recover this task and read its status and draw flags.
        holder.actionBt.setTag(taskItem);
        holder.actionBt.setOnClickListener(TaskActivity.this);
      }
      return itemView;
    }
  }

  /**
   * Fetches the list off the main thread with the customer id, then hands the raw response to
   * parseResponse on the main thread.
   */
  private class GetTask extends AsyncTask<Integer, Void, String> {
    @Override
    protected String doInBackground(Integer... id) {
      return NetApi.getTaskList(id[0]);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      parseResponse(result);
    }
  }

  /**
   * The literal "ERROR" response shows the retry view. Otherwise code 101 builds the rows, while
   * any other code toasts the server's info and shows retry. A JSONException, from a malformed
   * body or a missing code, info or data key, also leads to retry. For example,
   * {"code":101,"info":"ok","data":{"dailyList":[a,b]}} yields a daily header, then a, then b.
   */
  public void parseResponse(String response) {
    if ("ERROR".equals(response)) {
      showRetry();
    } else {
      try {
        JSONObject jsonObj = new JSONObject(response);
        int code = jsonObj.getInt("code");
        String info = jsonObj.getString("info");
        if (code == 101) {
          JSONObject dataObj = jsonObj.getJSONObject("data");
          // Rows are collected in a temporary list so that an exception partway through, such as
          // an array element that is not an object, leaves dataList untouched.
          LinkedList<Item> tempList = new LinkedList<Item>();
          JSONArray exchangeJSONArray = dataObj.optJSONArray("exchangeList");
          JSONArray dailyJSONArray = dataObj.optJSONArray("dailyList");
          JSONArray commonJSONArray = dataObj.optJSONArray("commonList");
          // Sections always come in this order: exchange, daily, then common. A header is added
          // whenever its array is non-empty, even if every entry in it then fails to parse.
          if (exchangeJSONArray != null && exchangeJSONArray.length() > 0) {
            String tempLable = getString(R.string.point_exchange);
            SectionItem sectionItem = new SectionItem();
            sectionItem.label = tempLable;
            tempList.add(sectionItem);

            ExchangeItem exchangeItem;
            for (int i = 0; i < exchangeJSONArray.length(); i++) {
              exchangeItem = ExchangeItem.parseJSONObject(exchangeJSONArray.getJSONObject(i));
              if (exchangeItem != null) {
                tempList.add(exchangeItem);
              }
            }
          }

          if (dailyJSONArray != null && dailyJSONArray.length() > 0) {
            String tempLable = getString(R.string.daily_task);
            SectionItem sectionItem = new SectionItem();
            sectionItem.label = tempLable;
            tempList.add(sectionItem);

            TaskItem dailyItem;
            for (int i = 0; i < dailyJSONArray.length(); i++) {
              dailyItem = TaskItem.parseJSONObject(dailyJSONArray.getJSONObject(i));
              if (dailyItem != null) {
                tempList.add(dailyItem);
              }
            }
          }
          if (commonJSONArray != null && commonJSONArray.length() > 0) {
            String tempLable = getString(R.string.common_task);
            SectionItem sectionItem = new SectionItem();
            sectionItem.label = tempLable;
            tempList.add(sectionItem);
            TaskItem commonItem;
            for (int i = 0; i < commonJSONArray.length(); i++) {
              commonItem = TaskItem.parseJSONObject(commonJSONArray.getJSONObject(i));
              if (commonItem != null) {
                tempList.add(commonItem);
              }
            }
          }
          // The new rows are appended to dataList, not swapped in for it.
          dataList.addAll(tempList);
          mDataAdapter.notifyDataSetChanged();
          showContent();
        } else {
          Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
          showRetry();
        }

      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, e.toString(), e);
        showRetry();
      }
    }
  }

  /**
   * Must be executed with two integers: the customer id at index 0 and the package pid at index 1.
   */
  private class ExchangeTask extends AsyncTask<Integer, Void, String> {

    @Override
    protected String doInBackground(Integer... ids) {
      return NetApi.exchangeTask(ids[0], ids[1]);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      parseExchangeTaskResponse(result);
    }
  }

  /**
   * Holds the task id across the request so the callback knows which row to update.
   */
  private class WinTask extends AsyncTask<Integer, Void, String> {
    public int taskId;

    public WinTask(int taskId) {
      this.taskId = taskId;
    }

    @Override
    protected String doInBackground(Integer... id) {
      return NetApi.winTask(id[0], taskId);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      parseWinTaskResponse(result, taskId);
    }
  }

  /**
   * The server's info is toasted before code is read, so its message appears on failure too; if
   * info is missing, the generic error toast is shown instead. On code 101 the first TaskItem with
   * this taskId gets draw set to 1, and the refresh redraws it as drawn, after which onClick
   * refuses further draws for it. If the same id appears in two sections, only the first match
   * changes.
   */
  public void parseWinTaskResponse(String response, int taskId) {
    if ("ERROR".equals(response)) {
      Toast
          .makeText(getApplicationContext(), getString(R.string.http_error), Toast.LENGTH_SHORT)
          .show();
    } else {
      try {
        JSONObject jsonObj = new JSONObject(response);
        String info = jsonObj.getString("info");
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
        int code = jsonObj.getInt("code");
        if (code == 101) {
          TaskItem taskItem = null;
          for (Item item : dataList) {
            if (item instanceof TaskItem) {
              taskItem = (TaskItem) item;
              if (taskItem.taskId == taskId) {
                taskItem.draw = 1;
                break;
              }
            }
          }
          mDataAdapter.notifyDataSetChanged();
        }

      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, e.toString(), e);
        Toast.makeText(getApplicationContext(), getString(R.string.http_error), Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  /**
   * Only shows the server's info message, or the generic error for "ERROR" or unparseable JSON;
   * the list and its data are left unchanged.
   */
  public void parseExchangeTaskResponse(String response) {
    if ("ERROR".equals(response)) {
      Toast
          .makeText(getApplicationContext(), getString(R.string.http_error), Toast.LENGTH_SHORT)
          .show();
    } else {
      try {
        JSONObject jsonObj = new JSONObject(response);
        String info = jsonObj.getString("info");
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, e.toString(), e);
        Toast.makeText(getApplicationContext(), getString(R.string.http_error), Toast.LENGTH_SHORT)
            .show();
      }
    }
  }
}
