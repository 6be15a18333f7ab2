/*
 * Shows the lines of an order as an expandable list, with one group per product category and one
 * read-only row per order line. The constructor merges the incoming category entries into one
 * entity per category, and each incoming entry contributes a single order line. getGroupCount,
 * getChildrenCount and getGroup read that merged list, and getGroupView and getChildView bind rows
 * from it. Child rows look up each line's product through the ProductsManager singleton to show
 * its image. Both row kinds reuse recycled views through holders kept in the view tag.
 */
package com.telvotia.mobisales.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.ProductsManager;
import com.telvotia.mobisales.uitility.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class OrderDetailAdapter extends BaseExpandableListAdapter {

	Context mContext;
	/**
	 * The merged groups, built once in the constructor and not changed afterwards by this adapter.
	 */
	List<ProductCategoryEntity> data;
	int val = 0;

    public OrderDetailAdapter(List<ProductCategoryEntity> productCategoryEntity, Context con) {
        // Groups the incoming single-line entries by category id
        HashMap<Integer,ProductCategoryEntity> _newData = new HashMap<>();
        for(ProductCategoryEntity category : productCategoryEntity){
            // Only the first order line of each entry is read, so every entry needs at least one
            // line, and any further lines are ignored; entries whose lines are in categories 5, 5
            // and 7 give two groups, the group for 5 holding two lines.
            ProductCategoryEntity newEntity = _newData.get(category.orderLines.get(0).get_categ_id());
            if(newEntity == null){
                newEntity = new ProductCategoryEntity();
                // The merged group copies id and name from the first entry seen for its category,
                // and later entries of that category add only their line.
                newEntity.id = category.id;
                newEntity.name = category.name;
                newEntity.orderLines = new Vector<>();
                _newData.put(category.orderLines.get(0).get_categ_id(), newEntity);
            }
            newEntity.orderLines.addElement(category.orderLines.get(0));
        }
        mContext = con;
        data = new ArrayList<ProductCategoryEntity>();
        // HashMap values come out in no defined order, so group positions need not follow the
        // input order.
        data.addAll(_newData.values());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).orderLines.size();
    }

    @Override
    public ProductCategoryEntity getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions (see getGroupId and getChildId), so they do not identify the
        // same item once the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected or clicked.
        return false;
    }

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.order_confiramtion_row_layout_second, null);
			holder = new ChildViewHolder();
			holder.mTxtQuantity = (EditText) convertView
					.findViewById(R.id.editItemQty);
			holder.mEditAddProductPerKg = (EditText) convertView
					.findViewById(R.id.txtAddProductPerKg);
			holder.mTxtAddProductAmount = (TextView) convertView
					.findViewById(R.id.txtAddProductAmount);
			holder.mTxtGrams = (TextView) convertView
					.findViewById(R.id.txtGrams);
			holder.imgDelete = (ImageView) convertView
					.findViewById(R.id.imgDelete);
			holder.imgProduct = (ImageView)convertView.findViewById(R.id.imgProduct);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}


		// This is set on every bind, not only on inflation, so recycled rows also stay read-only
		// with no delete button.
		holder.mTxtQuantity.setEnabled(false);
		holder.mEditAddProductPerKg.setEnabled(false);
		holder.imgDelete.setVisibility(View.GONE);

        holder.mTxtQuantity.setText(String.valueOf(getGroup(groupPosition).orderLines.get(childPosition).getProductQty()));
        holder.mEditAddProductPerKg.setText(String.valueOf(getGroup(groupPosition).orderLines.get(childPosition).getUnitPrice()));
		// The quantity is a whole number, rounded when the line is read, so 2.5 at a unit price of
		// 40 shows 3 and 120.
		float quantity = getGroup(groupPosition).orderLines.get(childPosition).getProductQty().intValue();
        // intValue drops the fraction, so a quantity of 2.5 at a unit price of 40 gives an amount
        // of 2 × 40 = 80, while the quantity field above still shows the full value 2.5.
        double Amount=getGroup(groupPosition).orderLines.get(childPosition).getUnitPrice() * quantity ;
		holder.mTxtAddProductAmount.setText(String.valueOf(Global.formatDoubleValue(Amount)));
        String variant = getGroup(groupPosition).orderLines.get(childPosition).getProductName();
		if (variant != null && variant.length() > 0)
        {
            // A product name equal to the category name, ignoring case, is shown whole; otherwise
            // every case-sensitive occurrence of the category name is removed, so "Milk 500g"
            // under "Milk" shows " 500g" with its leading space.
            if(!variant.equalsIgnoreCase(getGroup(groupPosition).name)) {
                variant = variant.replace(getGroup(groupPosition).name, "");
            }
            holder.mTxtGrams.setText(variant);
        } else {
            // A recycled row must not keep the previous product's variant.
            holder.mTxtGrams.setText("");
        }

        // The product is fetched by the line's product id only for its image, so the manager must
        // return a product for every id on the order.
        ProductEntity entity = ProductsManager.getInstance().getProductById(getGroup(groupPosition).orderLines.get(childPosition).getProductId().intValue());
        holder.imgProduct.setImageBitmap(entity.getImage_medium());
		return convertView;
	}

	@Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder groupHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.order_confiramtion_row_layout_first, null);
            groupHolder = new GroupViewHolder();
            groupHolder.expandableListView = (ExpandableListView) parent;
            groupHolder.mTxtItemName = (TextView) convertView
                    .findViewById(R.id.txtItemName);
            groupHolder.imgGroupIndicator = (ImageView) convertView.findViewById(R.id.imgGroupIndicator);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.mTxtItemName.setText(getGroup(groupPosition).name);

        // The arrow is chosen on every bind because a recycled group view may still carry the
        // other state.
        if (isExpanded){
            groupHolder.imgGroupIndicator.setBackgroundResource(R.drawable.arrow_opened);
        }
        else{
            groupHolder.imgGroupIndicator.setBackgroundResource(R.drawable.arrow_closed);
        }

        return convertView;
    }


	/**
	 * Caches the child row's views so findViewById runs only when a row is first inflated.
	 */
	static class ChildViewHolder {
		EditText mTxtQuantity, mEditAddProductPerKg;
		TextView mTxtAddProductAmount, mTxtGrams;
		ImageView imgDelete;
		ImageView imgProduct;

	}

	static class GroupViewHolder {
		TextView mTxtItemName;
		ImageView imgGroupIndicator;
		ExpandableListView expandableListView;

	}

}
