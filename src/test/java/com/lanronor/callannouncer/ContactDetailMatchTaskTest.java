/*
 * Expects ContactDetailMatchTask to compare numbers by their digits only, ignoring formatting,
 * over the last ten digits. For example, +919876543210 matches contact 2 through 98765-43210 and
 * contact 3 through (98765) 432 10, both of which reduce to 9876543210. It does not match contact
 * 1, and no contact matches a caller differing in the last digit.
 */
package com.lanronor.callannouncer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailMatchTaskTest {

	@Test
	public void numbersMatchOnLastTenDigitsWithoutFormatting() {
		Host.contacts(new String[] { "1", "Asha", "555-0100" }, new String[] { "2", "Ravi", "98765-43210" },
				new String[] { "2", "Ravi", "+44 20 7946 0000" }, new String[] { "3", "Mina", "(98765) 432 10" });
		ContactDetailMatchTask task = new ContactDetailMatchTask(RuntimeEnvironment.getApplication(), "+919876543210");

		assertTrue(task.doInBackground("1", "2"));
		assertTrue(task.getContactDetail("2"));
		assertFalse(task.getContactDetail("1"));
		assertTrue(task.doInBackground("3"));
		assertTrue(task.getContactDetail("3"));
		assertFalse(new ContactDetailMatchTask(RuntimeEnvironment.getApplication(), "+919876543211").doInBackground("1", "2"));
	}
}
