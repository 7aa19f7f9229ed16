/*
 * Turns an Apache HttpResponse into plain fields: status code, reason phrase and protocol string,
 * plus content type, length, ETag and body text for 2xx answers up to 207 that carry an entity.
 * The response constructor reads the status line first, then the entity headers, then streams the
 * body through streamToString, which decodes it as UTF-8 and closes the stream. A second
 * constructor builds a 404 result that holds only a given reason phrase. The empty constructor
 * leaves every field at its empty or zero default.
 */
package com.ixsarix.uniphone.wrappers;

import com.ixsarix.uniphone.UniPhoneLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;

public class ChttpResource
{
	private static final String	LOG_TAG				= "ChttpResource";

	private static final String	ENCODING			= "UTF-8";
	private static final String	ETAG_HEADER_NAME	= "ETag";

	private String				m_sBody				= "";
	private String				m_sContentType		= "";
	private String				m_sEtag				= "";
	private String				m_sProtocolVersion	= "";
	private String				m_sReasonPhrase		= "";

	private int					m_nContentLength	= 0;
	private int					m_nStatusCode		= 0;

	public ChttpResource()
	{

	}

	/**
	 * Marks the resource as not found (404) with the given reason phrase; body, content type, ETag
	 * and length keep their empty defaults.
	 */
	public ChttpResource( String saReasonPhrase )
	{
		m_sReasonPhrase = saReasonPhrase;
		m_nStatusCode = HttpURLConnection.HTTP_NOT_FOUND;
	}

	public ChttpResource( HttpResponse aHttpResponse )
	{
		HttpEntity entity = aHttpResponse.getEntity();
		StatusLine statusLine = aHttpResponse.getStatusLine();

		ProtocolVersion pVersion = statusLine.getProtocolVersion();

		// Joins the protocol name and the version digits with no separator, so HTTP/1.1 becomes
		// "HTTP11".
		m_sProtocolVersion = pVersion.getProtocol() + pVersion.getMajor() + pVersion.getMinor();
		m_sReasonPhrase = statusLine.getReasonPhrase();
		m_nStatusCode = statusLine.getStatusCode();

		// 2xx range up to 207 (Multi-Status)
		if (m_nStatusCode >= HttpURLConnection.HTTP_OK && m_nStatusCode <= HttpStatus.SC_MULTI_STATUS && entity != null)
		{
			// get header content type
			Header header = entity.getContentType();
			if (header != null)
			{
				m_sContentType = header.getValue();
			}

			// Narrowed from long; an entity that does not know its length reports a negative
			// number, which is kept as is.
			m_nContentLength = (int) entity.getContentLength();
			m_sEtag = parseEtagHeader( aHttpResponse );

			try
			{
				// A failure to obtain the content is logged and leaves the body empty, while the
				// status and headers set above are kept.
				m_sBody = streamToString( entity.getContent() );
			}
			catch (Exception e)
			{
				UniPhoneLog.e( LOG_TAG, e.getMessage() );
			}
		}
	}

	private String parseEtagHeader( HttpResponse aHttpResponse )
	{
		String sEtag = "";

		// Only the first ETag header counts; without one the result is an empty string.
		Header headerEtag = aHttpResponse.getFirstHeader( ETAG_HEADER_NAME );
		if (headerEtag != null)
		{
			sEtag = headerEtag.getValue();
		}

		return sEtag;
	}

	@SuppressWarnings( "deprecation" )
	private String streamToString( InputStream aInputStream )
	{
		String sReturn = "";

		if (aInputStream != null)
		{
			StringBuilder sb = new StringBuilder();
			String sLine;
			try
			{
				// build a Reader object for easy read
				BufferedReader br = new BufferedReader( new InputStreamReader( aInputStream, ENCODING ) );
				// readLine drops line terminators, so each line is rejoined with "\n": "a\r\nb"
				// becomes "a\nb\n", and a non-empty body always ends in a newline.
				while ((sLine = br.readLine()) != null)
				{
					sb.append( sLine ).append( "\n" );
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed on every path, so the entity content cannot be read a
				// second time.
				try
				{
					aInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// Text read before an exception is still returned.
			sReturn = sb.toString();
		}

		return sReturn;
	}
}
