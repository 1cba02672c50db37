/*
 * Manifest for repeater stream stores in which every override hands straight to DvrManifestBase,
 * so it behaves exactly like the base manifest. The overrides give one place where
 * repeater-specific handling of initialize, refresh, add and purge can go.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(DvrStreamStoreBase dvrStreamStore)
	{
		super(dvrStreamStore);
	}

	@Override
	public void initialize()
	{
		super.initialize();
	}

	@Override
	public void refreshManifest()
	{
        super.refreshManifest();
	}
	
	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeEntries)
	{
		return super.purgeEntries(purgeEntries);
	}
}
