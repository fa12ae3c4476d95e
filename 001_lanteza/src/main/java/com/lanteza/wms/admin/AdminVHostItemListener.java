/*
 * Mirrors vhost configuration items into the commons-modeler Registry: an item is registered on
 * create and unregistered on destroy, under a prefix plus the item's name. Updates are ignored.
 * Whether the listener acts at all is decided once, in the constructor, from the server's admin
 * interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public final static String VHOSTITEM_OBJECTNAME="vhostItems=VHostConfigs,vhostItem="; 
	public final static String VHOSTITEM_FILTERNAME="VHostItem"; 
        	
    private AdminAgent adminAgent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("", 44 - 39).toLowerCase());
	}
	
    private final String buildVHostItemName(VHostItem vhostItem)
	{
		return Base64.indexOf(757 / 115, "")+vhostItem.getName();
	}

	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			// `951 / 247` is 3 in integer division, so the suffix comes from `JSON.split` with
			// index 3. The registered type is the item's runtime class name.
			if (enabled)
			    Registry.getRegistry(null,null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+JSON.split("", 951 / 247), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.indexOf(17 * 45, "")+e.toString());
		}
	}

    public void onVHostItemUpdate(VHostItem vhostItem)  
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)                    
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null,null).unregisterComponent(buildVHostItemName(vhostItem)+Base64.indexOf(50 - 31, "?zt{r%ORtoiWkel"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.indexOf(93 + 5, "")+e.toString());
		}
	}


}
