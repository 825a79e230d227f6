/*
 * Shows the signed-in user's message list in a pull-to-refresh list and lets the user view
 * messages, tick them, and delete the ticked ones. List pages and deletions run as queries on
 * background threads. Each thread posts its query back through handler, and onMessage applies the
 * result to the shared news rows on the UI thread. Edit mode belongs to the adapter's modify flag.
 * The title button toggles it, which shows the bottom bar with select-all and delete. A row counts
 * as ticked when its CHECK entry holds the exact checked Bitmap instance, so every check test
 * compares references.
 */
package com.company.traveldaily.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserMessageDeleteQuery;
import com.company.traveldaily.query.user.UserMessageListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.ImageUtils;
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

public class UserMessageActivity extends UserBaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener, View.OnClickListener 
{	
    /**
     * Message codes that the worker threads put in what, and that onMessage switches on.
     */
    static final int MSGID_NEWS_GOT = 1;
    static final int MSGID_FAVIDS_DELETED = 2;
    
    private XListView mListView;
    /**
     * Shared with the adapter. Each map holds ID, TITLE, CONTENT, TIME, CHECK and OBJ; rows added
     * or removed are notified to the adapter, other changes show after the list is invalidated.
     */
    private ArrayList<Map<String,Object>>news = new ArrayList<Map<String,Object>>();
    private UserCollectionAdapter adapter = null;
        
    /**
     * Loaded once in initViews and stored in rows as check markers, so identity comparisons
     * against these two instances decide ticked state.
     */
    private Bitmap checked = null;
    private Bitmap unchecked = null;
    
    private LinearLayout bottomBar = null;
    private ImageView checkAll = null;
    private TextView checkView = null;
    private Button delete = null;
    
    private TextView emptyTextView = null;
    private int expandPosition = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.layout_user_message);
    
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);

        this.initViews();
        this.installListener();
        // initViews and installListener must run first, because this call uses the list view and
        // the listener they set up.
        this.mListView.startLoadMore();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        this.resetNightMode();
    }

    private void initViews()
    {
        this.setCustomTitle("消息");
        this.showRightButton("编辑");
        //底部选框
        this.bottomBar = (LinearLayout)(this.findViewById(R.id.bottom_all_bar));
        this.bottomBar.setVisibility(View.GONE);
        this.checkAll = (ImageView)this.bottomBar.findViewById(R.id.imageView1);
        this.checkAll.setTag("0");//表示全选按钮为空的状态
        this.checkView = (TextView)this.bottomBar.findViewById(R.id.textView1);
        this.delete = (Button)this.bottomBar.findViewById(R.id.button1);

        //悬停列表
        this.mListView = (XListView)this.findViewById(R.id.xListView);
        // Pull-up loading is disabled. The list stays invisible until the first result decides
        // between the list and the empty text.
        this.mListView.setPullLoadEnable(false);
        this.adapter = new UserCollectionAdapter(
           this,
           this.news,
           R.layout.list_item_user_message,
           new String[]{ "TITLE", "CONTENT", "TIME", "CHECK" },
           new int[]{ R.id.textView1, R.id.textView2, R.id.textView3, R.id.imageView2 }
        );
        this.mListView.setAdapter(this.adapter);
        this.mListView.setXListViewListener(this);
        this.mListView.setOnItemClickListener(this);
        this.mListView.setDividerHeight(0);
        this.mListView.setVisibility(View.INVISIBLE);
        
        //选框
        this.checked = ImageUtils.getImageFromResoure(this.getResources(), R.drawable.checkbox_checked, 0, 0);
        this.unchecked = ImageUtils.getImageFromResoure(this.getResources(), R.drawable.checkbox_uncheck, 0, 0);
        //空视图
        this.emptyTextView = (TextView)this.findViewById(R.id.emptyTextView);
        this.emptyTextView.setVisibility(View.GONE);
    }
    
    private void installListener()
    {
        this.installCustomerTitleBack();
        this.bottomBar.setClickable(true);
        this.bottomBar.setOnClickListener(this);
        this.checkAll.setClickable(true);
        this.checkAll.setOnClickListener(this);
        this.checkView.setClickable(true);
        this.checkView.setOnClickListener(this);
        this.delete.setOnClickListener(this);
    }
    
    //加载消息
    protected void loadNews(int pageIndex)
    {
        // Copied into a final local so the anonymous Runnable can capture it.
        final int pgIdx = pageIndex;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
                UserMessageListQuery query = new UserMessageListQuery();
                query.setIndex(pgIdx);
                query.setFolder(1);
                // Ten rows per page, matching the divide-by-10 page arithmetic in onLoadMore.
                query.setSize(10);
                query.setUserid(State.getInstance().getUser().getId());
                boolean ret = query.doGet();
                Message msg = new Message();
                msg.what = MSGID_NEWS_GOT;
                msg.arg1 = ret ? 1 : 0;
                // The whole query goes back in obj and success in arg1 (1 or 0), so the UI thread
                // can read the error code and the result JSON.
                msg.obj = query;
                UserMessageActivity.this.handler.sendMessage(msg);
            }
        });
        thread.start();
    }
    
    @Override
    protected void onMessage(Message msg) 
    {
        switch (msg.what) 
        { 
        case MSGID_NEWS_GOT:
            // Any false result hides the list and shows the empty text. This includes a failed
            // later page when rows are already loaded.
            if (!this.handleNewsResult(msg))
            {
                this.emptyTextView.setVisibility(View.VISIBLE);
                this.mListView.setVisibility(View.GONE);
            }
            else
            {
                this.emptyTextView.setVisibility(View.GONE);
                this.mListView.setVisibility(View.VISIBLE);
            }
            break;
        case MSGID_FAVIDS_DELETED:
            this.handleFavItemsDeleted(msg);
            break;
        }
    }
    
    private boolean handleNewsResult(Message msg)
    {
        // Both the refresh and load-more indicators stop first, whatever the outcome.
        this.mListView.stopRefresh();
        this.mListView.stopLoadMore();
        
        boolean ret = (msg.arg1 == 1);
        UserMessageListQuery query = (UserMessageListQuery)msg.obj;
        
        // These codes mean no further content. The result is true only when earlier pages already
        // filled news, so the existing rows stay on screen.
        if ((query.getErrCode() == errCode.E_NEWS_NO_CONTENT) || 
            (query.getErrCode() == 10134) || 
            (query.getErrCode() == errCode.E_FAVORITE_EMPTY) ||
            (query.getErrCode() == errCode.E_MESSAGE_EMPTY) )
        {
            if (this.news.size() > 0)
            {
                return true;
            }
            else    //没有结果
            {
                return false;
            }
        }
        else if (ret && (query.getErrCode() == errCode.S_OK))
        {
            JSONObject obj = query.getResultObj();
            if (null == obj)
            {
                return false;
            }
            // Each Items element becomes a row keyed ID, TITLE, CONTENT, TIME, CHECK (starting
            // unchecked) and OBJ. If a JSONException occurs partway, the rows added so far are
            // kept and the method still returns true.
            try
            {
                JSONArray items = obj.getJSONArray("Items");
                if (null == items)
                {
                    return false;
                }
                this.mListView.setVisibility(View.VISIBLE);
                for (int i=0; i<items.length(); i++)
                {
                    Map<String,Object>map = new HashMap<String,Object>();
                    
                    JSONObject item = items.getJSONObject(i);
                    
                    map.put("ID", String.valueOf(item.getInt("Id")));

                    map.put("TITLE", item.getString("Title"));
                    map.put("CONTENT", item.getString("Content"));
                    map.put("TIME", Utilities.FormatTime(item.getString("SendTime")));
                    map.put("CHECK", this.unchecked);
                    map.put("OBJ", item);
                    
                    this.news.add(map);
                }
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            this.mListView.setRefreshTime(str);
            this.mListView.setVisibility(View.VISIBLE);
            this.emptyTextView.setVisibility(View.GONE);
            
            // Rows were appended directly to the shared list, so the adapter must be notified
            // before they appear.
            this.adapter.notifyDataSetChanged();
            this.mListView.invalidate();
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    //消息删除完成
    protected void handleFavItemsDeleted(Message msg)
    {
        // The progress dialog is dismissed on both success and failure. On failure the ticks stay,
        // so the user can retry.
        this.stopProcessDialog();
        
        boolean ret = (msg.arg1 == 1);
        UserMessageDeleteQuery query = (UserMessageDeleteQuery)msg.obj;
        
        if (ret && (query.getErrCode() == errCode.S_OK))
        {
            // Walking backwards keeps the indices of unvisited rows valid while ticked rows are
            // removed.
            for (int i=this.news.size()-1; i>=0; i--)
            {
                Map<String,Object> map = this.news.get(i);
                if (map.get("CHECK") == this.checked)
                {
                    this.news.remove(i);
                }
            }
            this.adapter.notifyDataSetChanged();
            this.checkAllSelected();
            // This toggles edit mode off when rows remain. When none remain it returns early,
            // which is why the empty branch below resets modify mode, the bottom bar and the
            // button itself.
            this.OnCustomTitleRightTextClicked();
            if (this.news.size() == 0)
            {
                this.mListView.setVisibility(View.GONE);
                this.emptyTextView.setVisibility(View.VISIBLE);
                this.adapter.setModify(false);
                this.bottomBar.setVisibility(View.GONE);
                this.showRightButton("编辑");
            }
            else
            {
                this.mListView.setVisibility(View.VISIBLE);
                this.emptyTextView.setVisibility(View.GONE);
            }
        }
    }
    
    //编辑
    @Override
    protected void OnCustomTitleRightTextClicked()
    {
        // With no rows, the title button does nothing, so edit mode cannot be entered on an empty
        // list.
        if (null == this.news)
        {
            return;
        }
        if (this.news.size() == 0)
        {
            return;
        }
        
        if (this.adapter.isModify())
        {
            this.adapter.setModify(false);
            this.bottomBar.setVisibility(View.GONE);
            this.showRightButton("编辑");
        }
        else
        {
            this.adapter.setModify(true);
            this.bottomBar.setVisibility(View.VISIBLE);
            this.showRightButton("取消");
            // Refreshes the select-all icon to match the rows' current ticks when edit mode opens.
            this.checkAllSelected();
        }
        // invalidateViews rebinds every visible row, so the check images appear or hide according
        // to the new modify flag.
        this.mListView.invalidateViews();
    }

    //检查是否全选中
    private void checkAllSelected()
    {
        // Stays true only if every row holds the checked instance. An empty list still falls to
        // the unchecked branch through the size test.
        boolean flag = true;
        for (int i=0; i<this.news.size(); i++)
        {
            Map<String,Object>map = this.news.get(i);
            if (map.get("CHECK") != this.checked)
            {
                flag = false;
                break;
            }
        }
        if (flag && (this.news.size() > 0))
        {
            this.checkAll.setImageBitmap(this.checked);
            // The tag mirrors the icon, "1" for all selected and "0" otherwise, and
            // onSelectAllClicked reads it to decide which way to toggle.
            this.checkAll.setTag("1");
        }
        else
        {
            this.checkAll.setImageBitmap(this.unchecked);
            this.checkAll.setTag("0");
        }
    }

    /**
     * Returns the live child for an on-screen position, or builds a fresh view from the adapter
     * otherwise. Example: first visible 3 with 5 children gives last 7, so pos 5 returns child 2,
     * while pos 9 is built new with no recycled view.
     */
    public View getViewByPosition(int pos, ListView listView) 
    {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition)
        {
            return listView.getAdapter().getView(pos, null, listView);
        } else
        {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    
    @Override 
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {   
        // List positions are one ahead of news indices, so position 1 maps to news.get(0).
        Map<String,Object> map = this.news.get(position - 1);
        // In edit mode a tap checks or unchecks the row instead of showing the message.
        if (this.adapter.isModify())
        {
            // Swaps the marker instance. The row's bitmap is what both the image and every later
            // check test read.
            map.put("CHECK", map.get("CHECK") == this.checked ? this.unchecked : this.checked);
            this.checkAllSelected();
            this.mListView.invalidateViews();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // 设置窗口标题
        alertDialogBuilder.setTitle((String)map.get("TITLE"));
        // 设置消息内容
        alertDialogBuilder.setMessage((String)map.get("CONTENT")).setCancelable(false);
        //按钮
        alertDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
        {
            // The button only closes the dialog, because setCancelable(false) blocks back and
            // outside taps.
            public void onClick(DialogInterface dialog, int id) 
            {

            }
        });
        // 创建对话框
        AlertDialog alertDialog = alertDialogBuilder.create();
        // 显示对话框
        alertDialog.show();
    }
    
    private void onSelectAllClicked()
    {
        // A tag of "1" clears every tick. Otherwise every row is ticked, but only when rows exist,
        // so an empty list leaves the icon unchecked.
        if (((String)this.checkAll.getTag()).compareTo("1") == 0)
        {
            this.selectAll(false);
            this.checkAllSelected();
            this.mListView.invalidateViews();
        }
        else
        {
            if (this.news.size() > 0)
            {
                this.selectAll(true);
                this.checkAllSelected();
                this.mListView.invalidateViews();
            }
        }
    }
    
    private void selectAll(boolean mark)
    {
        for (int i=0; i<this.news.size(); i++)
        {
            Map<String,Object>map = this.news.get(i);
            if (mark)
            {
                map.put("CHECK", this.checked);
            }
            else
            {
                map.put("CHECK", this.unchecked);
            }
        }
    }
    
    //删除
    private void onDeleteClicked()
    {
        // Builds a comma-joined ID list from the ticked rows, for example rows with IDs 5 and 9
        // give "5,9". With nothing ticked, no dialog is shown and no query is sent.
        String deleteString = "";
        for (int i=0; i<this.news.size(); i++)
        {
            Map<String,Object> map = this.news.get(i);
            if (map.get("CHECK") == this.checked)
            {
                if (deleteString.length() > 0)
                {
                    deleteString += ",";
                }
                deleteString += map.get("ID");
            }
        }
        if (deleteString.length() != 0)
        {
            this.showProcessDialog("删除", "正在删除，请稍等...");
            final String msgids = deleteString;
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run() 
                {
                    UserMessageDeleteQuery query = new UserMessageDeleteQuery();
                    query.setUserid(State.getInstance().getUser().getId());
                    query.setMsgids(msgids);
                    boolean ret = query.doPost();
                    Message msg = new Message();
                    msg.what = MSGID_FAVIDS_DELETED;
                    msg.arg1 = ret ? 1 : 0;
                    msg.obj = query;
                    UserMessageActivity.this.handler.sendMessage(msg);
                }
            });
            thread.start();
        }
    }

    @Override
    public void onRefresh() 
    {
        // Clearing first makes onLoadMore compute page 1, so the list reloads from the start.
        this.news.clear();
        this.adapter.notifyDataSetChanged();
        this.onLoadMore();
    }

    @Override
    public void onLoadMore() 
    {
        // The page is the row count divided by 10, plus 1, plus one more when there is a
        // remainder. For example, 0 rows gives page 1, 10 gives 2, and 15 gives 3.
        int pageIndex = (this.news.size() / 10) + 1;
        if ((this.news.size() % 10) > 0)
        {
            pageIndex++;
        }
        this.loadNews(pageIndex);
    }

    @Override
    public void onClick(View v) 
    {
        // The bar is clickable only so taps on its background are absorbed rather than reaching
        // views beneath it.
        if (v == this.bottomBar)
        {
            return;
        }
        if ((v == this.checkAll) || (v == this.checkView))
        {
            this.onSelectAllClicked();
        }
        else if (v == this.delete)
        {
            this.onDeleteClicked();
        }
    }

    @Override
    protected void childSetNightMode(boolean nightMode) 
    {
        this.mListView.setNightMode(nightMode);
        
        // Ten dip converted to pixels, applied as uniform padding after the background is set.
        int px = Utilities.dip2px(this, 10);
        if (nightMode)
        {
            this.bottomBar.setBackgroundResource(R.drawable.shape_usercollection_bottom_back_nightmode);
            ((TextView)(this.bottomBar.findViewById(R.id.textView1))).setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
            ((Button)(this.bottomBar.findViewById(R.id.button1))).setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
        }
        else
        {
            this.bottomBar.setBackgroundResource(R.drawable.shape_usercollection_bottom_back);
            ((TextView)(this.bottomBar.findViewById(R.id.textView1))).setTextColor(Color.rgb(50, 50, 50));
            ((Button)(this.bottomBar.findViewById(R.id.button1))).setTextColor(Color.rgb(50, 50, 50));
        }
        // Padding is set after setBackgroundResource because a background drawable can replace the
        // view's padding.
        this.bottomBar.setPadding(px, px, px, px);
    }
}
