package com.ixsarix.uniphone.wizard.provisioning;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client ChttpRequest runs the engine's requests with; its default scheme registry
 * serves both http and https.
 */
public class ChttpsClient extends DefaultHttpClient
{
	public ChttpsClient()
	{
		super();
	}
}
