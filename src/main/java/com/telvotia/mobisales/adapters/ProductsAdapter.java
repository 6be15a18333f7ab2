/*
 * Backs an order-building product list in which each row shows a product's name, an editable
 * quantity and price, its amount and an offer marker, and edits are written back into the
 * ProductEntity list. Three shared TextWatchers do the updating, and a row's EditText attaches one
 * only while it has focus. The matching tag field records which list position and amount label
 * that watcher serves. After each price or quantity edit the totals for tax, amount and weight are
 * recomputed and pushed to the listener when it is an AddProductFragment. DropDownAnim and
 * showSuggestion expand a free-quantity panel under a row.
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
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.fragments.AddProductFragment;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.Global;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ProductsAdapter extends BaseAdapter {
	/**
	 * Tax total cached by the last calculateTotalTax call; calculateTotalAmount adds it, so it is
	 * only current after tax has been computed.
	 */
	float TaxPrice = 0.0f;
	/**
	 * Animates a view's layout height between zero and the view's natural measured height over 200
	 * ms, growing when down is true and shrinking otherwise.
	 */
	public class DropDownAnim extends Animation {

		private final int targetHeight;

		private final View view;

		private final boolean down;

		public DropDownAnim(final View view, final int targetHeight,
				final boolean down) {
			this.view = view;

			this.down = down;

			// Measuring with UNSPECIFIED gives the view's natural height regardless of its current
			// layout height, which may already be zero.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			// The requested height is ignored; the measured height is used instead
			this.targetHeight = view.getMeasuredHeight();

			this.setDuration(200);
		}

		@Override
		protected void applyTransformation(final float interpolatedTime,
				final Transformation t) {

			int newHeight = 0;

			// With targetHeight 120 and interpolatedTime 0.25, growing gives 30 and shrinking
			// gives 90.
			if (down) {
				newHeight = (int) (targetHeight * interpolatedTime);
			} else {
				newHeight = (int) (targetHeight * (1 - interpolatedTime));
			}

			view.getLayoutParams().height = newHeight;

			// Changing the layout params alone does not resize the view, so each frame needs a new
			// layout pass.
			view.requestLayout();
		}

		@Override
		public void initialize(final int width, final int height,
				final int parentWidth, final int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Returning true tells the animation framework that the view's bounds change on every
		 * frame.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	private HashMap<Integer, Boolean> isExpanded;
	private int lastFocussedPosition = -1;
	private int lastFocussedQtyPosition = -1;
	private int lastFocussedFreePosition = -1;

	List<ProductEntity> data;
	Context mContext;
	Object mListener;
	String itemName;
	DecimalFormat format;
	private Boolean mIsRetailer = false;
	private TextWatcher quantityEditWatcher;
	private TextWatcher priceEditWatcher;
	private TextWatcher freeQtyWatcher;
	/**
	 * These point at the tag of whichever field last gained focus, and the matching watcher reads
	 * position and txt from it. Each must be set before its watcher sees typed text.
	 */
	public EditPriceTag editPriceTag;
	public EditPriceTag editQtyTag;
	public EditPriceTag freeQtyTag;

	/**
	 * Tag carried by a quantity, price or free-quantity EditText, where position is the list index
	 * the row is bound to and txt is the amount label a watcher rewrites. getView reuses a
	 * recycled field's tag object and only updates its fields, so a watcher holding it follows the
	 * row's current binding.
	 */
	class EditPriceTag {
		int position;
		TextView txt;
		boolean isPrice;
		boolean isFree = false;
	}

	public ProductsAdapter(List<ProductEntity> data, Context con,
			String itemName, Boolean isRetailer, Object listener) {

		this.data = data;
		this.mContext = con;
		this.itemName = itemName;
		this.mIsRetailer = isRetailer;
		
		isExpanded = new HashMap<Integer, Boolean>();
		mListener = listener;
		format = new DecimalFormat("#0.00");
		// Orders products by kg ascending, so weights 1.0, 0.25 and 0.5 sort to 0.25, 0.5 and 1.0.
		// Collections.sort reorders the caller's list in place.
		Comparator<ProductEntity> compar = new Comparator<ProductEntity>() {
			@Override
			public int compare(ProductEntity e1, ProductEntity e2) {

				int value1 = Float.compare(e1.kg, e2.kg);
				if (value1 == 0) {
					value1 = Float.compare(e1.kg, e2.kg);
				}
				return value1;
			}
		};
		Collections.sort(this.data, compar);
		freeQtyWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Writes the free quantity for the focused free-quantity field's row, storing zero
				// when the text is blank. Totals are not recomputed here.
				int pos = freeQtyTag.position;
				if (s.toString().trim().equals("")) {

					data.get(pos).setOfferFreeQuantity(0);

				} else {
					int freeQuantity = Integer.parseInt(s.toString());
					data.get(pos).setOfferFreeQuantity(freeQuantity);
				}

			}

		};
		priceEditWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Clearing the price zeroes only the amount; the stored price and quantity stay as
				// they were, and the label shows "0.00".
				int pos = editPriceTag.position;
				if (s.toString().trim().equals("")) {

					data.get(pos).setAmount(0);
					editPriceTag.txt
							.setText((format.format(data.get(pos).getAmount())));
					// Java evaluates arguments left to right, so calculateTotalTax refreshes
					// TaxPrice before calculateTotalAmount adds it. The same order holds for every
					// setReturnValue call in this class.
					if (mListener instanceof AddProductFragment) {
						((AddProductFragment) mListener).setReturnValue(
								calculateTotalTax(), calculateTotalAmount(),
								calculateTotalKg());
					}

				} else {
					// The typed price goes to the retailer or list price, depending on the mode,
					// and also becomes my price. Example: 12.5 × 4 gives an amount of 50.00 in the
					// "#0.00" format. A lone "." is read as "0.", which parses to 0.0.
					String price = s.toString().equals(".") ? "0." : s.toString();
					if (mIsRetailer) {
					data.get(pos).setRetailerPrice(
							Float.parseFloat(price));	
					}
					else
					{
						data.get(pos).setListprice(
								Float.parseFloat(price));
					}
					data.get(pos).setMyPrice(Float.parseFloat(price));
					float amt = data.get(pos).getMyPrice()
							* data.get(pos).getQuantiy();
					data.get(pos).setAmount(amt);
					
					if (mListener instanceof AddProductFragment) {
						((AddProductFragment) mListener).setReturnValue(
								calculateTotalTax(), calculateTotalAmount(),
								calculateTotalKg());
					}
					editPriceTag.txt
							.setText((format.format(data.get(pos).getAmount())));
				}
			}
		};
		quantityEditWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int pos = editQtyTag.position;
				// Clearing the quantity zeroes the quantity and the amount and pushes the new
				// totals to the listener.
				if (s.toString().trim().equals("")) {

					data.get(pos).setQuantiy(0);
					data.get(pos).setAmount(0);

					Log.e("ProductsAdapter", "afterTextChanged - editQtyTag:" + pos + "-"
							+ data.get(pos).getQuantiy());
					editQtyTag.txt.setText(String.valueOf(0.0));
					if (mListener instanceof AddProductFragment) {
						((AddProductFragment) mListener).setReturnValue(
								calculateTotalTax(), calculateTotalAmount(),
								calculateTotalKg());
					}

				} else {
					// The text must be a whole number for Integer.parseInt. With my price 3.2 and
					// "5" typed, the amount becomes 16.0 and the label shows "16.00".
					data.get(pos)
							.setQuantiy(Integer.parseInt(s.toString()));
					float amt = data.get(pos).getMyPrice()
							* data.get(pos).getQuantiy();
					data.get(pos).setAmount(amt);
					if (mListener instanceof AddProductFragment) {
						((AddProductFragment) mListener).setReturnValue(
								calculateTotalTax(), calculateTotalAmount(),
								calculateTotalKg());
					}
					editQtyTag.txt
							.setText((format.format(data.get(pos).getAmount())));
				}

			}
		};
		// Pushes the starting totals once the list is sorted.
		if (mListener instanceof AddProductFragment) {
			((AddProductFragment) mListener).setReturnValue(calculateTotalTax(),
					calculateTotalAmount(), calculateTotalKg());
		}
	}
	
	/**
	 * Sums the amounts of rows whose quantity is above zero, then adds TaxPrice. Amounts 50 and 30
	 * with TaxPrice 5.6 give 85.6, which goes through Global.formatFloatValue and is parsed back
	 * to a float.
	 */
	public float calculateTotalAmount() {
		float total = 0.0f;
		for (ProductEntity entiy : data) {
			if(entiy.getQuantiy()>0)
				total = total + entiy.getAmount();
		}
		return Float.valueOf(Global.formatFloatValue(total + TaxPrice));
	}

	/**
	 * For each row with a positive amount, adds amount times the rate of each of its tax ids that
	 * is found in OrderManager's tax map; ids missing from the map add nothing. An amount of 100
	 * with rates 0.05 and 0.02 adds 7.0.
	 */
	public float calculateTotalTax() {
		float totalTax = 0.0f;
		HashMap<Integer, Double> all_tax = OrderManager.getInstance()
				.getTaxMap();
		for (ProductEntity entiy : data) {
			float totalTaxPerEntity = 0;
			if (entiy.getAmount() > 0) {
				for (Object tax : entiy.get_taxes()) {
					if (all_tax.containsKey((Integer) tax)) {
						double tax_value = all_tax.get((Integer) tax).doubleValue();
						totalTaxPerEntity = (float) (totalTaxPerEntity + (entiy
								.getAmount() * tax_value));
					}
				}
				totalTax = totalTax + totalTaxPerEntity;
			}
		}
		totalTax = Float.valueOf(Global.formatFloatValue(totalTax));
		// Caching the rounded tax here is what calculateTotalAmount relies on.
		TaxPrice = totalTax;
		return totalTax;
	}

	/**
	 * Sums kg times quantity over every row, so 0.5 kg times 4 plus 0.25 kg times 2 gives 2.5.
	 */
	public float calculateTotalKg() {
		float total = 0.0f;
		for (ProductEntity entiy : data) {
			total = total + (entiy.kg * entiy.getQuantiy());
		}
		return Float.valueOf(Global.formatFloatValue(total));
	}
	
	

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ProductEntity getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		final ViewHolder holder;
		// Focus listeners are created once per inflated row view. A recycled view keeps its holder
		// and listeners, and the tags tell the listeners which position the view now shows.
		if (view == null) {

			view = LayoutInflater.from(mContext).inflate(
					R.layout.add_product_row_layout_first, null, false);
			holder = new ViewHolder();
			holder.mEditQty = ((EditText) view.findViewById(R.id.editItem));
			holder.mEditPrice = ((EditText) view
					.findViewById(R.id.txtAddProductPerKg));
			holder.mImgProduct = (ImageView) view.findViewById(R.id.imgProduct);
			holder.mTxtProductAmount = (TextView) view
					.findViewById(R.id.txtAddProductAmount);
			holder.mTxtVariants = (TextView) view.findViewById(R.id.txtGrams);
			holder.imgOfferImage = (ImageView) view
					.findViewById(R.id.imgOfferImage);
			// Text watchers are attached only while the field has focus and its row is not being
			// bound
			holder.mEditPrice
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							if (hasFocus) {
								Log.e("ProductsAdapter",
										"editPrice onFocusChange - addTextChangedListener - "
												+ position);
								holder.mEditPrice
										.addTextChangedListener(priceEditWatcher);
								// The tag is read at focus time, so a later rebind that changes
								// tag.position also redirects the watcher's writes.
								editPriceTag = (EditPriceTag) v.getTag();
							} else {
								Log.e("ProductsAdapter",
										"editPrice onFocusChange - removeTextChangedListener - "
												+ position);
								holder.mEditPrice
										.removeTextChangedListener(priceEditWatcher);
								lastFocussedPosition = -1;
							}

						}
					});
			holder.mEditQty
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							if (hasFocus) {
								Log.e("ProductsAdapter",
										"mEditQty onFocusChange - addTextChangedListener - "
												+ position);
								holder.mEditQty
										.addTextChangedListener(quantityEditWatcher);
								editQtyTag = (EditPriceTag) v.getTag();
							} else {

								Log.e("ProductsAdapter",
										"mEditQty onFocusChange - removeTextChangedListener - "
												+ position);
								holder.mEditQty
										.removeTextChangedListener(quantityEditWatcher);
								lastFocussedQtyPosition = -1;
								
							}

						}
					});
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		ProductEntity itemEntity = data.get(position);
		// If the current order already holds this product, the order's entity replaces the
		// catalogue row, so totals and watchers work on the ordered copy. My price is set only on
		// the catalogue entity, before the swap. Only the bind that swaps it in notifies, so the
		// rebind that causes does not notify again.
		ProductEntity orderedEntity = OrderManager.getInstance().getProductEntityFromCurrentOrder(itemEntity.id);
		if (this.mIsRetailer)
			itemEntity.setMyPrice(itemEntity.getRetailerPrice());
		else
			itemEntity.setMyPrice(itemEntity.getListprice());
		if (orderedEntity != null)
		{
			if (data.set(position, orderedEntity) != orderedEntity)
				notifyDataSetChanged();
			itemEntity = orderedEntity;
		}
		
		// A focused field keeps its watcher while its row is rebound, maybe to another product,
		// so the watchers come off while this row's values are set and go back on at the end.
		holder.mEditQty.removeTextChangedListener(quantityEditWatcher);
		holder.mEditPrice.removeTextChangedListener(priceEditWatcher);
		// A zero quantity leaves the field empty instead of showing 0.
		if (itemEntity.getQuantiy() == 0) {
			holder.mEditQty.setText("");
		} else {
			holder.mEditQty.setText(String.valueOf(itemEntity.getQuantiy()));
		}

		if (itemEntity.getIsOfferEnabled()) {
			holder.imgOfferImage.setVisibility(View.VISIBLE);
		} else {
			holder.imgOfferImage.setVisibility(View.GONE);

		}

		EditPriceTag tag;
		// A recycled field keeps its tag object, so the same instance is updated instead of being
		// replaced.
		if (holder.mEditPrice.getTag() == null) {
			tag = new EditPriceTag();
		} else {
			tag = (EditPriceTag) holder.mEditPrice.getTag();
		}
		tag.position = position;
		tag.isPrice = true;
		tag.txt = holder.mTxtProductAmount;
		holder.mEditPrice.setTag(tag);

		EditPriceTag qtyTag;
		if (holder.mEditQty.getTag() == null) {
			qtyTag = new EditPriceTag();
		} else {
			qtyTag = (EditPriceTag) holder.mEditQty.getTag();
		}

		qtyTag.position = position;
		qtyTag.isPrice = false;
		qtyTag.txt = holder.mTxtProductAmount;
		holder.mEditQty.setTag(qtyTag);
		
		holder.mTxtProductAmount.setText(format.format(itemEntity.getAmount()));
		holder.mTxtVariants.setText(itemEntity.getName() + "");

		// The price is shown as plain float text, so 12.5 appears as "12.5", not in the "#0.00"
		// format.
		holder.mEditPrice.setText(itemEntity.getMyPrice() + "");
		// Watchers go back on only after every setText above, so binding a row never runs them
		// against the data.
		if (holder.mEditQty.hasFocus())
			holder.mEditQty.addTextChangedListener(quantityEditWatcher);
		if (holder.mEditPrice.hasFocus())
			holder.mEditPrice.addTextChangedListener(priceEditWatcher);

		return view;
	}

	/**
	 * Adds the free-quantity panel to the container, optionally animating it open, and builds it
	 * only when the container has no children, so a later call does nothing, including any
	 * animation.
	 */
	public void showSuggestion(LinearLayout suggestionContainer,
			boolean animate, final int position, final int offerQuantity) {
		if (suggestionContainer.getChildCount() <= 0) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.add_product_row_layout_second, null);
			suggestionContainer.addView(view);
			final EditText editFreeQty = (EditText) view
					.findViewById(R.id.editItemFree);
			final TextView txtDescription = (TextView) view
					.findViewById(R.id.txtDescription);

			EditPriceTag tag;
			if (editFreeQty.getTag() == null) {
				tag = new EditPriceTag();
			} else {
				tag = (EditPriceTag) editFreeQty.getTag();
			}

			tag.position = position;

			editFreeQty.setTag(tag);

			// An offer-enabled product shows its fixed free quantity, disables editing and
			// describes the offer; otherwise the passed offerQuantity is shown and can be edited.
			if (data.get(position).isOfferEnabled) {
				editFreeQty.setText(String.valueOf(data.get(position).offerFreeQuantity)
						);
				editFreeQty.setEnabled(false);
				txtDescription.setText("Buy "
						+ data.get(position).getOfferOrderedQuantity()
						+ " and get "
						+ data.get(position).getOfferFreeQuantity()
						+ " Free on " + data.get(position).getName());
			} else {
				editFreeQty.setEnabled(true);
				txtDescription.setText("");
				editFreeQty.setText(String.valueOf(offerQuantity));

			}
			editFreeQty
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							// Mirrors the price field: the shared freeQtyWatcher is attached only
							// while this field has focus.
							if (hasFocus) {
								Log.e("ProductsAdapter",
										"editPrice onFocusChange - addTextChangedListener - "
												+ position);
								editFreeQty
										.addTextChangedListener(freeQtyWatcher);
								freeQtyTag = (EditPriceTag) v.getTag();

							} else {
								Log.e("ProductsAdapter",
										"editPrice onFocusChange - removeTextChangedListener - "
												+ position);
								editFreeQty
										.removeTextChangedListener(freeQtyWatcher);
								lastFocussedFreePosition = -1;
							}

						}
					});
			// The container is sized to its natural height first, so layout has a definite height
			// even when no animation runs.
			suggestionContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			suggestionContainer
					.getLayoutParams().height = suggestionContainer
					.getMeasuredHeight();
			if (animate) {

				// The height argument is not used; the animation measures its own target. Starting
				// from zero height lets it grow to the measured size.
				DropDownAnim anim = new DropDownAnim(suggestionContainer, 0,
						true);
				suggestionContainer.getLayoutParams().height = 0;
				suggestionContainer.startAnimation(anim);
			}
			suggestionContainer.requestLayout();
		}
	}

	/**
	 * Caches a row view's child widgets and is stored as that view's tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		EditText mEditQty;
		EditText mEditPrice;
		ImageView mImgProduct;
		ImageView imgOfferImage;
		TextView mTxtProductAmount;
		TextView mTxtVariants;

	}

	static class ChildViewHolder {
		TextView mTxtDescription;
		EditText mEditItemFree;

	}

	public interface ValueReturnListener {
		void returnValues(float tax, float totalAmount, float totalKg);
	}

}
