/*
 * Dialog activity that offers to buy the feature named in the "feature" intent extra, one of two
 * unlimited-favourites SKUs. The title and message are chosen for that SKU. The upgrade button
 * starts an in-app purchase of it through BillingManager and closes the dialog, while "No thanks"
 * only closes it. The billing manager is disconnected in onDestroy.
 */
package info.nornevik.core.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import info.nornevik.core.R;
import info.nornevik.core.util.BillingListener;
import info.nornevik.core.util.BillingManager;

import java.util.List;

public class UpgradeDialogActivity extends AppCompatActivity implements BillingListener
{
	private BillingManager billingManager;

	/**
	 * Required by BillingListener; this screen takes no action on purchase updates or on billing
	 * becoming ready.
	 */
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases)
	{

	}

	@Override
	public void onBillingReady()
	{

	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		billingManager = new BillingManager(this, this);
		setContentView(R.layout.activity_upgrade_dialog);
		final TextView messageView = (TextView) findViewById(R.id.upgrade_message);
		final String feature = getIntent().getStringExtra("feature");

		// With any other feature, or none, the layout's own title and message stay, and the
		// upgrade button only closes the dialog.
		if ("sku_unlimited_favourite_routes".equals(feature))
		{
			setTitle(getString(R.string.feature_add_unlimited_routes));
			messageView.setText(getString(R.string.feature_add_unlimited_routes_message));
		}
		else if ("sku_unlimited_favourite_stops".equals(feature))
		{
			setTitle(getString(R.string.feature_add_unlimited_stops));
			messageView.setText(getString(R.string.feature_add_unlimited_stops_message));
		}

		Button button = (Button) findViewById(R.id.no_thanks_button);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		button = (Button) findViewById(R.id.upgrade_button);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if ("sku_unlimited_favourite_routes".equals(feature))
					billingManager.launchPurchase("sku_unlimited_favourite_routes", "inapp");
				else if ("sku_unlimited_favourite_stops".equals(feature))
					billingManager.launchPurchase("sku_unlimited_favourite_stops", "inapp");

				finish();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// The null check covers destruction before onCreate has assigned billingManager.
		if (billingManager != null)
		{
			billingManager.disconnect();
		}

		super.onDestroy();
	}
}
