/*
 * Sends an HTTP request to a remote server and returns a 200 reply body parsed as a JSON object.
 * The parameters in a JSON object are URL-encoded into one string by getParams. That string is
 * appended to the URL for GET and DELETE and written as the body for POST. The Authorization
 * header carries either an OAuth access token that OAuthUtilLite gets for the given refresh token,
 * or a signature from SecurityUtil.sign(). Each failure, a non-200 status included, is logged and
 * turned into an EARException with a code, and the request is made only while
 * OAuthUtilLite.getEARDomain() is non-null.
 */
package com.zoho.ear.agent.util;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler
{
	 final static Logger LOGGER = Logger.getLogger(HttpHandler.class.getName());

	/**
	 * Returns JSON only for HTTP 200; 503 throws E001_3, 504 throws E001_2, and any other status
	 * throws E001_4. With no EAR domain it throws E000_3 without contacting anything.
	 */
	public static JSONObject getHTTPResponse(String url, JSONObject params, String method, boolean oAuth,String refreshToken) throws EARException
	{
		DataOutputStream wr = null;
		JSONObject responseJson = null;
		// The log lines use this copy, taken before query parameters are appended, so parameter
		// values never appear in the logs.
		String displayurl = url;
		if(OAuthUtilLite.getEARDomain() != null)
		{
			try
			{
				String urlParameters = getParams(params);

				LOGGER.log(Level.INFO, "::::Contacting Remote Server({0})::::::",displayurl);

				// Only GET and DELETE put the parameters in the URL and only POST sends them as a
				// body, so any other method sends them nowhere.
				if ("GET".equals(method) || "DELETE".equals(method))
					url = url + "?" + urlParameters;

				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod(method);
				
				con.setConnectTimeout(AgentConfiguration.connectionTimeOut);
				con.setReadTimeout(AgentConfiguration.readTimeOut);

				// oAuth chooses between a token-based header and a signed SystemAuth header; a
				// signing failure becomes E001_28 instead of a request sent without the header.
				if(oAuth)
					con.addRequestProperty("Authorization", "Zoho-oauthtoken " + OAuthUtilLite.getAccessToken(refreshToken));
				else {
					try {
						con.addRequestProperty("Authorization", "SystemAuth " + SecurityUtil.sign());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"::::Exception while generating ISC signature::::");
						throw new EARException("E001_28");
					}
				}

				// setDoOutput must be set before getOutputStream, and the body is written before
				// getResponseCode, which sends the request and reads the status.
				if ("POST".equals(method)) {
					// Send post request
					con.setDoOutput(true);
					wr = new DataOutputStream(con.getOutputStream());
					wr.writeBytes(urlParameters);
				}

				switch (con.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					//success
					LOGGER.log(Level.INFO, "Success:::Response from Remote Server({0}):::: <HTTP_OK>",displayurl);
					// Lines are joined without separators, which JSON parsing does not need; the
					// stream is decoded with the platform default charset.
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null)
						response.append(inputLine);

					in.close();

					responseJson =  new JSONObject(response.toString());	
					con.disconnect();
					break;

				case HttpURLConnection.HTTP_UNAVAILABLE:
					LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_UNAVAILABLE>",displayurl);
					throw new EARException("E001_3");

				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					LOGGER.log(Level.SEVERE, "Failure:::Response from Remote Server({0}):::: <HTTP_GATEWAY_TIMEOUT>",displayurl);
					throw new EARException("E001_2");

				default:
					LOGGER.log(Level.SEVERE, ":::Response from Remote Server({0})::: Connection returned {1} as response.",new Object[]{displayurl,con.getResponseCode()});
					throw new EARException("E001_4");
				}
			}
			catch(MalformedURLException e)
			{
				// MalformedURLException, ConnectException and ProtocolException are all
				// IOExceptions, so these catches must come before the IOException catch, which
				// takes every other I/O failure as E001_9.
				LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Invalid URL:::{1}",new Object[]{displayurl,e});
				throw new EARException(e, "E001_5");
			}
			catch(ConnectException e)
			{
				LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::KMS Server is not responding:::{1}",new Object[]{displayurl,e});
				throw new EARException(e, "E001_6");
			}
			catch(ProtocolException e)
			{
				LOGGER.log(Level.SEVERE, "::::Exception while contacting Remote Server({0})::::Protocol Exception::::{1}",new Object[]{displayurl,e});
				throw new EARException(e, "E001_7");
			}
			catch(JSONException e)
			{
				LOGGER.log(Level.SEVERE, "KMS::::JSONException while Forming url params:::",e);
				throw new EARException(e, "E001_8");
			}
			catch (IOException e)
			{
				LOGGER.log(Level.SEVERE, "::::IOException while contacting Remote Server({0}):::{1}",new Object[]{displayurl,e});
				throw new EARException(e, "E001_9");
			}
			finally
			{
				// Runs after success and failure alike; a close failure throws E001_10, and that
				// exception replaces any exception already leaving the try block.
				if(wr != null)
				{
					try {
						wr.flush();
						wr.close();
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, "KMS:::Exception while closing HTTPHandler streams::::");
						throw new EARException(e, "E001_10");
					}
				}
			}
			return responseJson;
		}
		else
		{
			throw new EARException("E000_3");
		}
	}

	/**
	 * Joins each key and value, both URL-encoded as UTF-8, as key=value pairs separated by &, in
	 * the order keys() yields. For example, {"a":"1 2","b":"x"} gives a=1+2&b=x, and an empty
	 * object gives an empty string.
	 */
	private static String getParams(JSONObject params) throws JSONException
	{
		@SuppressWarnings("unchecked")
		Iterator<String> keys = params.keys();
		StringBuilder urlParams = new StringBuilder();

		while (keys.hasNext())
		{
			String key = keys.next().toString();
			urlParams.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(params.getString(key), StandardCharsets.UTF_8)).append("&");
		}

		if(urlParams.length() > 0)
		{
			// Drops the & left after the last pair; skipped when there were no pairs.
			urlParams.deleteCharAt(urlParams.length() - 1);
		}
		return urlParams.toString();
	}

}
