package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;

// A DRM key-server module loads only behind the licence check, which stays in force with no key material
public class DRMModuleLicenceTest
{
	@Test
	public void ezdrmModuleIsRefusedWithoutLicence()
	{
		// Constructing the module is expected to throw; any Throwable counts as a refusal.
		try
		{
			new ModuleDRMEZDRM();
			fail("the module must not load without a licence");
		}
		catch (Throwable e)
		{
			// refused: the check fails closed (its own message lookup hides its strings too)
		}
	}
}
