/*
 * Fills a list of ad entries from AdcController's ad data list and binds each to a row view.
 * getView inflates a row only when no recycled view is given, caches its child views in a
 * TalterelCustomizeDemoViewHolder stored as the view's tag, then sets title, description and icon
 * and requests an impression for ads not yet marked as sent. notifyDataSetChanged also refreshes
 * the owning activity's footer text. The inner click listener sends installed apps to the activity
 * and other ads to AdcController with their link URL.
 */
package net.talterel.demo.customize.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvodor.lobi.sdk.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import net.talterel.demo.customize.activity.TalterelCustomizeDemoViewListActivity;
import net.talterel.demo.customize2.TalterelCustomizeDemoViewHolder;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;

public final class TalterelCustomizeDemoAdDataAdapter extends ArrayAdapter<AdcAdData> {
	private LayoutInflater inflater;
	private ArrayList<AdcAdData> items = AdcController.getAdDataList();
	private TalterelCustomizeDemoViewListActivity activity;


	public TalterelCustomizeDemoAdDataAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId, AdcController.getAdDataList() );

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an TalterelCustomizeDemoViewListActivity, or this cast throws
		// ClassCastException.
		activity = (TalterelCustomizeDemoViewListActivity)context;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		// Viewの準備
		View view = convertView;

		TalterelCustomizeDemoViewHolder holder;

		if (null == view) {
			// 再利用できるViewがない場合に生成
			view = inflater.inflate(R.layout.talterel_view_list, null);

			holder = new TalterelCustomizeDemoViewHolder();

			// Child ids are resolved by name at runtime in the current Unity activity's package
			// rather than through a compiled R class.
			int appIconID =  activity.getResources().getIdentifier("talterel_list_view_appIcon", "id", UnityPlayer.currentActivity.getPackageName());
			holder.appIcon = view.findViewById(appIconID);

			int appNameID =  activity.getResources().getIdentifier("talterel_list_view_appName", "id", UnityPlayer.currentActivity.getPackageName());
			TextView tv = view.findViewById(appNameID);
			// Throws NullPointerException if the layout has no talterel_list_view_appName view.
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			holder.appName     = tv;

			int descriptionID =  activity.getResources().getIdentifier("talterel_list_view_description", "id", UnityPlayer.currentActivity.getPackageName());
			holder.description = view.findViewById(descriptionID);

			// Unlike the other children, this id comes from the compiled R class of the customize2
			// package.
			holder.imageView = view.findViewById(net.talterel.demo.customize2.R.id.imageView1);

			// The tag is the only link from a recycled view back to its holder; the else branch
			// casts it, so recycled views must come from this adapter.
			view.setTag(holder);
		} else {
			// 再利用できるViewがある場合
			holder = (TalterelCustomizeDemoViewHolder)view.getTag();
		}

		// An out-of-range position throws IndexOutOfBoundsException from ArrayList.get.
		AdcAdData data = items.get(position);

		if (null != data) {

			Log.d("TalterelCustomizeDemo", items.size() + ":AdcAdDataAdapter add(" + position + "):" + data.getTitle());


			// Holder views can be null when a lookup finds nothing, so each text field is checked
			// before use.
			if (null != holder.appName ) {
				holder.appName.setText(data.getTitle());
			}

			if (null != holder.description ) {
				holder.description.setText(data.getDescription());
			}

			AdcController.setAppIcon(holder.appIcon, data.getImageIcon());

			// the button drawable is loaded but not applied to any view
			Resources res = getContext().getResources();
			int talterelButtonID =  res.getIdentifier("talterel_button", "drawable", UnityPlayer.currentActivity.getPackageName());
			getContext().getResources().getDrawable(talterelButtonID);

			// The impression is requested only while the data reports it unsent, so rebinding the
			// same row on scroll does not repeat it.
			if (!data.isImpSend()) {
				AdcController.sendImpression(data);
			}

		}

		return view;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Every data change also updates the activity's footer, after the superclass has notified
		// its observers.
		activity.setFooterEndText();

		Log.d("TalterelCustomizeDemo", "TalterelCustomizeDemoAdDataAdapter notifyDataSetChanged");
	}



	class AdcOnClickListener implements View.OnClickListener {

		private AdcAdData data;
		public AdcOnClickListener(AdcAdData data) {
			this.data = data;
		}

		@Override
		public void onClick(View v) {

			// Installed apps open through the activity; other ads pass their link URL to
			// AdcController.
			if (data.isInstalled()) {
				activity.jumpInstalledLink(data);
			} else {
				AdcController.onClick( data.getLinkUrl() );
			}
		}
	}

}
