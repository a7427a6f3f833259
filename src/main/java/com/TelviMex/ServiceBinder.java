package com.TelviMex;

import android.os.Binder;

/** The Binder a service returns from onBind: it hands the service itself to a bound client. */
public class ServiceBinder<S> extends Binder
{
	private final S service;

	public ServiceBinder(S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return service;
	}
}
