package com.belsanor;

/**
 * By adding a listener to the AswAdLayout you can stay informed about important events that occur
 * when the ad gets loaded or clicked.
 * Whenever you need to react to changes in the SENSE Ad Network, just implement the methods below
 * (also check the javadoc for each method). Then call 
 * <code>aswAdLayoutIns.setListener(AswAdListener adListener);</code>
 * 
 * @see AswAdLayout
 */
public interface AswAdListener {

	/** Constant for the Addience Ad Network (its own network) */
	public final static int NETWORK_ADDIENCE = 100;
	
	/* Ids of the supported third-party ad networks */
	public final static int NETWORK_ADMOB = 1000;
	/**
	 * Third-party ids are multiples of 1000 and stay apart from NETWORK_ADDIENCE (100).
	 * AswAdLayout passes these values unchanged to every callback, so clients can compare against
	 * these constants. Changing a value breaks listeners that switch on the old number, and adding
	 * a network needs an id that does not collide with any existing one.
	 */
	public final static int NETWORK_MILLENNIAL = 2000;
	public final static int NETWORK_JUMPTAP = 3000;
	public final static int NETWORK_GREYSTRIPE = 4000;
	public final static int NETWORK_MOJIVA = 5000;
	public final static int NETWORK_MDOTM = 6000;
	


	/**
	 * Is called when a different ad network has been chosen to load
	 * the currently displayed ad. 
	 * This does NOT mean that the ad network has actually loaded or shown
	 * an ad yet, just that another one will be tried now. If a particular
	 * ad network fails to actually load an ad, then the method 
	 * {@link #onAdFailedToLoad(int)} will be called
	 * 
	 * @param networkId the id of the network as an int constant defined in interface constants
	 */
	public void onAdNetworkSwitched(int networkId); 


	/**
	 * Is called when no ad networks are available to fill the ad space.
	 */
	public void onNoAdNetworksToSwitchTo(); 
	
	
	/**
	 * This method is called when an ad could not be loaded by the ad network.
	 * The network adapter will now try another network.
	 * 
	 * @param networkId the id of the network as an int constant defined in interface constants
	 */
	public void onAdFailedToLoad(int networkId); 

	
	/**
	 * This method is called when an ad has been successfully loaded and is ready to display
	 *
	 * @param networkId the id of the network as an int constant defined in interface constants
	 */
	public void onAdReceived(int networkId); 
	
	
	/**
	 * This method is called when the user clicks or taps on the ad
	 * 
	 * @param networkId the id of the network as an int constant defined in interface constants
	 */
	public void onAdClicked(int networkId); 
	

}
