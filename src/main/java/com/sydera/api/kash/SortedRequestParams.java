/*
 * RequestParams variant that keeps string fields in one ordered list. The query string, the form
 * body and the toString text used for signing all list the fields in insertion order with the same
 * UTF-8 encoding. Putting an existing key replaces its value in place instead of moving it to the
 * end. File, stream and object puts, add and remove all throw UnsupportedOperationException, so
 * only string fields can be stored.
 */
package com.sydera.api.kash;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SortedRequestParams extends RequestParams {
    /**
     * Ordered name/value list that getParamsList, getParamString, getEntity and toString all read.
     */
    protected ArrayList<BasicNameValuePair> mPairs;

    public SortedRequestParams() {
    	mPairs = new ArrayList<BasicNameValuePair>();
    }

    @Override
    protected List<BasicNameValuePair> getParamsList() {
        return mPairs;
    }
    
    @Override
    protected String getParamString() {
        return URLEncodedUtils.format(getParamsList(), "UTF-8");
    }

	@Override
	public void put(String key, String value) {
		// Linear scan for an existing key. On a match, the pair at that index is swapped for the
		// new one and keeps its position. For example, putting a and b, then a again, still gives
		// a then b, with a's new value.
		boolean result = false;
		int i = 0;
		for (BasicNameValuePair pair : mPairs) {
			if (key.equals(pair.getName())) {
				result = true;
				break;
			}

			i++;
		}
		
		BasicNameValuePair newPair = new BasicNameValuePair(key, value); 
		if (result) {
			mPairs.remove(i);
			mPairs.add(i, newPair);
		} else {
			mPairs.add(newPair);
		}
	}
    
    @Override
    public void put(String key, File file)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void put(String key, File file, String contentType)
    {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void put(String key, InputStream stream)
    {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void put(String key, InputStream stream, String name)
    {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void put(String key, InputStream stream, String name, String contentType)
    {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void put(String key, Object object)
    {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Rejecting add keeps each key in the list at most once.
     */
    @Override
    public void add(String key, String value)
    {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * The body is built from the same list and in the same UTF-8 as toString, so it matches what
     * was signed; the progress handler is not used.
     */
    @Override
    public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException
    {
    	UrlEncodedFormEntity entity = null;
    	try
    	{
    		entity = new UrlEncodedFormEntity(mPairs, "UTF-8");
    	}
    	catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return entity;
    }

    @Override
    public String toString()
    {
    	// Returns the encoded body text, or an empty string if encoding fails. Spaces become "+",
    	// so a value "Jo Ann" under name gives "name=Jo+Ann". KashApi signs exactly this text.
    	String result = "";
    	try
    	{
    		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mPairs, "UTF-8");
    		result = EntityUtils.toString(entity);
    	}
    	catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return result;
    }

    @Override
    public void remove(String key)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Overridden to do nothing, so the flag has no effect; each getEntity call builds a new form
     * entity anyway.
     */
    @Override
    public void setHttpEntityIsRepeatable(boolean isRepeatable)
    {
    }
}
