/*
 * Holds the child views of one list row so the adapter looks them up once per inflated row.
 */
package net.talterel.demo.customize2;

import android.widget.ImageView;
import android.widget.TextView;

public final class TalterelCustomizeDemoViewHolder {
	public ImageView appIcon;
	public TextView appName;
	public TextView description;
	public TextView price;
	public ImageView imageView;

	public ImageView arrowUpIcon;
	public ImageView arrowDownIcon;
}
