/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps phone rows in memory, as inserted into Phone.CONTENT_URI with contact_id,
 * display_name and data1 (the number), and answers the two queries ContactDetailMatchTask makes:
 * PhoneLookup by number, and a contact's numbers by contact_id.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final int PHONE_LOOKUP = 1;
	private static final int PHONES = 2;
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<ContentValues> phones = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		phones.add(new ContentValues(values));
		// An insert on any URI goes into the one phone list and gets the list's new size as its
		// id. The real provider inserts into the table its URI names.
		return ContentUris.withAppendedId(uri, phones.size());
	}

	/** Lookup matches numbers as the phone does; the phones query takes only contact_id = ?. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			return null;
		if (projection == null)
			projection = new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : phones) {
			boolean found = match == PHONE_LOOKUP
					? PhoneNumberUtils.compare(row.getAsString(Phone.NUMBER), uri.getLastPathSegment())
					: selectionArgs == null || selectionArgs[0].equals(row.getAsString(Phone.CONTACT_ID));
			if (found) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Like update below, this changes nothing and returns 0, where the real provider removes rows
	 * and counts them.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
