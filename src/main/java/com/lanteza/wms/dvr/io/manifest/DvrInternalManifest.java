/*
 * Passes null to the DvrManifestBase constructor and inherits every other behaviour from that
 * base.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that belongs to no store: one read back from storage or received from a repeater origin,
 * to be imported into a store's manifest.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null);
	}
}
