/*
 * Starts a purchase of one of the PID products. setPrice resets result, starts BillingService,
 * installs the activity's transaction handler, then posts message 1 with the product ID to
 * ArmActivity.mHandler. Callers poll isDone and checkCharge, and result is written elsewhere, with
 * 1 meaning charged. init must run before setPrice, which uses activity.
 */
package velnerel.game.Taxi.GG;

import android.content.Intent;
import android.os.Message;

import velnerel.lib.G;

public class MarketBilling 
{
	private static final String TAG = "***Billing***";
		
	// Price PID 
	public static final String[] PID = { "taxi_2012_01" ,"taxi_2012_02" ,"taxi_2012_03" ,"taxi_2012_04" ,"taxi_2012_05" };
	
	/**
	 * -1 means pending; isDone treats any value of 0 or more as finished and stops the billing
	 * service on every such call.
	 */
	static int result = -1;
	static ArmActivity activity;
	
	public static boolean isDone()
	{
		if (result>=0)
		{
			BillingHelper.stopService();
			return true;
		}
		return false;
	}
	
	public static void init(ArmActivity activity1)
	{
		activity = activity1;
	}
	
	public static void setPrice(int index)
	{
		result = -1;
		
		final Intent startIntent = new Intent(G.mC, BillingService.class);
		activity.startService(startIntent);

		try 
		{
			Thread.sleep(300);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		BillingHelper.setCompletedHandler(activity.mTransactionHandler);
		try 
		{
			Thread.sleep(300);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		// index must be 0 to 4 because PID has five entries.
		ArmActivity.mHandler.sendMessage(Message.obtain(ArmActivity.mHandler, 1, PID[index]));
	}

	public boolean doNetwork()
	{
		return true;
	}
	
	public static boolean checkCharge()
	{
		return	result == 1;
	}

	public void disconnect()
	{
	}

}
