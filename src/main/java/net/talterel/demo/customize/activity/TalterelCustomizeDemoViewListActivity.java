/*
 * Shows a scrolling list of ad entries from AdcController, with a header row, a footer row and a
 * reload button. onCreate closes the screen at once if no controller instance exists. Otherwise it
 * registers the activity, fills the footer with a formatted app count, installs an adapter and
 * requests data only when the controller holds none. A reload or header tap clears the
 * controller's list, swaps in a fresh adapter and requests again; a footer tap asks for more data
 * or shows end text; an item tap opens a link through AdcController.onClick. Request callbacks
 * post their error dialogs through the handler, and pause/resume start and stop the conversion
 * watchdog.
 */
package net.talterel.demo.customize.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.text.MessageFormat;

import net.talterel.demo.customize.adapter.TalterelCustomizeDemoAdDataAdapter;
import net.talterel.demo.customize2.R;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.AdcConversionSendWatchdog;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

public final class TalterelCustomizeDemoViewListActivity extends ListActivity
		implements AdcXMLRequestListener, AdcNetworkNotifyListener {

	/**
	 * One dialog shared by the init failure path and all three request-error callbacks. Each
	 * caller sets its own message before show(), and onDestroy dismisses it.
	 */
	private AlertDialog alert;
	/**
	 * Replaced by a new instance on every reload. The instance passed to each requestDataList call
	 * is the one the list shows at that moment.
	 */
	private TalterelCustomizeDemoAdDataAdapter adapter = null;

	/**
	 * Bound to the looper of the thread that constructs the activity, so runnables posted from the
	 * error callbacks run there.
	 */
	private Handler handler = new Handler();

	public TalterelCustomizeDemoViewListActivity() {
		Log.d("TalterelCustomizeDemo", "==create instance TalterelCustomizeDemoViewListActivity");
	}

	/**
	 * Builds the shared dialog with a title and an OK button. It must run before setActivity,
	 * because the catch block in onCreate uses alert.
	 */
	private void initAlertDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(
				R.string.talterel_list_view_error_dialog_title));
		// The empty listener means OK only closes the dialog, which the default button does by
		// itself.
		dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
		alert = dialog.create();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TalterelCustomizeDemo", "==onCreate");
		// Without a controller instance nothing here can load, so the screen finishes before any
		// view setup.
		if (!AdcController.isInstance()) {
			finish();
			return;
		} else {
			Log.d("TalterelCustomizeDemo", "==isInstance");
			initAlertDialog();
			try {
				Log.d("TalterelCustomizeDemo", "==try");
				// If this throws, the dialog's button is swapped for one that finishes the
				// activity, and onCreate returns before the list is built.
				AdcController.setActivity(TalterelCustomizeDemoViewListActivity.this);
			} catch (AdcInitNotReachableNextworkExcepsion e) {
				Log.w("TalterelCustomizeDemo",
						"==AdcViewList AdcInitNotReachableNextworkExcepsion:"
								+ e.getLocalizedMessage());
				alert.setMessage(getResources().getText(
						R.string.talterel_list_view_error_dialog_msg_init_network));
				alert.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
				alert.show();
				return;
			}

			Log.d("TalterelCustomizeDemo", "==initAlertDialog");

			// Header and footer are added before setListAdapter, since ListView on older platform
			// versions needs header and footer views added before the adapter is set.
			getListView().addHeaderView(getLayoutInflater().inflate(com.melvodor.lobi.sdk.R.layout.talterel_view_header, null), null, true);
			getListView().addFooterView(getLayoutInflater().inflate(com.melvodor.lobi.sdk.R.layout.talterel_view_footer, null), null, true);
			
			Log.d("TalterelCustomizeDemo", "==getListView");
			// Resource ids here are looked up by name in the package of
			// UnityPlayer.currentActivity. If a name is missing there, getIdentifier returns 0.
			int textViewID = getResources().getIdentifier("talterel_list_view_FooterTextView", "id", UnityPlayer.currentActivity.getPackageName());
			String text = ((TextView) findViewById(textViewID)).getText().toString(); // デフォルト textView
			// The footer's current text is used as a MessageFormat pattern, and {0} is filled with
			// the app count. For example, a pattern such as "{0} apps" with a count of 20 becomes
			// "20 apps".
			MessageFormat message = new MessageFormat(text);
			Log.d("TalterelCustomizeDemo", "==MessageFormat");
			text = message.format(new String[] { Integer.toString(
					AdcUtils.getAppListCount()) });
			Log.d("TalterelCustomizeDemo", "==text");
			int footerTextViewID = getResources().getIdentifier("talterel_list_view_FooterTextView", "id", UnityPlayer.currentActivity.getPackageName());
			((TextView) findViewById(footerTextViewID))
					.setText(text);
			Log.d("TalterelCustomizeDemo", "==AdcUtils");
			
			adapter = new TalterelCustomizeDemoAdDataAdapter(this,
					com.melvodor.lobi.sdk.R.layout.talterel_view_list);
			setListAdapter(adapter);
			Log.d("TalterelCustomizeDemo", "==setListAdapter");
			
			// A request is made only when the controller's list is empty. When data is already
			// held, only setFooterEndText runs, and it changes the footer only if there is no next
			// data.
			if (AdcController.getAdDataList().size() == 0) {
				AdcController.requestDataList(
						TalterelCustomizeDemoViewListActivity.this, adapter,
						null);
			} else {
				setFooterEndText();
			}
			Log.d("TalterelCustomizeDemo", "==getAdDataList");
			
			// Reload first rebuilds the footer text from the string resource pattern with the
			// current count. It then resets the controller's list and clears the old adapter
			// before a new adapter is installed and passed to a fresh request. The order matters:
			// resetting first means the request starts from an empty list.
			int reloadBtnID = getResources().getIdentifier("button1", "id", UnityPlayer.currentActivity.getPackageName());
			Button reloadBtn = findViewById(reloadBtnID);
	        reloadBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.d("TalterelCustomizeDemo", "reloadBtn");
					Resources res = TalterelCustomizeDemoViewListActivity.this.getApplicationContext().getResources() ;
			    	String text = res.getString( res.getIdentifier("talterel_list_view_footer_text_view", "string", UnityPlayer.currentActivity.getPackageName())); // デフォルト textView
					MessageFormat message = new MessageFormat(text);
					text = message.format(new String[] { Integer.toString(AdcUtils.getAppListCount()) });
					int footerTextViewID = getResources().getIdentifier("talterel_list_view_FooterTextView", "id", UnityPlayer.currentActivity.getPackageName());
					((TextView) findViewById(footerTextViewID)).setText(text);
			
					AdcController.resetDataList();
					adapter.clear();
					adapter = new TalterelCustomizeDemoAdDataAdapter(TalterelCustomizeDemoViewListActivity.this, com.melvodor.lobi.sdk.R.layout.talterel_view_list);
					setListAdapter(adapter);
					AdcController.requestDataList(TalterelCustomizeDemoViewListActivity.this, adapter, null);
				}
	        });

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					ListView listView = (ListView)parent;
					int headerID = getResources().getIdentifier("talterel_list_view_header", "id", UnityPlayer.currentActivity.getPackageName());
					int footerID = getResources().getIdentifier("talterel_list_view_footer", "id", UnityPlayer.currentActivity.getPackageName());

					// Every visible row except the header and footer is set back to the normal
					// button drawable. This way, after a data row is tapped, only that row keeps
					// the tapped drawable set further down.
					for (int i = 0; i < listView.getChildCount(); i++) {
			    		if(listView.getChildAt(i).getId() != headerID && listView.getChildAt(i).getId() != footerID){
			    			int imageViewID = getResources().getIdentifier("imageView1", "id", UnityPlayer.currentActivity.getPackageName());
			        		ImageView imageView = listView.getChildAt(i).findViewById(imageViewID);
			        		Resources res = TalterelCustomizeDemoViewListActivity.this.getApplicationContext().getResources() ;
			        		int installButton =  res.getIdentifier("talterel_button", "drawable", UnityPlayer.currentActivity.getPackageName());
			        		Drawable drawable = res.getDrawable(installButton);
			        		imageView.setImageDrawable(drawable);
			    		}
			    	}

					// A header tap repeats the reload button's steps: footer text, reset, a new
					// adapter, then a request.
					if (view.getId() == R.id.talterel_list_view_header) {
						// header click
						Log.d("TalterelCustomizeDemo",
								"AdcViewList click header.");
						String text = getApplicationContext().getResources()
								.getText(R.string.talterel_list_view_footer_text_view)
								.toString(); // デフォルト textView
						MessageFormat message = new MessageFormat(text);
						text = message.format(new String[] { Integer.toString(
								AdcUtils.getAppListCount()) });
						((TextView) findViewById(R.id.talterel_list_view_FooterTextView))
								.setText(text);

						AdcController.resetDataList();
						adapter.clear();
						adapter = new TalterelCustomizeDemoAdDataAdapter(TalterelCustomizeDemoViewListActivity.this,
								com.melvodor.lobi.sdk.R.layout.talterel_view_list);
						setListAdapter(adapter);
						AdcController.requestDataList(TalterelCustomizeDemoViewListActivity.this, adapter, null);
					} else if (view.getId() == footerID) {
						// footer click
						Log.d("TalterelCustomizeDemo",
								"AdcViewList click footer.");
						// A footer tap requests again while the controller reports next data;
						// otherwise it replaces the footer with the no-data text.
						if (AdcController.isNextAdData()) {
							AdcController.requestDataList(
									TalterelCustomizeDemoViewListActivity.this, adapter, null);
						} else {
							setFooterEndText();
						}
					} else {
						// list click
						final AdcAdData item = (AdcAdData) listView
								.getItemAtPosition(position);
						Log.d("TalterelCustomizeDemo",
								"TalterelCustomizeDemoViewList click Item:" + item);
						
						if(view.getId() != headerID && view.getId() != footerID){
				    		int imageViewID = getResources().getIdentifier("imageView1", "id", UnityPlayer.currentActivity.getPackageName());
				        	ImageView imageView = view.findViewById(imageViewID);
				        	Resources res = TalterelCustomizeDemoViewListActivity.this.getApplicationContext().getResources() ;
				        	int installButton =  res.getIdentifier("talterel_button_tapped", "drawable", UnityPlayer.currentActivity.getPackageName());
				        	Drawable drawable = res.getDrawable(installButton);
				        	imageView.setImageDrawable(drawable);
					    }

						// An entry that is not installed opens its own link URL. An installed
						// entry gets a URL built by jumpInstalledLink.
						if (!item.isInstalled()) {
							AdcController.onClick(item.getLinkUrl());
						} else {
							jumpInstalledLink(item);
						}
					}
				}
			});

			getListView().setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
                        @Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							ListView listView = (ListView)parent;
							int headerID = getResources().getIdentifier("talterel_list_view_header", "id", UnityPlayer.currentActivity.getPackageName());
							int footerID = getResources().getIdentifier("talterel_list_view_footer", "id", UnityPlayer.currentActivity.getPackageName());
							for (int i = 0; i < listView.getChildCount(); i++) {
					    		if(listView.getChildAt(i).getId() != headerID){
					    			if(listView.getChildAt(i).getId() != footerID){
					    			}
					    		}
					    	}
							if (view.getId() == headerID) {
							} else if (view.getId() == footerID) {
							} else {
							}
						}
                    
                        @Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			
		}
	}

	/**
	 * Starts from the installed-list base URL and appends four parameters in this order:
	 * articleId, appId, marketId and euid. The result goes to AdcController.onClick, just like an
	 * uninstalled entry's link.
	 */
	public void jumpInstalledLink(final AdcAdData data) {
		String url = AdcUtils.getInstalledListItemUrl();

		url = AdcUtils.addUrlParam(url, "articleId", data.getArticleId());
		url = AdcUtils.addUrlParam(url, "appId", data.getAppId());
		url = AdcUtils.addUrlParam(url, "marketId", data.getMarketId());
		url = AdcUtils.addUrlParam(url, "euid", AdcUtils.getEuid());

		Log.d("TalterelCustomizeDemo", "redirect installed url:" + url);

		AdcController.onClick(url);
	}

	/**
	 * Does nothing while the controller reports next data. Otherwise it replaces the footer text
	 * with the no-data string, looked up by name like the other resources.
	 */
	public void setFooterEndText() {
		if (!AdcController.isNextAdData()) {
			Log.d("TalterelCustomizeDemo", "AdcViewList not next page.");
			int footerID = getResources().getIdentifier("talterel_list_view_FooterTextView", "id", UnityPlayer.currentActivity.getPackageName());
			TextView footer = this.findViewById(footerID);
			Resources res = getResources();
	    	String footerText = res.getString( res.getIdentifier("talterel_list_view_footer_text_view_no_data", "string", UnityPlayer.currentActivity.getPackageName()));
			footer.setText(footerText);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onPause");
		// The watchdog runs only while this screen is paused. onResume stops it again, which also
		// happens right after onCreate.
		AdcConversionSendWatchdog.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onResume");
		AdcConversionSendWatchdog.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// alert may be null if onCreate finished early. Dismissing a showing dialog here stops its
		// window from outliving the activity.
		if (alert != null) {
			alert.dismiss();
		}
	}
	
	@Override
	public void onAdcXMLRequestSucceful() {
		// A successful request needs no UI work in this class, so it is only logged.
		Log.d("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestSucceful");
	};

	@Override
	public void onAdcXMLRequestTimeout(final Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestTimeout", e);
		// Request callbacks may arrive off the UI thread. The handler was created when the
		// activity was constructed, so showing the dialog is posted back to that thread, and
		// skipped once the screen is closing or closed.
		handler.post(new Runnable() {
            @Override
			public void run() {
				// A callback can arrive after the activity has started finishing. Showing the
				// dialog then would attach a window to a dead activity, so the runnable returns
				// instead.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				alert.setMessage(getResources().getText(
						R.string.talterel_list_view_error_dialog_msg_network));
				alert.show();
			}
		});
	};

	@Override
	public void onAdcXMLRequestError(final Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestError", e);
		// Works like the timeout path, but the message is resolved by name in the package of
		// UnityPlayer.currentActivity.
		handler.post(new Runnable() {
            @Override
			public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Resources res = getResources();
                String text = res.getString( res.getIdentifier("talterel_list_view_error_dialog_msg_network", "string", UnityPlayer.currentActivity.getPackageName()));
                alert.setMessage(text);
                alert.show();
			}
		});
	};

	@Override
	public void onAdcRequestNotReachableStatusError() {
		Log.d("TalterelCustomizeDemo", "##### onAdcRequestNotReachableStatusError");
		// Network-unreachable status during a request shows the same network message through the
		// shared dialog, posted to the handler's thread and skipped once the screen is closing.
		handler.post(new Runnable() {
			@Override
			public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                alert.setMessage(getResources().getText(
                        R.string.talterel_list_view_error_dialog_msg_network));
                alert.show();
			}
		});
	};
}
