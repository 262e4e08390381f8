/*
 * Lists package names in a RecyclerView, one row per name, and fills each row's icon, label and
 * name from PackageManager when the row is bound. A name that cannot be resolved at bind time is
 * flagged missing on its item. setPackageNames replaces the list but appends every flagged name
 * after the new ones, so such names survive the replace. getPackageNames reads the names back in
 * row order.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c4x.roundcorner.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageListAdapter extends RecyclerView.Adapter {
	private Context mContext;
	private PackageManager packageManager;
	/**
	 * One item per row in display order; a row's adapter position is its index here.
	 */
	private ArrayList<PackageItem> items = new ArrayList<PackageItem>();

	/**
	 * Each name becomes an item with missing false; no lookup happens yet, so a name is only
	 * flagged once its row has been bound.
	 */
	public PackageListAdapter(Context context, ArrayList<String> packages) {
		mContext = context;
		packageManager = mContext.getPackageManager();

		for (String packageName : packages) {
			PackageItem item = new PackageItem();
			item.name = packageName;
			items.add(item);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		// Every view type uses the same layout; PackageViewHolder throws if the layout lacks any
		// of its three child views.
		View item = LayoutInflater.from(mContext).inflate(
			R.layout.item_special_config, parent, false);
		return new PackageViewHolder(item);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		// The lookup runs on every bind, so the row reflects whether the package is installed at
		// that moment.
		String packageName = items.get(position).name;
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(
				packageName, 0);
			((PackageViewHolder) vh).setIcon(info
				.loadIcon(packageManager));
			((PackageViewHolder) vh).setPackageName(packageName);
			((PackageViewHolder) vh).setLabel(info.loadLabel(packageManager)
				.toString());
		} catch (PackageManager.NameNotFoundException e) {
			// The holder may come from an installed app's row, so its icon and label are cleared.
			((PackageViewHolder) vh).setIcon(null);
			((PackageViewHolder) vh).setLabel("");
			((PackageViewHolder) vh).setPackageName(packageName);
			// The flag lets setPackageNames carry this name over; once set it is not cleared by a
			// later successful bind.
			items.get(position).missing = true;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Includes missing names; an empty adapter gives an empty array.
	 */
	public String[] getPackageNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			names.add(items.get(i).name);
		}
		String[] result = new String[names.size()];
		return names.toArray(result);

	}

	/**
	 * Only the backing list changes; the caller notifies the RecyclerView of the removal.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}

	/**
	 * The new list is packageNames followed by each old item flagged missing, rebuilt with every
	 * flag cleared. Example: old items [a, b(missing)] and packageNames [c] give [c, b], and b is
	 * flagged again when its row is next bound.
	 */
	public void setPackageNames(String[] packageNames) {
		ArrayList<String> names = new ArrayList<String>();
		names.addAll(Arrays.asList(packageNames));

		for (int i = 0; i < items.size(); i++) {
			PackageItem item = items.get(i);
			if (item.missing) {
				names.add(item.name);
			}
		}

		items.clear();
		for (int i = 0; i < names.size(); i++) {
			PackageItem it = new PackageItem();
			it.name = names.get(i);
			items.add(it);
		}

		// A full refresh is requested because every position may have changed.
		notifyDataSetChanged();
	}

	class PackageViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;
		private TextView packageView;
		private ImageView iconView;

		PackageViewHolder(View view) {
			super(view);
			labelView = (TextView) view.findViewById(R.id.special_config_item_label);
			packageView = (TextView) view.findViewById(R.id.special_config_item_pkg);
			iconView = (ImageView) view.findViewById(R.id.special_config_item_icon);
			// Checking here makes a layout without these ids fail when the row is created rather
			// than inside a setter on bind.
			if (labelView == null || packageView == null || iconView == null) {
				throw new RuntimeException("wrong view");
			}
		}

		public void setPackageName(String name) {
			packageView.setText(name);
		}

		public void setLabel(String name) {
			labelView.setText(name);
		}

		public void setIcon(Drawable icon) {
			iconView.setImageDrawable(icon);
		}
	}

	/**
	 * A package name plus the flag set by onBindViewHolder when the name does not resolve.
	 */
	private class PackageItem {
		String name;
		boolean missing = false;
	}
}
