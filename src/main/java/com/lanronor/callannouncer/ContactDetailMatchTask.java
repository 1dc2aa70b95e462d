/*
 * Decides whether an incoming phone number belongs to a given contact by comparing the last 10
 * digits. doInBackground checks a list of contact IDs off the main thread, and getContactDetail
 * checks one ID on the calling thread. Both query the phone rows for an ID and strip formatting
 * from each stored number before comparing. getContactName looks up a display name for a number
 * separately.
 */
package com.lanronor.callannouncer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Inputs are contact IDs and the result is whether any of their numbers matched.
 */
public class ContactDetailMatchTask extends AsyncTask<String, Void, Boolean>{

	private Context context;
	private String incomingNumber;
	
	/**
	 * The incoming number is trimmed here but not stripped of formatting. Example: "+15551234567"
	 * (12 chars) becomes "5551234567".
	 */
	public ContactDetailMatchTask(Context context,String number) {
		
		this.context=context;
		// Compare only the last 10 digits
		this.incomingNumber=number.length() > 10 ? number.substring(number.length() - 10, number.length()) : number;
		
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		// Contacts are queried in turn. The first match closes its cursor and returns true, so
		// later IDs are skipped.
		for (String id : params) {

			Cursor pCur = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
					null);
			while (pCur.moveToNext()) {
				
				String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				Log.e(getClass().getSimpleName(), "Number: "+number);
				// Formatting such as hyphens, spaces and brackets is removed before the compare.
				number=number.replaceAll("[^+0-9]", "");
				// Example: "(555) 123-4567" becomes "5551234567" after stripping, already 10
				// characters, so it is kept whole.
				if (number.length() > 10)
					number=number.substring(number.length() - 10, number.length());	
				if (incomingNumber.equals(number)) {
					pCur.close();
					return true;
				}
			}
			pCur.close();
				
		}
		
		// Also reached when no IDs are passed.
		return false;
	}

	/**
	 * Same test as one loop pass of doInBackground.
	 */
	public Boolean getContactDetail (String id) {
		
			Cursor pCur = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
					null);
			while (pCur.moveToNext()) {
				
				String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				Log.e(getClass().getSimpleName(), "Number: "+number);
				number=number.replaceAll("[^+0-9]", "");
				if (number.length() > 10)
					number=number.substring(number.length() - 10, number.length());	
				if (incomingNumber.equals(number)) {
					pCur.close();
					return true;
				}
			
			
				
		}
			pCur.close();
		return false;
		
	}
	
	
	/**
	 * Returns the phone number itself when the lookup finds no row or the cursor is null.
	 */
	public String getContactName(final String phoneNumber)
	{
	    Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
	    String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
	    String contactName=phoneNumber;
	    Cursor cursor= context.getContentResolver().query(uri,projection,null,null,null);

	    try {
	        if (cursor != null && cursor.moveToFirst()) {
	            int  index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
	            contactName=cursor.getString(index);
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }

	    return contactName;
	}
}
