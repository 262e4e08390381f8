/*
 * Lists packages as tappable rows and tracks which ones are selected. The constructor resolves
 * each package's ApplicationInfo once, marks the entries whose name appears in selectedPackages,
 * and sorts the entries by label. Tapping a row flips both the holder's background and the entry's
 * flag, and selectAll and deselectAll set every flag and rebind the rows. getSelectedPackages
 * returns the flagged names in sorted display order.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c4x.roundcorner.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SelectablePackageAdapter extends RecyclerView.Adapter {
	private Context mContext;
	private PackageManager packageManager;
	/**
	 * Sorted once at construction; adapter positions index this list.
	 */
	private ArrayList<PackageEntry> entries = new ArrayList<PackageEntry>();

	public SelectablePackageAdapter(Context context,
									ArrayList<String> packages,
									ArrayList<String> selectedPackages) {
		mContext = context;
		packageManager = mContext.getPackageManager();

		for (int packageIndex = 0; packageIndex < packages.size(); packageIndex++) {
			PackageEntry entry = new PackageEntry();
			String pkg = packages.get(packageIndex);
			entry.name = pkg;

			try {
				// info stays null for packages that cannot be resolved, such as one removed since
				// the list was read. The comparator sorts those first, and they show by name.
				entry.info = packageManager.getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Each package scans the whole selectedPackages list, so the cost grows with the
			// product of the two list sizes.
			for (int selectedIndex = 0; selectedIndex < selectedPackages.size(); selectedIndex++) {
				String selectedPkg = selectedPackages.get(selectedIndex);
				if (pkg.equals(selectedPkg)) {
					entry.selected = true;
					break;
				}
			}

			entries.add(entry);
		}

		// Sorting runs only after every entry is built: unresolved entries come first, and the
		// rest are ordered by label.
		Collections.sort(entries,
			PackageLabelComparator.getInstance(packageManager));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View item = LayoutInflater.from(mContext).inflate(
			R.layout.item_special_config, parent, false);
		// The listener is attached once per created row, not per bind, and reads the holder's
		// current state when clicked.
		final SelectableViewHolder holder = new SelectableViewHolder(item);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition gives the row's position at click time, since a recycled
				// holder may now show a different entry.
				if (holder.selected) {
					holder.setSelected(false);
					entries.get(holder.getAdapterPosition()).selected = false;
				} else {
					holder.setSelected(true);
					entries.get(holder.getAdapterPosition()).selected = true;
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

		PackageEntry entry = entries.get(position);
		SelectableViewHolder holder = (SelectableViewHolder) vh;
		// A null info shows no icon and an empty label, leaving only the package name.
		holder.setIcon(entry.info == null ? null : entry.info.loadIcon(packageManager));
		holder.setPackageName(entry.name);
		holder.setLabel(entry.info == null ? "" : entry.info.loadLabel(packageManager).toString());
		// Selection is reapplied on every bind because a recycled holder may carry another entry's
		// state.
		holder.setSelected(entry.selected);
	}

	@Override
	public int getItemCount() {
		return entries.size();
	}

	/**
	 * An empty selection gives an empty array.
	 */
	public String[] getSelectedPackages() {
		ArrayList<String> packages = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			PackageEntry entry = entries.get(i);
			if (entry.selected) {
				packages.add(entry.name);
			}
		}

		return packages.toArray(new String[packages.size()]);
	}

	public void selectAll() {
		for (int i = 0; i < entries.size(); i++) {
			PackageEntry entry = entries.get(i);
			entry.selected = true;
		}

		// Notifying the whole range rebinds the visible rows so their backgrounds match the new
		// flags.
		notifyItemRangeChanged(0, entries.size());
	}

	public void deselectAll() {
		for (int i = 0; i < entries.size(); i++) {
			PackageEntry entry = entries.get(i);
			entry.selected = false;
		}

		notifyItemRangeChanged(0, entries.size());
	}

	class SelectableViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;
		private TextView packageView;
		private ImageView iconView;
		/**
		 * Mirrors the bound entry's flag so the click listener can toggle without looking up the
		 * entry first.
		 */
		private boolean selected = false;

		SelectableViewHolder(View view) {
			super(view);
			labelView = (TextView) view.findViewById(R.id.special_config_item_label);
			packageView = (TextView) view.findViewById(R.id.special_config_item_pkg);
			iconView = (ImageView) view.findViewById(R.id.special_config_item_icon);
			if (labelView == null || packageView == null || iconView == null) {
				throw new RuntimeException("wrong view");
			}
		}

		/**
		 * Gray marks a selected row and white an unselected one.
		 */
		void setSelected(boolean selected) {
			this.selected = selected;
			int color = selected ? Color.GRAY : Color.WHITE;
			itemView.setBackgroundColor(color);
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

	private class PackageEntry {
		String name;
		ApplicationInfo info = null;
		boolean selected = false;
	}

	/**
	 * A raw Comparator that casts its arguments to PackageEntry. One static instance is reused,
	 * and each getInstance call replaces its PackageManager.
	 */
	private static class PackageLabelComparator implements Comparator {
		/**
		 * Labels are ordered by the collation rules for Locale.CHINA rather than by character
		 * code.
		 */
		private final Comparator<Object> collator = Collator
			.getInstance(Locale.CHINA);
		private PackageManager packageManager;

		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			return compareEntries((PackageEntry) lhsObj,
				(PackageEntry) rhsObj);
		}

		private static PackageLabelComparator instance;

		public static PackageLabelComparator getInstance(PackageManager pm) {
			if (instance == null) {
				instance = new PackageLabelComparator();
			}

			instance.packageManager = pm;

			return instance;
		}

		/**
		 * An unresolved entry (null info) sorts before a resolved one, and two unresolved entries
		 * compare equal; for example, null against resolved gives -1. Resolved pairs compare by
		 * label, and labels are loaded again on every comparison.
		 */
		public int compareEntries(PackageEntry lhs, PackageEntry rhs) {
			if (lhs.info != null && rhs.info == null) {
				return 1;
			} else if (lhs.info == null && rhs.info != null) {
				return -1;
			} else if (lhs.info == null && rhs.info == null) {
				return 0;
			}

			return this.collator.compare(
				lhs.info.loadLabel(packageManager),
				rhs.info.loadLabel(packageManager));
		}
	}
}
