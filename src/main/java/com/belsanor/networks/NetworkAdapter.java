package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.belsanor.AswAdListener;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.parameter.DeviceParameters;
import com.belsanor.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

// ================================================================================================
/**
 * The Network Adapter specify the minimum interface required to integrate a new ad network in<br/>
 * the Sense SDK.
 */
public abstract class NetworkAdapter
{
	// ============================================================================================
	// PUBLIC OPERATIONS
	// ============================================================================================

	/**
	 * Reserved method each Ad Network have to implement in order to work properly with the SenseSDK.
	 * <br/>
	 * This is the entry point of the library - it'll configure the Ad Network according to the available data.
	 * 
	 * @param network_activity
	 *            the current activity, may be null
	 * @param parent_application
	 *            the parent application context
	 * @param parent_attributes
	 *            some attributes used by some Ad SDK in assistance of the parent
	 */
	public abstract void start(final Activity network_activity, final Context parent_application, final AttributeSet parent_attributes);

	// ============================================================================================
	// ABSTRACT METHODS - HOOK
	// ============================================================================================

	/**
	 * Check the Ad Network SDK classes availability.<br/>
	 * <br/>
	 * Implements a class_forName(my_class_to_test) in a try - catch to classify the Ad Network as installed.
	 * 
	 * @return true if the Ad Network SDK is installed.
	 */
	protected abstract boolean isSdkAvailable();

	// ============================================================================================
	// LISTENER
	// ============================================================================================

	public static interface NetworkAdapterListener
	{
		/**
		 * Notifies the SenseSDK that the ad received event occurs. <br/>
		 * <br/>
		 * This call is on the handler thread. Should be very short to avoid be blocking.
		 * 
		 * @param network_context
		 *            the AdNetwork context @see AdNetworkContext
		 */
		public void onAdReceived(final AdNetworkContext network_context);

		/**
		 * Notifies the SenseSDK that the ad fail to load event occurs. <br/>
		 * <br/>
		 * This call is on the handler thread. Should be very short to avoid be blocking.
		 * 
		 * @param network_context
		 *            the AdNetwork context @see AdNetworkContext
		 */
		public void onAdFailedToLoad(final AdNetworkContext network_context);

		/**
		 * Notifies the SenseSDK that the Ad was clicked by the user<br/>
		 * <br/>
		 * This call is on the handler thread. Should be very short to avoid be blocking.
		 * 
		 * @param network_context
		 *            the AdNetwork context @see AdNetworkContext
		 */
		public void onAdClicked(final AdNetworkContext network_context);
	}

	// ============================================================================================
	// ATTRIBUTES
	// ============================================================================================

	protected AdNetworkContext networkContext = null;
	protected NetworkAdapterListener listener = null;

	/**
	 * Stays null until start() calls setWrappedAdView.
	 */
	protected WrappedAdView adView = null;

	// adapter class names are built as strings so the adapters are only loaded through reflection
	private static final String CLASS_ROOT = NetworkAdapter.class.getName().replace(NetworkAdapter.class.getSimpleName(), ""); //$NON-NLS-1$
	/**
	 * CLASS_ROOT is the package prefix. Removing "NetworkAdapter" from
	 * "com.belsanor.networks.NetworkAdapter" leaves "com.belsanor.networks.", so this names
	 * "com.belsanor.networks.AdMobAdapter".
	 */
	private static final String CLASS_ADMOB = CLASS_ROOT + "AdMobAdapter";
	private static final String CLASS_MILLENNIAL = CLASS_ROOT + "MillennialAdapter";
	private static final String CLASS_JUMPTAP = CLASS_ROOT + "JumpTapAdapter";
	private static final String CLASS_GREYSTRIPE = CLASS_ROOT + "GreystripeAdapter";
	private static final String CLASS_MOJIVA = CLASS_ROOT + "MojivaAdapter";
	private static final String CLASS_MDOTM = CLASS_ROOT + "MdotMAdapter";
	/**
	 * Ids listed here are left out of getInstalledNetworksIDs. A null set means none are disabled.
	 */
	private static HashSet<Integer> manuallyDisabledNetworks = null;

	// ============================================================================================
	// Getters and setters
	// ============================================================================================

	public final void setListener(NetworkAdapterListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Called by createNetworkAdapter right after instantiation, so start() can read the context.
	 */
	protected final void setSmartContext(final AdNetworkContext network_context)
	{
		this.networkContext = network_context;
	}

	/**
	 * @return the AdNetworkContext of this Adapter.
	 */
	public final AdNetworkContext getNetworkContext()
	{
		return (networkContext);
	}

	/**
	 * @return the Ad Network ID of this Adapter.
	 */
	public final int getNetworkId()
	{
		// Valid only after a context has been injected; with a null context this throws
		// NullPointerException.
		return (networkContext.getNetworkId());
	}

	protected final void setWrappedAdView(WrappedAdView new_adview)
	{
		adView = new_adview;
	}

	public final WrappedAdView getWrappedAdView()
	{
		return adView;
	}

	// ============================================================================================
	// STATIC OPERATIONS - META-DATA
	// ============================================================================================

	/**
	 * Look for each Ad Network class on the classpath and return their NetworkId.
	 * 
	 * @return the IDs of the installed Ad Networks, never null.
	 */
	public static final Set<Integer> getInstalledNetworksIDs()
	{
		final HashSet<Integer> networks_ids = new HashSet<Integer>();

		// A null disabled set is replaced by an empty one, so the checks below need no null test.
		HashSet<Integer> local_disabledNetworks = manuallyDisabledNetworks;
		if (local_disabledNetworks == null)
		{
			local_disabledNetworks = new HashSet<Integer>();
		}

		// --- ADDIENCE ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_ADDIENCE) == false)
		{
			// Addience is added without an install probe; its adapter class is referenced directly
			// in getNetworkAdapterClassname.
			networks_ids.add(AswAdListener.NETWORK_ADDIENCE);
		}

		// --- ADMOB (GOOGLE) ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_ADMOB) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_ADMOB) == true)
			{
				networks_ids.add(AswAdListener.NETWORK_ADMOB);
			}
		}

		// --- MILLENNIAL ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_MILLENNIAL) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_MILLENNIAL) == true)
			{
				// Millennial, JumpTap and MdotM also need a device ID to be listed.
				if (DeviceParameters.isDeviceIDAvailable() == true)
				{
					networks_ids.add(AswAdListener.NETWORK_MILLENNIAL);
				}
			}
		}

		// --- JUMPTAP ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_JUMPTAP) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_JUMPTAP) == true)
			{
				if (DeviceParameters.isDeviceIDAvailable() == true)
				{
					networks_ids.add(AswAdListener.NETWORK_JUMPTAP);
				}
			}
		}

		// --- GREYSTRIPE ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_GREYSTRIPE) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_GREYSTRIPE) == true)
			{
				networks_ids.add(AswAdListener.NETWORK_GREYSTRIPE);
			}
		}

		// --- MOJIVA ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_MOJIVA) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_MOJIVA) == true)
			{
				networks_ids.add(AswAdListener.NETWORK_MOJIVA);
			}
		}
		
		// --- MDOTM ---
		if (local_disabledNetworks.contains(AswAdListener.NETWORK_MDOTM) == false)
		{
			if (isNetworkAdapterInstalled(AswAdListener.NETWORK_MDOTM) == true)
			{
				if (DeviceParameters.isDeviceIDAvailable() == true)
				{
					networks_ids.add(AswAdListener.NETWORK_MDOTM);
				}
			}
		}

		return (networks_ids);
	}

	/**
	 * Allow the runtime check of the Ad Network SDK.<br/>
	 * 
	 * @return true if the Ad Network is present in the classpath, false otherwise.
	 */
	public static final boolean isNetworkAdapterInstalled(final int network_id)
			throws UnknownNetworkAdapterException
	{
		try
		{
			// The "TEST" key only serves to build a throwaway adapter whose SDK is probed. An
			// unknown id throws UnknownNetworkAdapterException out of this method.
			final AdNetworkContext stubcontext = new AdNetworkContext(network_id, "TEST");
			final NetworkAdapter adapter = createNetworkAdapter(stubcontext);
			if (adapter != null)
			{
				return (adapter.isSdkAvailable());
			}
		}
		catch (NetworkAdapterInitializationException e)
		{
		}
		// Reached when the adapter class is not found (null adapter) or its creation failed.
		return (false);
	}

	/**
	 * Two step of creation, with the proper class loading and injection of the AdNetworkContext.
	 * 
	 * @param network_context
	 *            @see AdNetworkContext.
	 * @return the NetworkAdapter instantiate through reflection and with the proper NetworkContext (injected).
	 * @throws UnknownNetworkAdapterException
	 * @throws NetworkAdapterInitializationException
	 */
	public static final NetworkAdapter createNetworkAdapter(final AdNetworkContext network_context)
			throws UnknownNetworkAdapterException, NetworkAdapterInitializationException
	{
		NetworkAdapter adnetwork = null;
		// An unknown id throws here, before any class loading.
		final String adnetwork_classname = getNetworkAdapterClassname(network_context);
		adnetwork = createNetworkAdapterFromClassname(adnetwork_classname);
		// A null adapter means its class is not on the classpath, so there is nothing to inject
		// the context into.
		if (adnetwork != null)
		{
			adnetwork.setSmartContext(network_context);
		}
		return (adnetwork);
	}

	private static final String getNetworkAdapterClassname(final AdNetworkContext network_context)
			throws UnknownNetworkAdapterException
	{
		String adnetwork_classname = null;
		// These ids must stay in step with getNetworkName and getInstalledNetworksIDs.
		switch (network_context.getNetworkId())
		{
			case AswAdListener.NETWORK_ADDIENCE:
				adnetwork_classname = AddienceAdapter.class.getName();
				break;
			case AswAdListener.NETWORK_ADMOB:
				adnetwork_classname = CLASS_ADMOB;
				break;
			case AswAdListener.NETWORK_MILLENNIAL:
				adnetwork_classname = CLASS_MILLENNIAL;
				break;
			case AswAdListener.NETWORK_JUMPTAP:
				adnetwork_classname = CLASS_JUMPTAP;
				break;
			case AswAdListener.NETWORK_GREYSTRIPE:
				adnetwork_classname = CLASS_GREYSTRIPE;
				break;
			case AswAdListener.NETWORK_MOJIVA:
				adnetwork_classname = CLASS_MOJIVA;
				break;
			case AswAdListener.NETWORK_MDOTM:
				adnetwork_classname = CLASS_MDOTM;
				break;
			default:
				throw (new UnknownNetworkAdapterException(String.valueOf(network_context.getNetworkId())));
		}
		return (adnetwork_classname);
	}

	private static final NetworkAdapter createNetworkAdapterFromClassname(final String adnetwork_classname)
			throws NetworkAdapterInitializationException
	{
		try
		{
			// A missing class yields null. Any other failure becomes
			// NetworkAdapterInitializationException, including an exception from the constructor
			// or a class that is not a NetworkAdapter.
			Class<?> adnetwork_class = Class.forName(adnetwork_classname);
			return ((NetworkAdapter) (adnetwork_class.newInstance()));
		}
		catch (ClassNotFoundException e)
		{
			return (null);
		}
		catch (Exception e)
		{
			throw (new NetworkAdapterInitializationException("Error creating ad network adapter '" + adnetwork_classname + "'", e));
		}
	}

	/**
	 * Return the advertising network name.
	 * 
	 * @param network_id
	 *            the sense sdk advertising network identifier.
	 * @return the Ad Network name.
	 * @throws UnknownNetworkAdapterException
	 *             if the network identifier is unknown
	 */
	public static final String getNetworkName(final int network_id)
			throws UnknownNetworkAdapterException
	{
		// Same id set as getNetworkAdapterClassname; the case order does not matter.
		switch (network_id)
		{
			case AswAdListener.NETWORK_ADDIENCE:
				return ("Addience");
			case AswAdListener.NETWORK_ADMOB:
				return ("Google AdMob");
			case AswAdListener.NETWORK_MILLENNIAL:
				return ("Millennial");
			case AswAdListener.NETWORK_JUMPTAP:
				return ("JumpTap");
			case AswAdListener.NETWORK_MOJIVA:
				return ("Mojiva");
			case AswAdListener.NETWORK_GREYSTRIPE:
				return ("Greystripe");
			case AswAdListener.NETWORK_MDOTM:
				return ("MdotM");
			default:
				throw (new UnknownNetworkAdapterException("Network ID '" + network_id + "'"));
		}
	}

	// ============================================================================================
	// STANDARD WRAPPED AD VIEW
	// ============================================================================================

	/**
	 * The standard implementation of the WrappedAdView.
	 */
	public final class StdWrappedAdView
			extends WrappedAdView
	{
		/**
		 * As an inner class, each wrapper keeps a reference to the adapter that created it.
		 */
		protected StdWrappedAdView(final View arg_view)
		{
			super(arg_view);
		}
	}

	// ============================================================================================
	// AN ABSTRACT CLASS TO ENHANCE THE AD CONTROL
	// ============================================================================================

	/**
	 * The Abstract Wrapped AdView help the SDK to manage the AdView behaviour related to the lifecycle of the parent container activity.
	 */
	public abstract class WrappedAdView
	{
		private final View adView;

		/**
		 * Protected constructor to prevent instantiation - use a subclass of the WrappedAdView
		 * 
		 * @param arg_view
		 */
		protected WrappedAdView(final View arg_view)
		{
			adView = arg_view;
		}

		/**
		 * @return the wrapped View.
		 */
		public final View getAdView()
		{
			return (adView);
		}

		/**
		 * The reference to the AdView has become activated because its parent activity is visible (partially or totally).
		 */
		public void onAdViewShown()
		{
		}
	}

	// ============================================================================================
	// HOOK FOR THE DYNAMIC UPDATE
	// ============================================================================================
	
	protected static final int	MSGWHAT_ONADRECEIVED		= 10;
	/**
	 * The what codes must stay distinct; handleMessage ignores any other value.
	 */
	protected static final int	MSGWHAT_ONADFAILEDTOLOAD	= 20;
	protected static final int	MSGWHAT_ONADCLICK			= 30;
	
	/**
	 * The handler is created with the adapter, so it binds to the Looper of the constructing
	 * thread, and every listener call runs there. On a thread without a Looper this throws, so
	 * creation fails and isNetworkAdapterInstalled reports false.
	 */
	private final Handler		mainThreadHandler			= new Handler()
															{
																@Override
																public final void handleMessage(final Message msg)
																{
																	switch (msg.what)
																	{
																		case MSGWHAT_ONADRECEIVED:
																		{
																			// Events that arrive while no listener is set are
																			// dropped.
																			if (listener != null)
																			{
																				try
																				{
																					final AdNetworkContext smart_context = (AdNetworkContext) msg.obj;
																					// Only this event drops a null context; the failure
																					// and click events pass null on to the listener.
																					if (smart_context != null)
																					{
																						listener.onAdReceived(smart_context);
																					}
																				}
																				catch (ClassCastException ignore)
																				{
																					LogUtil.warn("com.belsanor", getClass(), "handleMessage",
																							"Error casting smart context [onAdReceived]", ignore);
																				}
																			}
																			break;
																		}
																		case MSGWHAT_ONADFAILEDTOLOAD:
																		{
																			if (listener != null)
																			{
																				try
																				{
																					final AdNetworkContext smart_context = (AdNetworkContext) msg.obj;
																					listener.onAdFailedToLoad(smart_context);
																				}
																				catch (ClassCastException ignore)
																				{
																					LogUtil.warn("com.belsanor", getClass(), "handleMessage",
																							"Error casting smart context [onAdFailedToLoad]", ignore);
																				}
																			}
																			break;
																		}
																		case MSGWHAT_ONADCLICK:
																		{
																			if (listener != null)
																			{
																				try
																				{
																					final AdNetworkContext smart_context = (AdNetworkContext) msg.obj;
																					listener.onAdClicked(smart_context);
																				}
																				catch (ClassCastException ignore)
																				{
																					LogUtil.warn("com.belsanor", getClass(), "handleMessage",
																							"Error casting smart context [onAdClicked]", ignore);
																				}
																			}
																			break;
																		}
																	}
																}
															};

	protected final void dispatchOnAdReceived(final AdNetworkContext smart_context)
	{
		// May be called from any thread. The listener is invoked later on the handler thread, in
		// the order the events were sent.
		mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADRECEIVED, smart_context));
	}

	protected final void dispatchOnAdFailedToLoad(final AdNetworkContext smart_context)
	{
		mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADFAILEDTOLOAD, smart_context));
	}

	protected final void dispatchOnAdClicked(final AdNetworkContext smart_context)
	{
		mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADCLICK, smart_context));
	}
}
// ================================================================================================
