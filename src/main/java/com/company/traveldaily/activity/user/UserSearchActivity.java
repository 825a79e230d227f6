/*
 * Runs a keyword news search and shows the results page by page in a pull-to-refresh list. A
 * keyboard search, a pull down or a pull up each resets or computes pageIndex and calls
 * startSearchThread. That method copies the input into keyword and runs doSearch on a new thread.
 * doSearch posts the finished query as a MSGID_SEARCH_RESULT message, and onMessage passes it to
 * handleSearchResult, which appends rows to the shared news list. Tapping a row opens the detail
 * screen for that item's Id.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.news.NewsSearchQuery;
import com.company.traveldaily.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchActivity extends UserBaseActivity implements
        View.OnClickListener, Runnable, XListView.IXListViewListener,
        AdapterView.OnItemClickListener, OnEditorActionListener {

    /**
     * Identifies the message that doSearch posts; onMessage ignores any other what value.
     */
    public final int MSGID_SEARCH_RESULT = 1;

    private EditText editInput = null;
    private ImageView btnCancel = null;

    private XListView mListView;
    private SimpleAdapter adapter = null;

    /**
     * Written on the UI thread just before the worker thread starts and read by run, so each
     * search uses the text present when it was started.
     */
    private String keyword = "";
    private boolean isLoadHeadData = false;
    /**
     * One-based page number sent with the query. It is set to 1 for a new search or refresh, and
     * onLoadMore computes it from the row count.
     */
    private int pageIndex = 1;

    /**
     * Row maps keyed TITLE, CONTENT, TIME and OBJ, where OBJ is the raw JSON item; the adapter and
     * onItemClick both read this same list.
     */
    ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, or the window rejects
        // it; the title layout can only be set afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.layout_user_search);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_user);
        initViews();
        installListener();
    }

    private void initViews() {
        setCustomTitle("搜索");

        editInput = (EditText) findViewById(R.id.editText1);
        btnCancel = (ImageView) findViewById(R.id.imageView2);
        btnCancel.setClickable(true);

        mListView = (XListView) findViewById(R.id.xListView);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);

        // The adapter is bound directly to the news list, so each change to the list is notified
        // to it. Only TITLE, CONTENT and TIME are displayed.
        adapter = new SimpleAdapter(this, news,
                R.layout.list_item_fragment_today, new String[] { "TITLE",
                        "CONTENT", "TIME" }, new int[] { R.id.textView1,
                        R.id.textView2, R.id.textView3 });

        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);
        // Stays hidden until a result with an Items array arrives, and the cancel button hides it
        // again.
        mListView.setVisibility(View.INVISIBLE);

    }

    private void installListener() {
        installCustomerTitleBack();
        btnCancel.setOnClickListener(this);
        editInput.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        // Resets the screen to its empty state. pageIndex is left alone because every later search
        // sets it again, and onLoadMore on an empty list gives page 1.
        if (v == btnCancel) {
            editInput.setText("");
            news.clear();
            adapter.notifyDataSetChanged();
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
        case MSGID_SEARCH_RESULT:
            handleSearchResult(msg);
            break;
        default:
            break;
        }
    }

    protected void startSearchThread() {
        // An empty box starts no search; both indicators are still stopped so a pull gesture does
        // not keep spinning.
        if (editInput.getText().length() > 0) {
            showProcessDialog("", "正在加载...");
            keyword = editInput.getText().toString();
            Thread thread = new Thread(this);
            thread.start();
        } else {
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    }

    @Override
    public void run() {
        doSearch(keyword, pageIndex);
    }

    /**
     * Stops both pull indicators and the dialog first, so they end whether or not the query
     * succeeded.
     */
    private void handleSearchResult(Message msg) {
        mListView.stopLoadMore();
        mListView.stopRefresh();

        stopProcessDialog();
        // The list is changed in place (emptied, or added to below), so the rows are redrawn
        // explicitly, and the adapter told of the change at the end, whatever the result.
        mListView.invalidateViews();
        NewsSearchQuery query = (NewsSearchQuery) msg.obj;
        // On failure nothing is added and the refresh time is kept; the list holds whatever the
        // caller left in it.
        if (query != null && query.getErrCode() == errCode.S_OK) {
            JSONObject resultObj = query.getResultObj();
            try {

                // If Items is missing, the list stays hidden and nothing is added; a malformed
                // item ends the loop but keeps the rows added before it.
                JSONArray items = resultObj.getJSONArray("Items");
                mListView.setVisibility(View.VISIBLE);

                for (int i = 0; i < items.length(); i++) {
                    items.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject item = items.getJSONObject(i);
                    map.put("TITLE", item.getString("Title"));
                    map.put("CONTENT", item.getString("Summary"));
                    map.put("TIME",
                            Utilities.FormatTime(item.getString("PublishTime")));
                    // OBJ is not displayed; onItemClick reads the Id from it.
                    map.put("OBJ", item);
                    news.add(map);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The refresh time is set only after a successful query, even when parsing stopped
            // part way.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String refreshTime = formatter.format(curDate);
            mListView.setRefreshTime(refreshTime);

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread and touches no views; the query object carries both the data and
     * its error code to handleSearchResult. The size of 20 must match pageSize in onLoadMore.
     */
    private void doSearch(String text, int page) {
        NewsSearchQuery query = new NewsSearchQuery();
        query.setIndex(page);
        query.setKeyword(text);
        query.setSize(20);
        boolean ret = query.doGet();

        Message msg = new Message();
        msg.what = MSGID_SEARCH_RESULT;
        msg.arg1 = ret ? 1 : 0;
        msg.obj = query;

        handler.sendMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position 0 is the list header
        if (position >= 1) {

            try {

                // The news index is one less than the list position, so position 1 maps to the
                // first row.
                JSONObject obj = (JSONObject) news.get(position - 1).get("OBJ");

                if (obj != null) {
                    int newsId = obj.getInt("Id");

                    Intent intent = new Intent(UserSearchActivity.this,
                            NewsDetailActivity.class);
                    intent.putExtra("id", newsId);
                    intent.putExtra("name", "示例资讯");

                    startActivity(intent);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        // A pull down restarts at page 1 with an empty list, so the new results are not appended
        // to the old ones.
        news.clear();
        adapter.notifyDataSetChanged();
        startSearchThread();

    }

    @Override
    public void onLoadMore() {
        int count = news.size();
        int pageSize = 20;
        // Must match the page size of 20 in doSearch. For example, 40 loaded rows give page 3, and
        // 45 give page 4: the partly filled page 3 is not asked for again.
        pageIndex = count / pageSize + 1;
        if (count % pageSize > 0) pageIndex++;

        startSearchThread();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the keyboard's search action is handled; returning false for other actions lets the
        // default handling run.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard so it does not cover the results.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            pageIndex = 1;
            news.clear();
            adapter.notifyDataSetChanged();
            startSearchThread();

            result = true;
        }
        return result;
    }

}
