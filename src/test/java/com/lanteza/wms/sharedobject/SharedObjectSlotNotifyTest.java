/*
 * Registers a slot listener on a shared object, then sets and deletes one slot. It checks that the
 * listener sees both changes in order, the slot is gone and the version is 2.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SharedObjectSlotNotifyTest
{
	@Test
	public void slotChangesReachTheListener()
	{
		SharedObject so = new SharedObject("chat");
		final List<String> seen = new ArrayList<String>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				// The value is read when the listener is called, so it shows what was just set.
				seen.add("set " + slot.getName() + "=" + slot.getData().getValue());
			}

			public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				seen.add("delete " + slot.getName());
			}
		});

		so.setProperty("topic", "news");
		so.deleteSlot("topic");

		assertEquals(Arrays.asList("set topic=news", "delete topic"), seen);
		assertFalse(so.containsSlot("topic"));
		assertEquals(2, so.getVersion());
	}
}
