/*
 * A custom LinearLayout that shows one product's price details and fetches extra data for it from
 * the server. It inflates its layout into itself when built. The caller supplies a Price and the
 * UPC flag through the setters, then calls configure(). configure() fills the static fields and
 * starts two SSRequests: one for the product description and one for a price forecast. Each
 * request's finish listener fills its own part of the layout. close() closes whichever requests
 * are still held.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.PricePrediction;
import com.weldevex.shoppingscout.model.ProductDetails;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Locale;

public class ProductDetailView extends LinearLayout {
	private Price price;
	private SSDatabaseHelper helper;

	/**
	 * Both requests are kept so that a repeated configure() can close the earlier one before
	 * replacing it, and so that close() can reach them.
	 */
	private SSRequest detailsRequest, predictionRequest;

	private TextView tvDescription;
	private ProgressBar progressBar;
	private View layoutPredition;
	private PricePredictionView viewPrediction;
	private TextView tvEstimatedRange, tvLocalRange, tvLocalAverage;
	/**
	 * Defaults to false, so the UPC row stays hidden unless the flag is set before configure()
	 * runs.
	 */
	private boolean showUpc=false;
	private OnClickListener updateClickListener;

	public ProductDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProductDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ProductDetailView(Context context) {
		super(context);
		init();
	}
	private void init(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with this view as its root, so its children can be found from
		// this view. Field lookups happen later, in configure().
		inflater.inflate(R.layout.view_product_detail, this);
	}
	
	public Price getPrice() {
		return price;
	}
	public void setPrice(Price price) {
		this.price = price;
	}
	public SSDatabaseHelper getHelper() {
		return helper;
	}
	public void setHelper(SSDatabaseHelper helper) {
		this.helper = helper;
	}
	public boolean isShowUpc() {
		return showUpc;
	}
	public void setShowUpc(boolean showUpc) {
		this.showUpc = showUpc;
	}
	
	public void close(){
		// These fields stay null if configure() never ran or ran with a null price, so the checks
		// let close() be called at any time.
		if(detailsRequest!=null){
			detailsRequest.close();
		}
		if(predictionRequest!=null){
			predictionRequest.close();
		}
	}

	public OnClickListener getUpdateClickListener() {
		return updateClickListener;
	}
	public void setUpdateClickListener(OnClickListener updateClickListener) {
		this.updateClickListener = updateClickListener;
	}
	/**
	 * Reads the price and UPC flag, so the setters must be called first. With a null price, only
	 * the lookups, the prediction hiding and the extended-size visibility run.
	 */
	public void configure(){
		View view = this;
		ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		TextView tvPriceLowest1 = (TextView) view.findViewById(R.id.tv_price_lowest1);
		TextView tvPriceLowest2 = (TextView) view.findViewById(R.id.tv_price_lowest2);
		TextView tvInStock = (TextView) view.findViewById(R.id.tv_instock);
		TextView tvNote = (TextView) view.findViewById(R.id.tv_note);
		LinearLayout layoutPrice = (LinearLayout) view.findViewById(R.id.layout_price);
		LinearLayout layoutUpdate = (LinearLayout) view.findViewById(R.id.layout_update);
		
		tvDescription = (TextView) view.findViewById(R.id.tv_description);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		layoutPredition = view.findViewById(R.id.layout_prediction);
		// The forecast block is hidden until a forecast response arrives with a non-null body.
		layoutPredition.setVisibility(View.GONE);
		
		viewPrediction = (PricePredictionView) view.findViewById(R.id.view_prediction);
		tvEstimatedRange = (TextView) view.findViewById(R.id.tv_estimated_range);
		tvLocalAverage = (TextView) view.findViewById(R.id.tv_local_average);
		tvLocalRange = (TextView) view.findViewById(R.id.tv_local_range);

		LinearLayout layoutExtendedSize = (LinearLayout) view.findViewById(R.id.layout_extended_size);
		TextView tvExtendedSize = (TextView) view.findViewById(R.id.tv_extended_size);
		LinearLayout layoutUpc = (LinearLayout) view.findViewById(R.id.layout_upc);
		TextView tvUpc = (TextView) view.findViewById(R.id.tv_upc);
		if(price!=null){
			price.displayImage(ivImage);
			tvName.setText(price.getProductName().toUpperCase());

			layoutPrice.setVisibility(View.VISIBLE);
			
			// One listener serves both the price and update layouts. It passes this whole view,
			// not the tapped child, to updateClickListener. It does nothing while no listener is
			// set.
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(updateClickListener!=null){
						updateClickListener.onClick(ProductDetailView.this);
					}
				}
			};
			layoutPrice.setOnClickListener(clickListener);
			layoutUpdate.setOnClickListener(clickListener);
			// A positive lowest price shows the price block; zero or below swaps in the update
			// prompt instead. This overrides the VISIBLE set a few lines above.
			if(price.getLowestPrice()>0){
				layoutPrice.setVisibility(View.VISIBLE);
				layoutUpdate.setVisibility(View.GONE);
				
			}else{
				layoutPrice.setVisibility(View.GONE);
				layoutUpdate.setVisibility(View.VISIBLE);
			}

			// The dollar and cent texts are filled even when the price block has just been hidden.
			tvPriceLowest1.setText(MyUtils.getDollarsFromPrice(price.getLowestPrice()));
			tvPriceLowest2.setText(MyUtils.getCentsFromPrice(price.getLowestPrice()));
			tvInStock.setText(price.getStockText());
			
			tvNote.setVisibility(View.VISIBLE);
			// Locale.US fixes the number format. For example, a count of 12 and an age of 3 give
			// "12 prices collected." followed by "Prices recorded 3 days ago" on a second line.
			tvNote.setText(String.format(Locale.US, "%d prices collected.\nPrices recorded %s days ago", price.getMarketPriceCount(), price.getImportAge()));
			tvExtendedSize.setText(price.getExtendedSize());
			// The UPC is shown only when the flag is on and the UPC is non-null and non-empty. It
			// is made selectable so the text can be copied.
			if(isShowUpc() && price.getUpc()!=null && price.getUpc().length()>0){
				tvUpc.setTextIsSelectable(true);
				tvUpc.setText(price.getUpc());
				layoutUpc.setVisibility(View.VISIBLE);
			}else{
				layoutUpc.setVisibility(View.GONE);
			}
			
			// Both loaders dereference price, which is why they only run inside the non-null
			// branch.
			loadDescription();
			loadPrediction();
		}
		// A blank extended size, for example "  " after trim, hides the whole row. This check also
		// runs for a null price, using whatever text the layout already holds.
		if(tvExtendedSize.getText().toString().trim().length()==0){
			layoutExtendedSize.setVisibility(View.GONE);
		}else{
			layoutExtendedSize.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Requests details by the UPC family id and parses the reply as ProductDetails. The progress
	 * bar is hidden only on an OK response, so it keeps spinning after a failure. If the reply has
	 * no detail text, the product name is shown instead.
	 */
	private void loadDescription(){
		if(detailsRequest!=null){
			detailsRequest.close();
		}
		detailsRequest = new SSRequest(String.format("v2/products/%d/details", price.getUpcFamilyId()));
		detailsRequest.setObjectTypeReference(new TypeReference<ProductDetails>(){});
		detailsRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

			@Override
			public void onFinish(SSRequest aRequest, String responseString,
					Object responseObject) {
				if(aRequest.isOk()){
					ProductDetails details = (ProductDetails)responseObject;
					progressBar.setVisibility(View.GONE);
					if(details!=null && details.getProductDetails()!=null){
						tvDescription.setText(details.getProductDetails());
					}else{
						tvDescription.setText(price.getProductName());
					}
				}
			}
		});
		detailsRequest.setLogEnabled(false);
		detailsRequest.exec();
	}

	/**
	 * Asks for a forecast by price family and store and parses it as PricePrediction. Nothing
	 * changes on a failed response or an empty body.
	 */
	private void loadPrediction(){
		if(predictionRequest!=null){
			predictionRequest.close();
		}
		predictionRequest = new SSRequest("v2/price/forecast/priceFamily");
		predictionRequest.addParam("priceFamilyId", price.getPriceFamilyId());
		long storeId = price.getStoreId();
		// The loaded store entity's id wins over the plain storeId kept on the price.
		if(price.getStore()!=null){
			storeId = price.getStore().getId();
		}
		predictionRequest.addParam("storeId", storeId);
		predictionRequest.setObjectTypeReference(new TypeReference<PricePrediction>(){});
		predictionRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

			@Override
			public void onFinish(SSRequest aRequest, String responseString,
					Object responseObject) {
				if(aRequest.isOk()){
					PricePrediction pricePrediction = (PricePrediction)responseObject;
					if(pricePrediction!=null){
						layoutPredition.setVisibility(View.VISIBLE);
						viewPrediction.setPricePrediction(pricePrediction);
						
						tvEstimatedRange.setText(String.format(Locale.US, "Estimated Range\n$%.2f - $%.2f", pricePrediction.getEstimatedPriceMin(), pricePrediction.getEstimatedPriceMax()));
						// Orange is the default. It turns green only when regional data exists and
						// the estimated price is below the regional average, for example 2.49
						// against 2.99.
						tvEstimatedRange.setBackgroundResource(R.drawable.prediction_bg_orange);
						if(pricePrediction.getRegional()!=null){
							tvLocalRange.setVisibility(View.VISIBLE);
							tvLocalRange.setText(String.format(Locale.US, "Local Range\n$%.2f - $%.2f", pricePrediction.getRegional().getEstimatedRegionalPriceMin(), pricePrediction.getRegional().getEstimatedRegionalPriceMax()));
							tvLocalAverage.setVisibility(View.VISIBLE);
							tvLocalAverage.setText(String.format(Locale.US, "Local Average\n$%.2f", pricePrediction.getRegional().getEstimatedRegionalPrice()));
							if(pricePrediction.getEstimatedPrice()<pricePrediction.getRegional().getEstimatedRegionalPrice()){
								tvEstimatedRange.setBackgroundResource(R.drawable.prediction_bg_green);
							}
						}else{
							// INVISIBLE rather than GONE keeps the space of the local fields, so
							// the estimated range stays in place.
							tvLocalRange.setVisibility(View.INVISIBLE);
							tvLocalAverage.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
		predictionRequest.setLogEnabled(true);
		predictionRequest.exec();
	}

}
