package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: a product of the store's listing.
 */
public class Product
{
	private final String mIdentifier;
	private final String mTitle;
	private final float mPrice;

	public Product(String identifier, String title, float price)
	{
		mIdentifier = identifier;
		mTitle = title;
		mPrice = price;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public float getPrice()
	{
		return mPrice;
	}
}
