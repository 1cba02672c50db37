package com.lanteza.wms.dvr;

/**
 * A source of raw DVR chunks.
 */
public interface IDvrRawChunkProvider
{
}
