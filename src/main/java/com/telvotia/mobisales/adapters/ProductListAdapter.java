/*
 * Feeds an expandable list in which each group row shows a category name with an open or closed
 * arrow, and each child row shows one product with editable price and quantity fields and a
 * computed amount. Two shared TextWatchers write edits back into the product objects. Each is
 * attached only to the field that has focus, and that field's tag says which group and child to
 * update. A name filter builds new category and product collections from the originals and swaps
 * them in, so every lookup by position reads the shown, possibly filtered, data. Binding a child
 * row also puts the product from the current order in place of the listed one when OrderManager
 * has one with the same id.
 */
package com.telvotia.mobisales.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.managers.OrderManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses the lint hint for the HashMap keyed by Integer below.
 */
@SuppressLint("UseSparseArrays")
public class ProductListAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * @uml.property  name="priceEditWatcher"
     * @uml.associationEnd
     */
    // Method used for editText price change update
    private TextWatcher priceEditWatcher;

    /**
     * @uml.property  name="quantityEditWatcher"
     * @uml.associationEnd
     */
    // Method used for editText quantity change update
    private TextWatcher quantityEditWatcher;

    /**
     * @uml.property  name="editPriceTag"
     * @uml.associationEnd
     */
    // Tag object for price editText
    public EditPriceTag editPriceTag;

    /**
     * @uml.property  name="editQtyTag"
     * @uml.associationEnd
     */
    // Tag object for quantity editText
    public EditPriceTag editQtyTag;

    // List object which holds header group information
    private List<ProductCategoryEntity> listDataHeaderOriginal;
    // List object which holds header group information for Filter Object which holds data after applying filter
    private List<ProductCategoryEntity> listDataHeader;
    // HashMap object which holds child group information
    private HashMap<ProductCategoryEntity, List<ProductEntity>> listDataChildOriginal;
    // HashMap object which holds child group information for Filter Object which holds data after applying filter
    private HashMap<ProductCategoryEntity, List<ProductEntity>> listDataChild;
    // DecimalFormat object to format float values to string
    DecimalFormat format;
    Object mListener;

    /**
     * @uml.property  name="isExpanded"
     */
    private HashMap<Integer, Boolean> isExpanded = new HashMap<Integer, Boolean>();

    /**
     * @uml.property  name="mContext"
     */
    private Context mContext;

    /**
     * Chooses whether binding copies the retailer price or the list price into myPrice, and which
     * of the two a price edit writes; it starts false.
     */
    private Boolean mIsRetailer = false;

    /**
     * Constructor for ProductListAdapter Class.
     *
     * @param context       Context Object
     * @param listDataHeader    List object which holds list of categories
     * @param listChildData    Hash Map object which holds list of products for categories
     * @param listener        Listener Object which is used to implements click methods for objects
     */

    public ProductListAdapter(Context context, List<ProductCategoryEntity> listDataHeader, HashMap<ProductCategoryEntity, List<ProductEntity>> listChildData, Object listener) {
        // The shown and original fields start as the same objects. A filter result replaces only
        // the shown ones, so each filter pass starts again from the full data.
        this.mContext = context;
        this.listDataHeader = listDataHeader;
        this.listDataHeaderOriginal = listDataHeader;
        this.listDataChild = listChildData;
        this.listDataChildOriginal = listChildData;
        this.mListener = listener;
        // At least one integer digit and exactly two decimals, e.g. 12.5f becomes "12.50" and 0.3f
        // becomes "0.30".
        format = new DecimalFormat("#0.00");

        // One watcher instance serves every price field; it is attached only while a field has
        // focus, and binding a row takes it off while it sets the row's values, so the setText
        // calls made when binding rows do not trigger it.
        priceEditWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // editPriceTag is the tag of the price field that last gained focus, so the edit
                // goes to the product in that row, read from the shown (maybe filtered) lists.
                int pos = editPriceTag.position;
                int parentId = editPriceTag.parentId;
                ProductEntity product = (ProductEntity) getChild(parentId, pos);
                String inputText = s.toString();
                // Blank or whitespace-only input zeroes the amount but leaves the stored prices as
                // they were.
                if (!inputText.trim().equals("")) {
                    // A lone "." becomes "0.", which Float.parseFloat reads as 0.0.
                    if (inputText.equals(".")) {
                        inputText = "0" + inputText;
                    }
                    // The edit is also stored in the retailer or list price because binding copies
                    // that price back into myPrice, so the edit survives a rebind.
                    if (mIsRetailer) {
                        product.setRetailerPrice(Float.parseFloat(inputText));
                    } else {
                        product.setListprice(Float.parseFloat(inputText));
                    }

                    product.setMyPrice(Float.parseFloat(inputText));
                    // Amount is unit price times quantity, e.g. 2.5 × 4 = 10.0, shown as "10.00"
                    // in the row's amount view.
                    float amt = product.getMyPrice() * product.getQuantiy();

                    product.setAmount(amt);
                    editPriceTag.txt.setText(format.format(product.getAmount()));
                } else {
                    product.setAmount(0);
                    editPriceTag.txt.setText(format.format(product.getAmount()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

        quantityEditWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // editQtyTag is the tag of the quantity field that last gained focus, so it holds
                // that row's group and child position at its latest bind.
                int pos = editQtyTag.position;
                int parentId = editQtyTag.parentId;
                ProductEntity product = (ProductEntity) getChild(parentId, pos);
                String inputText = s.toString();
                if (!inputText.trim().equals("")) {
                    product.setQuantiy(Integer.parseInt(s.toString()));
                    // For example, a price of 12.5 with a quantity of 3 gives 37.5, shown as
                    // "37.50".
                    float amt = product.getMyPrice() * product.getQuantiy();
                    product.setAmount(amt);
                    editQtyTag.txt.setText(format.format(product.getAmount()));

                } else {
                    // Clearing the field zeroes both quantity and amount; the amount text comes
                    // from String.valueOf, which gives "0.0".
                    product.setQuantiy(0);
                    product.setAmount(0);
                    editQtyTag.txt.setText(String.valueOf(0.00));
                }
                Log.e("ProductsListAdapter", "afterTextChanged - editQtyTag:" + pos + "-" + product.getQuantiy());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Positions refer to the shown lists, so after a filter they index the filtered categories
        // and products, not the originals.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child position alone, so children in different groups share ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            // Views and focus listeners are set up only when a row is first inflated; a recycled
            // row reuses them through the holder kept in the view tag.
            view = LayoutInflater.from(this.mContext).inflate(R.layout.add_product_row_layout_first, null, false);
            holder = new ViewHolder();
            holder.mEditQty = (EditText) view.findViewById(R.id.editItem);
            holder.mEditPrice = (EditText) view.findViewById(R.id.txtAddProductPerKg);
            holder.mImgProduct = (ImageView) view.findViewById(R.id.imgProduct);
            holder.mTxtProductAmount = (TextView) view.findViewById(R.id.txtAddProductAmount);
            holder.mTxtVariants = (TextView) view.findViewById(R.id.txtGrams);
            holder.imgOfferImage = (ImageView) view.findViewById(R.id.imgOfferImage);
            // Final copy so the anonymous focus listeners can reach this row's fields.
            final ViewHolder finalHolder = holder;
            holder.mEditPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Log.e("ProductsAdapter", "editPrice onFocusChange - addTextChangedListener - " + String.valueOf(mContext));
                        finalHolder.mEditPrice.addTextChangedListener(priceEditWatcher);
                        // The tag read here is the same object that binding mutates in place, so
                        // the field keeps tracking whichever position this row was last bound to.
                        editPriceTag = (EditPriceTag) v.getTag();
                    } else {
                        Log.e("ProductsAdapter", "editPrice onFocusChange - removeTextChangedListener - " + String.valueOf(mContext));
                        // Taking the watcher off on focus loss keeps later programmatic setText
                        // calls on this field from writing into a product.
                        finalHolder.mEditPrice.removeTextChangedListener(priceEditWatcher);
                    }
                }
            });
            holder.mEditQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Log.e("ProductsAdapter", "mEditQty onFocusChange - addTextChangedListener - " + String.valueOf(mContext));
                        finalHolder.mEditQty.addTextChangedListener(quantityEditWatcher);
                        editQtyTag = (EditPriceTag) v.getTag();
                    } else {
                        Log.e("ProductsAdapter", "mEditQty onFocusChange - removeTextChangedListener - " + String.valueOf(mContext));
                        finalHolder.mEditQty.removeTextChangedListener(quantityEditWatcher);
                    }
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ProductEntity itemEntity = (ProductEntity) getChild(groupPosition, childPosition);
        // The order is searched by product id; a hit replaces the listed product for this row.
        ProductEntity orderedEntity = OrderManager.getInstance().getProductEntityFromCurrentOrder(itemEntity.id);
        // This reset happens before the order swap, so on the first bind a swapped-in ordered
        // product keeps its own myPrice. On later binds getChild already returns the ordered
        // product, and its price is reset here too.
        if (mIsRetailer) {
            itemEntity.setMyPrice(itemEntity.getRetailerPrice());
        } else {
            itemEntity.setMyPrice(itemEntity.getListprice());
        }
        // Only the bind that swaps the entry in notifies, so the rebind it causes does not notify
        // again.
        if (orderedEntity != null) {
            // List.set returns the previous element, so the notify fires only when a different
            // object was replaced. Before any filter the shown list is the original list, so the
            // swap also changes the originals; after a filter only the filtered copy changes.
            if (listDataChild.get(listDataHeader.get(groupPosition)).set(childPosition, orderedEntity) != orderedEntity)
                notifyDataSetChanged();
            itemEntity = orderedEntity;
        }

        // A focused field keeps its watcher while its row is rebound, maybe to another product,
        // so the watchers come off while this row's values are set and go back on at the end.
        holder.mEditQty.removeTextChangedListener(quantityEditWatcher);
        holder.mEditPrice.removeTextChangedListener(priceEditWatcher);
        // A zero quantity shows as an empty field rather than "0".
        if (itemEntity.getQuantiy() == 0) {
            holder.mEditQty.setText("");
        } else {
            holder.mEditQty.setText(String.valueOf(itemEntity.getQuantiy()));
        }


        // The offer image appears only for products with offers enabled, and is removed from
        // layout otherwise.
        if (itemEntity.getIsOfferEnabled()) {
            holder.imgOfferImage.setVisibility(View.VISIBLE);
        } else {
            holder.imgOfferImage.setVisibility(View.GONE);
        }


        // This local hides the field of the same name; the field itself changes only in the focus
        // listener.
        EditPriceTag editPriceTag;

        // One tag object per field is created on the first bind and then updated in place. This
        // keeps any field reference taken at focus time in step with the row's current position.
        if (holder.mEditPrice.getTag() == null) {
            editPriceTag = new EditPriceTag();
        } else {
            editPriceTag = (EditPriceTag) holder.mEditPrice.getTag();
        }
        editPriceTag.position = childPosition;
        editPriceTag.isPrice = true;
        // Both tags point at the same amount view, so price and quantity edits update one display.
        editPriceTag.txt = holder.mTxtProductAmount;
        editPriceTag.parentId = groupPosition;

        holder.mEditPrice.setTag(editPriceTag);

        // Built like the price tag, with isPrice false to mark the quantity field.
        EditPriceTag editQtyTag;

        if (holder.mEditQty.getTag() == null) {
            editQtyTag = new EditPriceTag();
        } else {
            editQtyTag = (EditPriceTag) holder.mEditQty.getTag();
        }
        editQtyTag.position = childPosition;
        editQtyTag.isPrice = false;
        editQtyTag.txt = holder.mTxtProductAmount;
        editQtyTag.parentId = groupPosition;

        holder.mEditQty.setTag(editQtyTag);
        Log.e("Tag Values =-=", "group value == " + groupPosition + " Child Value == " + childPosition);

        holder.mImgProduct.setImageBitmap(itemEntity.getImage_medium());
        holder.mTxtProductAmount.setText(format.format(itemEntity.getAmount()));

        holder.mTxtVariants.setText(String.valueOf(itemEntity.getName()));
        // String.valueOf on the float gives, e.g., "12.5" rather than the two-decimal form used
        // for the amount.
        holder.mEditPrice.setText(String.valueOf(itemEntity.getMyPrice()));
        // Watchers go back on only for a field that still has focus, matching what the focus
        // listeners would have done.
        if (holder.mEditQty.hasFocus())
            holder.mEditQty.addTextChangedListener(quantityEditWatcher);
        if (holder.mEditPrice.hasFocus())
            holder.mEditPrice.addTextChangedListener(priceEditWatcher);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts products of the shown, possibly filtered, category at this position.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the category's name rather than the entity; getGroupView shows it through
        // toString.
        return this.listDataHeader.get(groupPosition).name;
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, which change when a filter drops categories.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            // Group rows use only the holder's text and indicator views.
            view = LayoutInflater.from(this.mContext).inflate(R.layout.product_row_layout, null);
            holder = new ViewHolder();
            holder.txt = (TextView) view.findViewById(R.id.txtProductName);
            holder.imgGroupIndicator = (ImageView) view.findViewById(R.id.imgGroupIndicator);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.txt.setText(getGroup(groupPosition).toString());
        // This parameter hides the field of the same name; the arrow follows the state the list
        // passes in.
        if (isExpanded) {
            holder.imgGroupIndicator.setImageResource(R.drawable.arrow_opened);
        } else {
            holder.imgGroupIndicator.setImageResource(R.drawable.arrow_closed);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions that shift when filtered data is swapped in, so they are declared
        // unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * get Filter Object to apply filter on Product Scroll as per search
     */
    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Index 0 holds the product map and index 1 the category list, matching the order
                // in which performFiltering adds them.
                ArrayList<Object> objects = (ArrayList<Object>) results.values;
                listDataChild = (HashMap<ProductCategoryEntity, List<ProductEntity>>) objects.get(0);
                listDataHeader = (List<ProductCategoryEntity>) objects.get(1);
                // Rows rebind with the new lists, which also refreshes the positions held in the
                // field tags.
                notifyDataSetChanged();
            }

            @SuppressWarnings("unused")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ProductEntity> childProductList;
                HashMap<ProductCategoryEntity, List<ProductEntity>> FilteredArrayNames = new HashMap<ProductCategoryEntity, List<ProductEntity>>();
                List<ProductCategoryEntity> filterHeaderNames = new ArrayList<ProductCategoryEntity>();
                // Matching is a case-insensitive substring test. An empty constraint matches every
                // name, so every category with at least one product comes back.
                constraint = constraint.toString().toLowerCase();
                boolean IsHeaderValid = false;
                // Reads only the originals, so narrowing the search term does not have to start
                // from the previous result.
                for (int i = 0; i < listDataHeaderOriginal.size(); i++) {
                    // A fresh list per category; for example, with "rice" a product named "Basmati
                    // Rice" is kept.
                    childProductList = new ArrayList<ProductEntity>();
                    IsHeaderValid = false;
                    for (int j = 0; j < listDataChildOriginal.get(listDataHeaderOriginal.get(i)).size(); j++) {
                        String dataNames = listDataChildOriginal.get(listDataHeaderOriginal.get(i)).get(j).name;
                        if (dataNames.toLowerCase().contains(constraint.toString())) {
                            childProductList.add(listDataChildOriginal.get(listDataHeaderOriginal.get(i)).get(j));
                            IsHeaderValid = true;
                        }
                    }
                    // Categories with no matching product are left out of both the map and the
                    // header list.
                    if (IsHeaderValid) {
                        FilteredArrayNames.put(listDataHeaderOriginal.get(i), childProductList);
                        filterHeaderNames.add(listDataHeaderOriginal.get(i));
                    }
                }
                ArrayList<Object> objects = new ArrayList<Object>();
                objects.add(FilteredArrayNames);
                objects.add(filterHeaderNames);
                // The count is the number of packed collections, which is 2, not the number of
                // matching products.
                results.count = objects.size();
                results.values = objects;
                Log.e("VALUES", results.values.toString());
                return results;
            }
        };
        return filter;
    }

    /**
     * Holder Class to hold View objects
     */
    static class ViewHolder {
        /**
         * @uml.property  name="imgGroupIndicator"
         * @uml.associationEnd
         */
        ImageView imgGroupIndicator;
        /**
         * @uml.property  name="imgOfferImage"
         * @uml.associationEnd
         */
        ImageView imgOfferImage;
        /**
         * @uml.property  name="mImgProduct"
         * @uml.associationEnd
         */
        ImageView mImgProduct;
        /**
         * @uml.property  name="txt"
         * @uml.associationEnd
         */
        TextView txt;
        /**
         * @uml.property  name="mTxtVariants"
         * @uml.associationEnd
         */
        TextView mTxtVariants;
        /**
         * @uml.property  name="mTxtProductAmount"
         * @uml.associationEnd
         */
        TextView mTxtProductAmount;
        /**
         * @uml.property  name="mEditPrice"
         * @uml.associationEnd
         */
        EditText mEditPrice;
        /**
         * @uml.property  name="mEditQty"
         * @uml.associationEnd
         */
        EditText mEditQty;
        /**
         * @uml.property  name="mlntBottomContainer"
         * @uml.associationEnd
         */
        LinearLayout mlntBottomContainer;
    }

    /**
     * Tag Class to hold Edittext and Textview object for product list scroll
     */
    // Input EditText Data Holder With TextViews

    class EditPriceTag {
        /**
         * @uml.property  name="isFree"
         */
        boolean isFree = false;
        /**
         * Set true on the price field's tag and false on the quantity field's tag.
         */
        boolean isPrice;
        /**
         * @uml.property  name="txt"
         * @uml.associationEnd
         */
        TextView txt;
        /**
         * Child position within its group in the shown lists at the row's latest bind.
         */
        int position;
        /**
         * Holds the group position that is passed to getChild together with position.
         */
        int parentId;
    }


}
