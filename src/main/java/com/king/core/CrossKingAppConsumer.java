/*
 * Mirrors string key/value pairs across content providers that serve the key table: one provider
 * belongs to this app, and the others live in packages signed with the same first signature.
 * Construction takes the context from ActivityHelper and runs discovery once, which fills
 * mLocalAuthority and mKingAutorities; neither is refreshed afterwards. Every public call builds
 * URIs as SCHEME + authority + PATH_KEY_ID, plus the key when there is one, and goes through the
 * ContentResolver. Writes and deletes go to the local provider first and then to each other
 * authority, while reads prefer the local provider.
 */
package com.king.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CrossKingAppConsumer {
	
	private static final String 		TAG 				= "CrossKingAppConsumer";
	
	/**
	 * Column positions in cursors queried with PROJECTION, which lists the key first and the value
	 * second.
	 */
	private static final int 		COLUMN_INDEX_KEY 	= 0;
	
	private static final int	   	COLUMN_INDEX_VALUE 	= 1;
	
	// The columns we want to return for this action.
    private static final String[] PROJECTION = new String[] {
    	CrossKingAppProvider.CrossKingApp.COLUMN_NAME_KEY, 
    	CrossKingAppProvider.CrossKingApp.COLUMN_NAME_VALUE, 
    };
	
	public static final String 	PATH_KEY_ID 		= "/keys/";
	public static final String 	SCHEME 				= "content://";
	/**
	 * During discovery, other providers are considered only if their authority starts with this
	 * prefix.
	 */
	private static final String KING_AUTORITIES_PREFIX = "com.king.";
	
	/**
	 * Authority of this app's own provider, or null when discovery found none; every public method
	 * checks it first and only logs when it is null.
	 */
	String		mLocalAuthority ;
	/**
	 * Other authorities that passed the prefix, signature and MIME type checks, in the order the
	 * package manager listed them; GetValue searches them in this order.
	 */
	Vector<String>	mKingAutorities ;
	Context			mContext ;
	
	
	
	/**
	 * Package-private, so only code in this package creates consumers; discovery runs here, so
	 * only providers installed at construction time are ever used.
	 */
	CrossKingAppConsumer(){
		mContext			= ActivityHelper.getInstance().getActivity();
		FindKingProviderAutorities();
	}
	
	/**
	 * Returns only the first entry of the package's signatures, or null when the package manager
	 * does not know the name; discovery compares just this entry.
	 */
	private Signature GetPackageSignature(String packageName)
	{
		
		PackageInfo pi = null ; 
		try
		{
			pi = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES) ;
			
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logging.logInfo(TAG, "CrossKingAppConsumer Can't getPackageInfo");
		}
		return pi != null ? pi.signatures[0] : null ;
	}
	
	
	 /**
	  * Wraps PackageManager.queryContentProviders and turns a NullPointerException into a null
	  * result, which both callers treat as nothing found.
	  */
	 private List<ProviderInfo> queryContentProviders(String processName, int uid) {
	        
	        List<ProviderInfo> cpinfos = null;
	        
	        try {
	            cpinfos = mContext.getPackageManager().queryContentProviders(processName, uid, 0);
	        } catch (NullPointerException e) {
	        	Logging.logWarning(TAG, "Failed to query content providers. " + e);
	        }
	        return cpinfos;
	    }
	 
	 /**
	  * Runs in two passes. The first lists providers in this app's process (the package name is
	  * passed as the process name) and uid, and keeps one whose getType on the keys URI equals
	  * CrossKingApp.CONTENT_TYPE; if several match, the last one wins. The second pass lists all
	  * providers and accepts an authority only if it has KING_AUTORITIES_PREFIX, differs from the
	  * local one, its package's first signature equals ours, and its getType also returns
	  * CONTENT_TYPE.
	  */
	 private void FindKingProviderAutorities(){
		 
		 mLocalAuthority =null;
		 // Reset first, so an early return still leaves an empty list that the public methods can
		 // iterate without a null check.
		 mKingAutorities = new Vector<String>() ;
		 
		 String appPackageName = mContext.getPackageName();
		 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities");
		 List<ProviderInfo> providersList = queryContentProviders(appPackageName, android.os.Process.myUid());
		 if (providersList == null) {
			 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities No local provider list found ");
			 return;
		 }
		 Iterator<ProviderInfo> lIt = providersList.iterator( );
		 // find the autority of our local provider
		 while(lIt.hasNext()) {
			 ProviderInfo p = lIt.next();
			 
			 Uri keysUri = Uri.parse(SCHEME + p.authority + PATH_KEY_ID);
			 String type = mContext.getContentResolver().getType(keysUri);
			
			 if( CrossKingAppProvider.CrossKingApp.CONTENT_TYPE.equals(type)){
				 mLocalAuthority = p.authority ;
			 }
		 }
		 // Without a local provider the second pass never runs, so mKingAutorities stays empty.
		 if( mLocalAuthority ==null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities No local authority found ");
			 return ; 
		 }
		 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities local autority finished with authority: " +mLocalAuthority);
		 // find the autority of the other Providers
		 Signature localSignature = GetPackageSignature(appPackageName);
		 
		 // A null process name and uid 0 ask for providers across all installed packages.
		 providersList = queryContentProviders(null, 0);
		 // If the local signature is missing, no other authority can be compared, so the whole
		 // second pass is skipped.
		 if( localSignature !=null && providersList != null) {
			 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities num providers "+providersList.size());
			 lIt = providersList.iterator( );
			 while(lIt.hasNext()) {
				 ProviderInfo p = lIt.next();
				 if( !p.authority.startsWith(KING_AUTORITIES_PREFIX) 
					|| p.authority.equals(mLocalAuthority)
					){
					 continue ;
				 }
				 
				 Signature sig = GetPackageSignature(p.packageName);
				 
				 
				 if( sig !=null && localSignature.equals(sig) ){
					 Uri keysUri = Uri.parse(SCHEME + p.authority + PATH_KEY_ID);
				 	// getType runs inside the other package's provider, and an unmatched URI there
				 	// arrives as IllegalArgumentException; catching it drops only that authority.
				 	try
				 	{
						String type = mContext.getContentResolver().getType(keysUri);
		
						if( CrossKingAppProvider.CrossKingApp.CONTENT_TYPE.equals(type)){
							mKingAutorities.add(p.authority);
							Logging.logInfo(TAG, "CrossKingAppConsumer other king authority found: "+p.authority);
						}
				 	}
				 	catch (IllegalArgumentException e)
					{
						Logging.logInfo(TAG, "CrossKingAppConsumer Can't gettype for uri " +keysUri );
					}
				 }
				 else{
					 Logging.logInfo(TAG, "CrossKingAppConsumer Signature mismatch for packageName: "+p.packageName);
				 }
				 
				 
			 }
		 }
		 Logging.logInfo(TAG, "CrossKingAppConsumer FindKingProviderAutorities other autorities finished "+mKingAutorities.size());
	 }
	 
	 /**
	  * Writes the pair to the local provider and then to every other authority; a
	  * SecurityException from one authority is logged and the remaining ones still receive the
	  * value.
	  */
	 public void SetValue(String keyName, String value) 
	 {
		 if( mLocalAuthority == null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer SetValue no local authority found"); 
		 }
		 else{
			 SetValueForAutority( keyName,  value, mLocalAuthority ) ;
			 
			 Iterator<String> lIt = mKingAutorities.iterator( );
			 while(lIt.hasNext()) {
				 String autority = lIt.next();
				 SetValueForAutority( keyName,  value, autority ) ;
			 }
		 }
		 
	 }
	 
	 /**
	  * Reads the current value first to choose between insert and update, because the provider's
	  * table has no unique key and every insert adds a row. For example, if "score" is absent, an
	  * insert stores (score, 10); a later call finds "10" and updates that row in place.
	  */
	 private void SetValueForAutority(String keyName, String value, String authority){
		 
		 	String oldValue = GetValueFromAutority(keyName,authority);
		 	
    		Uri keyUri =  Uri.parse(SCHEME + authority + PATH_KEY_ID +keyName);
    		ContentValues values = new ContentValues();
    		values.put(CrossKingAppProvider.CrossKingApp.COLUMN_NAME_VALUE, value);
    		
    		try
    		{	
	    		if( oldValue == null ){
	    			//Insert 
	    			mContext.getContentResolver().insert(
	    					keyUri,
				            values
				        );
	    		}
	    		else{
	    			//Update 
	    			mContext.getContentResolver().update(
	    					keyUri, 
	    					values,
	    					null,   // WHERE clause
	    					null   // WHERE clause arguments
	    			);
	    		}
    		}
    		catch (SecurityException e)
			{
    			Logging.logInfo(TAG, "CrossKingAppConsumer Can't SetValueForAutority " + authority );
			}
		}
	 
	 /**
	  * Returns the local value when there is one. Otherwise it asks the other authorities in list
	  * order, and at the first non-null answer calls SetValue, which copies the value to the local
	  * provider and to every other authority, then stops. It returns null when no provider holds
	  * the key or no local authority exists.
	  */
	 public String GetValue(String keyName){
		 
		 String value = null;
		 
		 if( mLocalAuthority == null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer GetValue no local authority found"); 
		 }
		 else{
			 value = GetValueFromAutority( keyName, mLocalAuthority ) ; 
			 if( value == null ){
				 Iterator<String> lIt = mKingAutorities.iterator( );
				 while(lIt.hasNext()) {
					 String autority = lIt.next();
					 value = GetValueFromAutority( keyName, autority ) ;
					 if( value != null ){
						 // add the value to our local provider
						 SetValue( keyName, value );
						 break;
					 }
				 }
			 }
		 }
		 
		 return value ;
	 }
	 
	 /**
	  * Queries the single-key URI and reads the value column of the first row only; a null cursor,
	  * an empty result or a SecurityException all yield null.
	  */
	 private String GetValueFromAutority(String keyName, String authority){
		 
		 String value = null;
		 
		 Uri keyIdUri =  Uri.parse(SCHEME + authority + PATH_KEY_ID +keyName);
		 
		 try
		 {
			 Cursor cursor = mContext.getContentResolver().query(
					 keyIdUri,    		// The URI of the key in the given authority.
		             PROJECTION,       // Return the key and value columns.
		             null,                     	// No where clause.
		             null,                     	// No where clause, therefore no where column values.
		             null              			// Use the default sort order.
		         );
			 if (cursor != null && cursor.moveToFirst()) 
			 {
		         
				 value =  cursor.getString(COLUMN_INDEX_VALUE) ;
		         
		 	}
			 if (cursor != null) {
				 cursor.close();
			 }
		 }
		 catch (SecurityException e)
		 {
			 Logging.logInfo(TAG, "CrossKingAppConsumer Can't GetFromAutority  " +authority);
		 }
		 
		 return value ;
	 }
	 
	 /**
	  * Deletes the key from the local provider and then from every other authority; a failure at
	  * one authority is only logged.
	  */
	 public void DeleteValue(String keyName) 
	 {
		 if( mLocalAuthority == null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer DeleteValue no local authority found"); 
		 }
		 else{
			 DeleteValueFromAutority( keyName, mLocalAuthority ) ;
			 
			 Iterator<String> lIt = mKingAutorities.iterator( );
			 while(lIt.hasNext()) {
				 String autority = lIt.next();
				 DeleteValueFromAutority( keyName, autority ) ;
			 }
		 }
		 
	 }
	 
	 /**
	  * Because the URI ends in the key, the provider removes only the rows whose key equals that
	  * last path segment.
	  */
	 private void DeleteValueFromAutority(String keyName, String authority){
		
		 Uri keyIdUri =   Uri.parse(SCHEME + authority + PATH_KEY_ID +keyName);
		 try
		 {
		     mContext.getContentResolver().delete(
		    		 keyIdUri,  // The URI of the key to be deleted.
					 null,                    			// No where clause
					 null                	// No where clause arguments
					);
	     }
		 catch (SecurityException e)
		 {
			 Logging.logInfo(TAG, "CrossKingAppConsumer Can't DeleteValueFromAutority " +authority);
		 }
	 }
	 
	 /**
	  * Clears the whole table in the local provider and in every other authority.
	  */
	 public void DeleteAll() 
	 {
		 if( mLocalAuthority == null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer DeleteAll no local authority found"); 
		 }
		 else{
			 DeleteAllFromAutority( mLocalAuthority ) ;
			 
			 Iterator<String> lIt = mKingAutorities.iterator( );
			 while(lIt.hasNext()) {
				 String autority = lIt.next();
				 DeleteAllFromAutority( autority ) ;
			 }
		 }
	 }
	 
	 private void DeleteAllFromAutority(String authority){
		 // With no key segment the URI matches the provider's table pattern, and with no where
		 // clause every row is removed.
		 Uri keyUri =  Uri.parse(SCHEME + authority + PATH_KEY_ID);
		 try
		 {
		     mContext.getContentResolver().delete(
		    		 keyUri,  // The URI of all keys to be deleted.
					 null,                    			// No where clause
					 null                	// No where clause arguments
					);
	     }
		 catch (SecurityException e)
		 {
			 Logging.logInfo(TAG, "CrossKingAppConsumer Can't DeleteAllFromAutority " +authority);
		 }
		 
	 }
	 
	 /**
	  * Reads only from the local provider, never the other authorities; the vector is empty when
	  * no local authority exists.
	  */
	 public Vector<KeyValue> GetAllValues() 
	 {
		Vector<KeyValue> keyValues =  new Vector<KeyValue>();
		
		if( mLocalAuthority == null ){
			 Logging.logInfo(TAG, "CrossKingAppConsumer GetAllValues no local authority found"); 
		}
		else{
			GetAllFromAutority(keyValues, mLocalAuthority);
		}
		return  keyValues;
	 }
	 
	 /**
	  * Appends one KeyValue per row to the caller's vector. No sort order is passed, so rows
	  * arrive in the provider's default order, key descending.
	  */
	 private void GetAllFromAutority( Vector<KeyValue> keyValues, String authority){
		 Uri keyUri =   Uri.parse(SCHEME + authority + PATH_KEY_ID);
		 try
		 {
			 Cursor cursor = mContext.getContentResolver().query(
					keyUri,    		// The URI of all keys in the given authority.
		            PROJECTION,       // Return the key and value columns.
		            null,                     	// No where clause, return all records.
		            null,                     	// No where clause, therefore no where column values.
		            null              			// Use the default sort order.
		        );
			 if (cursor != null && cursor.moveToFirst()) {
			     do 
			     {
			        KeyValue keyValue = new KeyValue(
			        		cursor.getString(COLUMN_INDEX_KEY), cursor.getString(COLUMN_INDEX_VALUE) );
			        keyValues.add(keyValue);
			        
			     } while (cursor.moveToNext());
			 }
			 if (cursor != null) {
				 cursor.close();
			 }
		 }
		 catch (SecurityException e)
		 {
			 Logging.logInfo(TAG, "CrossKingAppConsumer Can't GetAllFromAutority " +authority);
		 }
	 }
	 
	 /**
	  * Non-static inner class, so each instance keeps a reference to its consumer; its
	  * package-private constructor stops code outside the package from creating one.
	  */
	 public class KeyValue {
		 public  String key; 
		 public  String value;
		 
		 KeyValue(String k , String v)
		{
			key = k;
			value = v;
		}
	 }
}
