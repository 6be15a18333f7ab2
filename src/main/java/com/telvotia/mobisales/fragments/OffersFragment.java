/*
 * Lists stored offer products with a spinner of category names that narrows the list to one
 * category. onCreateView reads the offers and categories saved under "listOffers" and
 * "listCategoryNames" through Global.readList, builds the spinner from "All" plus the category
 * names, and attaches OffersAdapter to offersListTemp. Each spinner selection clears
 * offersListTemp and refills it from getOffersList, and SetValue updates the "Showing x of y"
 * label with the count it receives.
 */
package com.telvotia.mobisales.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.activities.MainFragmentActivity;
import com.telvotia.mobisales.adapters.OffersAdapter;
import com.telvotia.mobisales.entities.CategoryNames;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.uitility.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OffersFragment extends Fragment implements AdapterView.OnItemSelectedListener,OffersAdapter.setValueListener{
	
	private View mView;
	private ListView offersListView;
	private ImageView emptyView;
	private List<String> nameList;
	private List<CategoryNames> categNameList;
	private Spinner spinner;
	private List<ProductEntity> offersList;
	private List<ProductEntity> offersListTemp;
	private OffersAdapter offersAdapter;
	private ArrayAdapter<String> adapter;
	private TextView mTxtSelectedItem,mTxtShowing;
	/**
	 * Total shown after "of"; set from the full offer list on creation and again whenever "All" is
	 * chosen.
	 */
	private int totalOfferCount = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView=inflater.inflate(R.layout.orders_item,container,false);
		offersListTemp = new ArrayList<ProductEntity>();
		nameList=new ArrayList<String>();
		offersList = new ArrayList<ProductEntity>();
		categNameList = new ArrayList<CategoryNames>();
		offersListView=(ListView)mView.findViewById(R.id.newOrderListView);
		mTxtShowing=(TextView)mView.findViewById(R.id.txtShowing);
		mTxtSelectedItem = (TextView) mView.findViewById(R.id.txtSelectedName);
		emptyView = (ImageView) mView.findViewById(R.id.imageViewEmpty);
		emptyView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_offer));
		offersListView.setEmptyView(emptyView);
		try {
			offersList=(List<ProductEntity>)Global.readList("listOffers");
			// A missing stored list becomes an empty one, so the count and spinner still work with
			// no saved data. A list that cannot be read keeps the empty one set above.
			if(offersList==null)
				offersList = new ArrayList<ProductEntity>();
			
			categNameList=(List<CategoryNames>)Global.readList("listCategoryNames");
			
			if(categNameList==null)
				categNameList = new ArrayList<CategoryNames>();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Counts the offers before any filtering, so the label's total starts at the full list
		// size.
		setOffersListCount();
		// Category names keep categNameList's order after "All", which onItemSelected relies on to
		// map a spinner position back to a category.
		nameList.addAll(getNameList());
		
		spinner=(Spinner)mView.findViewById(R.id.spnNewOrder);
		adapter=new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text,nameList);
		spinner.setAdapter(adapter);
		
		spinner.setOnItemSelectedListener(this);
		
		setAdapter();
		
		return mView;
	}
	

	/**
	 * Creates OffersAdapter over offersListTemp on the first call and attaches it; later calls
	 * only notify it. The list stays empty until a spinner selection fills it.
	 */
	public void setAdapter()
	{
		if(offersListTemp==null)
		offersListTemp = new ArrayList<ProductEntity>();

			if(offersAdapter==null)
			{
				offersAdapter=new OffersAdapter(offersListTemp,getActivity(),this);
				offersAdapter.notifyDataSetChanged();
				offersListView.setAdapter(offersAdapter);
			}
			else
			{
				offersAdapter.notifyDataSetChanged();
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).changeTitle(
				getString(R.string.title_offers),"","");
	}
	
	public List<String> getNameList()
	{   
		List<String> list=new ArrayList<String>();
		list.add("All");
		for (CategoryNames category : categNameList) {
			list.add(category.name);
		}
		return list;
	}
	
	public void setOffersListCount() {
		totalOfferCount = offersList.size();
	}
	
	public List<ProductEntity> getOffersList(String title,int categoryId)
	{
		List<ProductEntity> list=new ArrayList<ProductEntity>();
		
		// Other entries are matched by categoryId, not by their title, and only "All" resets
		// totalOfferCount.
		if(title.equals("All"))
		{
			list.addAll(offersList);
			totalOfferCount = list.size();
		}
		else
		{
			for (ProductEntity offers : offersList) {
				if(offers.categoryId==categoryId)
				{   
					list.add(offers);
				}
		    }
		}	
		return list;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View v, int position,
			long arg3) {
		
		offersListTemp.clear();
		mTxtSelectedItem.setText(spinner.getSelectedItem().toString());
		// Spinner position 0 is "All"; categories start at position 1
		int pos;
		if(position>0)
			pos=position-1;
		else
			pos=position;
		
		// For example, position 3 reads categNameList index 2 and uses its id, while position 0
		// skips the lookup and passes 0 with the title "All".
		int categoryId = position > 0 ? categNameList.get(pos).id : 0;
		offersListTemp.addAll(getOffersList(spinner.getSelectedItem().toString(),categoryId));
		offersAdapter.notifyDataSetChanged();
	
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}


	@Override
	public void SetValue(int currentCont) {
		// For example, 5 offers in the chosen category out of 30 reads "Showing 5 of 30".
		String str = "Showing " + currentCont + " of "
				+ totalOfferCount;
		mTxtShowing.setText(str);
	}
}
