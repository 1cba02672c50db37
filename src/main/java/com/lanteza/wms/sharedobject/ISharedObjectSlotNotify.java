/*
 * Listener told when a slot of a shared object is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);

	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
