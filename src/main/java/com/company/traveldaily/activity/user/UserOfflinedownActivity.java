/*
 * Lets the user choose which news categories to keep for offline reading, and downloads them on a
 * background thread. The toggle states live in the shared setting JSON, and every change is
 * written back through Configuration. A download starts from the title's right button, or from the
 * dialog's continue button when not on WiFi. The worker thread reads setting and isCancelled,
 * fetches each chosen category and its title images, then two interest lists, and posts progress
 * and finish messages through handler. Those messages drive the progress dialog, and its back
 * button sets isCancelled.
 */
package com.company.traveldaily.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.interest.InterestListQuery;
import com.company.traveldaily.query.news.NewsDownloadQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.view.main.TravelDailyProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOfflinedownActivity extends UserBaseActivity implements CompoundButton.OnCheckedChangeListener, TravelDailyProgressDialog.TravelDailyProgressDialogCallback{
	
	static final int MSGID_LOAD_PROGRESS = 1;
	static final int MSGID_LOAD_FINISHED = 2;

	/**
	 * Shared by the UI and the worker thread: it is loaded in initData, changed by
	 * onCheckedChanged, and reloaded from State at the start of each download.
	 */
	private JSONObject setting=null;
	private LinearLayout settingLayout = null;
	private TravelDailyProgressDialog dialog=null;
	/**
	 * Reset by realDownload before each run and set by onDialogBackClicked; the worker checks it
	 * before each category, before each interest list and between images.
	 */
	private boolean isCancelled=false;
	/**
	 * Category metadata with NameEn, NameCn and optional SearchName keys, used to map a toggle tag
	 * to its query name and display name; it may be null.
	 */
	private JSONArray newsTypes = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_offlinedown);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);
		
		initViews();
		initData();
		installListener();
	}

	private void initViews()
	{
		setCustomTitle("离线下载");
		showRightButton("下载");
		
		settingLayout = (LinearLayout) findViewById(R.id.settingLinearLayout);
	}

	private void initData()
	{
		setting = State.getInstance().getOfflineSetting();
		// offlineSettingNames holds pairs; the even entries are the toggle tags
		for(int i=0;i<(Configuration.offlineSettingNames.length)/2;++i)
		{
			ToggleButton btn = (ToggleButton) settingLayout.findViewWithTag(Configuration.offlineSettingNames[i*2]);
			try {
				// A tag missing from the stored setting throws JSONException, so that toggle falls
				// back to unchecked.
				btn.setChecked(setting.getBoolean(Configuration.offlineSettingNames[i*2]));
			} catch (JSONException e) {
				e.printStackTrace();
				btn.setChecked(false);
			}
		}
		newsTypes = Configuration.loadNewsTypeFromResource(this);
	}

	private void installListener()
	{
		this.installCustomerTitleBack();
		for(int i=0;i<(Configuration.offlineSettingNames.length)/2;++i)
		{
			ToggleButton btn = (ToggleButton) settingLayout.findViewWithTag(Configuration.offlineSettingNames[i*2]);
			btn.setOnCheckedChangeListener(this);
		}
	}
	
	@Override
	protected void OnCustomTitleRightTextClicked()
	{
		// checkNetwork returns true only on WiFi; the non-WiFi prompt starts realDownload itself
		// on confirm, so returning false here keeps the download from starting twice.
		if( checkNetwork()==true )
		{
			realDownload();
		}
	}

	private void promptNoNetwork()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前无网络，请检查网络配置!");
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();		
	}
	
	private void promptNotWiFI()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前网络不是WIFI网络，下载将产生流量，是否继续?");
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				realDownload();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();				
	}
	
	private boolean checkNetwork()
	{
		boolean ret = false;
		
		if( this.hasNetwork() == false )
		{
			promptNoNetwork();
		}
		else
		{
			if( this.isWIFI() == false)
			{
				promptNotWiFI();					
			}
			else
			{
				ret = true;
			}
		}
		
		return ret;
	}

	private void realDownload()
	{
		// A new dialog is built on every download, so the handlers and onDialogBackClicked always
		// act on the current one.
		dialog = new TravelDailyProgressDialog(this, R.layout.layout_dialog_progress,R.style.Theme_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCallback(this);
		// Must be cleared before the thread starts, or a cancel from an earlier run would stop the
		// new one at once.
		isCancelled=false;
		dialog.show();
		
		
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				setting = State.getInstance().getOfflineSetting();
				boolean allFlag = false;
				try {
					// The first pair's flag acts as download-everything: when it is true, every
					// category is fetched whatever its own toggle says.
					allFlag = setting.getBoolean(Configuration.offlineSettingNames[0]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Example: with ten names, total is 5, the loop covers pairs 1 to 4, and progress
				// is posted as 1 of 4 up to 4 of 4, since the first pair is skipped.
				int total = (Configuration.offlineSettingNames.length)/2;
				for(int i=1;i<(Configuration.offlineSettingNames.length)/2;++i)
				{
					if( isCancelled == true)
					{
						break;
					}
					String name = Configuration.offlineSettingNames[i*2];
					String showName = showNameFromSettingName(name);
					boolean flag = false;
					try {
						flag = setting.getBoolean(Configuration.offlineSettingNames[i*2]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if( flag || allFlag )
					{
						Message msg = new Message();
						msg.what = MSGID_LOAD_PROGRESS;
						msg.arg1 = total-1;
						msg.arg2 = i;
						msg.obj = showName;
						handler.sendMessage(msg);
						
						String loadName = loadNameFromSettingName(name);
						loadType(loadName);
						// A "today" download also fetches the "headline" list, so that page has
						// both lists available offline.
						if(loadName.equals("today"))
						{
							loadType("headline");
						}
					}
				}
				
				// Cancelling skips the interest lists, but the finish messages below are still
				// sent, so the dialog still closes.
				if( isCancelled==false)
				{
					loadInterest("X2");
				}
				if( isCancelled==false)
				{
					loadInterest("X3");
				}
				
				// arg1 == 0 shows the result, arg1 == 1 closes the dialog a second later
				Message msg = new Message();
				msg.what=MSGID_LOAD_FINISHED;
				msg.arg1=0;
				handler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg1=new Message();
				msg1.what=MSGID_LOAD_FINISHED;
				msg1.arg1=1;
				handler.sendMessage(msg1);
			}
			// Returns the matching category's SearchName, or NameEn when it has none; "homepage"
			// falls back to "today"; any other unmatched name gives an empty string.
			private String loadNameFromSettingName(String name)
			{
				String ret = "";
				if(newsTypes!=null)
				{
					try {
						for(int i=0;i<newsTypes.length();++i)
						{
							JSONObject obj = newsTypes.getJSONObject(i);
							String enName = obj.getString("NameEn");
							if(enName.equals(name))
							{
								if(obj.has("SearchName"))
								{
									ret =  obj.getString("SearchName");
								}
								else
								{
									ret = obj.getString("NameEn");
								}
								return ret;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if( name.equals("homepage") )
				{
					ret = "today";
				}
				return ret;
			}
			// Looks up the display name by NameEn; "homepage" has a built-in fallback, and any
			// other unmatched name gives an empty string.
			private String showNameFromSettingName(String name)
			{
				String ret = "";
				if(newsTypes!=null)
				{
					try {
						for(int i=0;i<newsTypes.length();++i)
						{
							JSONObject obj = newsTypes.getJSONObject(i);
							String enName = obj.getString("NameEn");
							if(enName.equals(name))
							{
								ret = obj.getString("NameCn");
								return ret;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if( name.equals("homepage") )
				{
					ret = "首页";
				}
				return ret;
			}
			// Fetches the first page of ten items; the result is stored and its images fetched
			// only when the request succeeds with S_OK.
			private void loadType(String name)
			{
				NewsDownloadQuery query = new NewsDownloadQuery();
				query.setIndex(1);
				query.setSize(10);
				query.setTypelist(name);
				boolean ret = query.doGet();
				if( ret == true && query.getErrCode() == errCode.S_OK )
				{
					Configuration.writeOfflineData(name, query.getResultObj());
					loadImages(query.getResultObj());
				}
			}
			private void loadImages(JSONObject obj)
			{
				if( obj!=null )
				{
					JSONArray items=null;
					try {
						// Images are read from the second and third arrays inside the first
						// element of Items; if a path is missing, items stays null and that loop
						// is skipped.
						items = obj.getJSONArray("Items").getJSONArray(0).getJSONArray(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					for( int i=0; items!=null && i<items.length() && !isCancelled; ++i )
					{
						try {
							String url = items.getJSONObject(i).getString("TitleImage");
							// Skips an empty or very short TitleImage value (four characters or
							// fewer) rather than requesting it.
							if(url!=null && url.length()>4)
							{
								staticQuery query = new staticQuery(true,isShowLocalImageOnly());
								query.setUrl(url);
								query.doGet();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					items=null;
					try {
						items = obj.getJSONArray("Items").getJSONArray(0).getJSONArray(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					for( int i=0; items!=null && i<items.length() && !isCancelled ; ++i )
					{
						try {
							String url = items.getJSONObject(i).getString("TitleImage");
							if(url!=null && url.length()>4)
							{
								staticQuery query = new staticQuery(true,isShowLocalImageOnly());
								query.setUrl(url);
								query.doGet();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			private void loadInterest(String className)
			{
				InterestListQuery query = new InterestListQuery();
				query.setIndex(1);
				// Only the first page of two entries is stored for each interest class.
				query.setSize(2);
				query.setClassname(className);
				boolean ret = query.doGet();
				if( ret == true && query.getErrCode() == errCode.S_OK )
				{
					Configuration.writeOfflineData(className, query.getResultObj());
				}
			}
		});
		thread.start();
	}
	
	@Override
	protected void onMessage(Message msg)
	{
		switch( msg.what )
		{
		case MSGID_LOAD_PROGRESS:
			handleLoadPregress(msg);
			break;
		case MSGID_LOAD_FINISHED:
			handleLoadFinished(msg);
			break;
		}
	}
	
	private void handleLoadPregress(Message msg)
	{
		int total = msg.arg1;
		int pos = msg.arg2;
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		TextView txt = (TextView) dialog.findViewById(R.id.message); 
		// Progress uses the posted count as max, so the bar shows the category's position and not
		// how many categories were actually chosen.
		bar.setMax(total);
		bar.setProgress(pos);
		txt.setText("正在下载...");
	}
	
	private void handleLoadFinished(Message msg)
	{
		// A null message goes to the else branch and closes the dialog.
		if(msg!=null&&msg.arg1==0)
		{
			// After a cancel, the success text and full bar are not shown; the dialog still shows
			// the cancelling text until the closing message arrives.
			if(isCancelled==false)
			{
				TextView text = (TextView) dialog.findViewById(R.id.message);
				text.setText("下载成功！");
				ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
				bar.setProgress(bar.getMax());
			}
		}
		else
		{
			// Nulls the field so the finished dialog is no longer used.
			dialog.dismiss();
			dialog=null;
		}
	}

	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		String tagString = (String)buttonView.getTag();
		
		try {
			// Every toggle change is saved at once, so the stored setting always matches the
			// buttons.
			setting.put(tagString, isChecked);
			Configuration.writeOfflineSettingData(setting);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if( tagString.equals("all") )
		{
			if(isChecked==true)
			{
				for(int i=0;i<(Configuration.offlineSettingNames.length)/2;++i)
				{
					ToggleButton btn = (ToggleButton) settingLayout.findViewWithTag(Configuration.offlineSettingNames[i*2]);
					// Each setChecked that changes a button runs this listener again, and that
					// call saves the button's new state.
					btn.setChecked(true);
				}
			}
		}
		else
		{
			if(isChecked==false)
			{
				// Unchecking any category clears "all"; the setChecked call runs this listener for
				// "all" as well, and the put below writes the same value again. Unchecking "all"
				// itself leaves the other toggles as they are.
				ToggleButton btn = (ToggleButton) settingLayout.findViewWithTag("all");
				btn.setChecked(false);
				try {
					setting.put("all", false);
					Configuration.writeOfflineSettingData(setting);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	
	public void onDialogBackClicked() {
		// Only stops further work: a request already under way runs to the end, and the dialog
		// closes when the worker's final message arrives.
		isCancelled=true;
		TextView txt = (TextView) dialog.findViewById(R.id.message);
		txt.setText("正在取消...");
	}
}
