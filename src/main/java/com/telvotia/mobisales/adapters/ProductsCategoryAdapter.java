/*
 * Shows product categories as flat rows of an expandable list and narrows them by name. Filtering
 * reads only the snapshot taken at construction and writes into the list the view shows, which is
 * the same list the caller passed in, so the caller sees the narrowed list too. Categories added
 * to that list later are never searched, because the snapshot is not refreshed.
 */
package com.telvotia.mobisales.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ProductCategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Product categories as groups with no children. The given list is what the view shows; the
 * filter searches a copy taken here and refills that list with the categories whose name
 * contains the text, ignoring case.
 */
public class ProductsCategoryAdapter extends BaseExpandableListAdapter implements Filterable {
	Context mContext;
	List<ProductCategoryEntity> data;
	List<ProductCategoryEntity> dataOriginal;

	public ProductsCategoryAdapter(List<ProductCategoryEntity> categories, Context con) {
		data = categories;
		// Every filter pass starts from this snapshot, so widening the search text again brings
		// back rows that a narrower pass removed.
		dataOriginal = new ArrayList<ProductCategoryEntity>(categories);
		mContext = con;
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group reports zero children, so the list has no child rows to build.
		return 0;
	}

	@Override
	public ProductCategoryEntity getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so they shift after filtering; hasStableIds returns false to match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already has the layout, so only its name text is replaced.
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.product_row_layout, null);
		((TextView) row.findViewById(R.id.txtProductName)).setText(data.get(groupPosition).name);
		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ProductCategoryEntity> filtered = new ArrayList<ProductCategoryEntity>();
				// Both sides are lower-cased, so "te" matches "Green Tea". Empty text matches
				// every category, since every string contains the empty string.
				String text = constraint.toString().toLowerCase();
				for (ProductCategoryEntity category : dataOriginal) {
					if (category.name.toLowerCase().contains(text))
						filtered.add(category);
				}
				results.count = filtered.size();
				results.values = filtered;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread with the worker's result. The shared list is cleared and
				// refilled in place rather than replaced, so the caller's reference stays valid.
				data.clear();
				data.addAll((List<ProductCategoryEntity>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
