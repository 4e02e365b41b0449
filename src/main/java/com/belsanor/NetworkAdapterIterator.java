package com.belsanor;

import com.belsanor.api.AdNetworkContext;
import com.belsanor.networks.NetworkAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates, possibly several times over, through a list of ad network contexts and
 * creates a network adapter for each of them.
 * 
 */
public final class NetworkAdapterIterator implements Iterator<NetworkAdapter> {
	
	private final ArrayList<AdNetworkContext> smartContexts;
	/**
	 * Counts the extra passes after the first. With 3 contexts and numIterations 1, next() yields
	 * 6 adapters (indices 0,1,2,0,1,2). Zero or a negative value gives a single pass.
	 */
	private int remainingIterations;
	/**
	 * Stays at -1 until the first next(); currentNetworkId depends on it being at least 0.
	 */
	private int index = -1;
	
	/**
	 * Construct a new network adapter iterator
	 * @param adNetworks
	 * @param numIterations
	 * @throws NullPointerException
	 */
	public NetworkAdapterIterator(final Collection<AdNetworkContext> adNetworks, final int numIterations) {
		if (adNetworks == null)
			throw new NullPointerException();
		
		if (adNetworks.size() == 0) {
			// An empty collection is stored as null, so hasNext() is false and size() returns 0.
			smartContexts = null;
		} else {
			smartContexts = new ArrayList<AdNetworkContext>(adNetworks.size());
			// Copied so that later changes to the caller's collection do not affect the iteration.
			for (AdNetworkContext smartContext:adNetworks)
				smartContexts.add(smartContext);
		}
		remainingIterations = numIterations;
	}
	
	/* 
	 * @see java.util.Iterator#hasNext()
	 * 
	 */
	@Override
	public final boolean hasNext() {
		if (smartContexts == null || smartContexts.size() == 0)
			return false;
		
		if (index + 1 >= smartContexts.size()) {
			if (remainingIterations <= 0)
				return false;
		}
		
		return true;
	}

	/* 
	 * @see java.util.Iterator#next()
	 * 
	 */
	@Override
	public final NetworkAdapter next() throws NoSuchElementException {
		if (!hasNext())
			throw new NoSuchElementException();
		
		index++;
		if (index >= smartContexts.size()) {
			index = 0;
			remainingIterations--;
		}
		
		AdNetworkContext smartContext = smartContexts.get(index);
		
		try {
			return NetworkAdapter.createNetworkAdapter(smartContext);
		} catch (Exception x) {
			// A context whose adapter cannot be created is skipped in favour of the next one. Null
			// is returned only when none is left, and AswAdLayout treats that as a failure.
			if (hasNext())
				return next();
			else return null;
		}
	}

	
	/**
	 * Returns the maximum number of ad contexts in a single iteration
	 * @return the number of ad contexts
	 */
	public final int size() {
		if (smartContexts == null)
			return 0;
		return smartContexts.size();
	}
	

	/**
	 * Gets the network id of the context at the current position, i.e. the one last
	 * returned by next. Useful to get the network id in asynchronous events.
	 * @return the network id
	 * @throws NoSuchElementException
	 */
	public final int currentNetworkId() throws NoSuchElementException {
		if (smartContexts == null || smartContexts.size() == 0)
			throw new NoSuchElementException();
		
		// Before the first next(), index is -1 and get throws IndexOutOfBoundsException.
		return smartContexts.get(index).getNetworkId();
	}
	
	
	/* 
	 * @see java.util.Iterator#remove()
	 * 
	 */
	@Override
	public final void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
		
	}
	
}
