package com.norridex.de.passaros.offline.bara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; the client reads the service itself through
 * serviceReference.get(). A weak reference, so a client that keeps the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
